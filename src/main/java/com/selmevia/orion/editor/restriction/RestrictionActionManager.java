/*
 * Runs RestrictionProcessor tasks on a small pool of consumer threads that drain one shared
 * RestrictionActionQueue, and observes both the processors and the threads. initialize starts the
 * consumers, and processors passed to add before it wait in the queue. When a processor signals a
 * change, its action is handed to RestrictionActionService.updateActionStatus. When a consumer
 * thread signals TASK_RUNNING or TASK_NOT_RUNNING, a running-task count goes up or down.
 */
package com.selmevia.orion.editor.restriction;

import com.selmevia.inscribe.service.RestrictionActionService;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestrictionActionManager implements Observer {
  
  private RestrictionActionQueue taskQueue = new RestrictionActionQueue();
  private ExecutorService threadPool = null;
  /**
   * Read only by initialize, so a new value from setTotalConsumerThreads counts only if it is set
   * before that call.
   */
  private int totalConsumerThreads = 2;
  private int taskRunningCounter = 0;
  
  public RestrictionActionManager() {}
  
  public void initialize() {
    threadPool = Executors.newFixedThreadPool(totalConsumerThreads+1);
    for (int i=0; i < totalConsumerThreads; i++) {
      RestrictionActionThread t = new RestrictionActionThread(taskQueue);
      t.addObserver(this);
      threadPool.execute(t);
    }
  }
  
  public void add(RestrictionProcessor ra) throws InterruptedException {
    if (ra != null) {
      // Registered before queuing so that the PROCESSING change made when the task starts reaches
      // update.
      ra.addObserver(this);
      taskQueue.add(ra);
    }
  }
  
  public void update(Observable o, Object arg) {
    if (o instanceof RestrictionProcessor) {
      RestrictionProcessor processor = (RestrictionProcessor)o;
      try {
        RestrictionActionService.updateActionStatus(processor.getAction());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }else if (o instanceof RestrictionActionThread) {
      if (arg != null && arg instanceof Integer) {
        int taskState = (Integer)arg;
        if (taskState == RestrictionActionThread.TASK_NOT_RUNNING) {
          // Keeps the count from going below zero.
          if (taskRunningCounter > 0) {
            taskRunningCounter-=1;
          }
        }else if (taskState == RestrictionActionThread.TASK_RUNNING) {
          taskRunningCounter +=1;
        }
      }
    }
  }

  public int getTotalConsumerThreads() {
    return totalConsumerThreads;
  }

  public void setTotalConsumerThreads(int totalConsumerThreads) {
    this.totalConsumerThreads = totalConsumerThreads;
  }
}
