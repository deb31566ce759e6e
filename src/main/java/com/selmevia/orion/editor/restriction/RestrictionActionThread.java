/*
 * Consumer loop that takes processors from a shared RestrictionActionQueue and runs them one at a
 * time on its own thread. It notifies observers with TASK_RUNNING before each run and
 * TASK_NOT_RUNNING after it.
 */
package com.selmevia.orion.editor.restriction;

import java.util.Observable;

import org.apache.log4j.Logger;

public class RestrictionActionThread extends Observable implements Runnable {
  
  private static final Logger   logger      = Logger.getLogger(RestrictionActionThread.class);
  
  public static final int TASK_NOT_RUNNING = 0;
  public static final int TASK_RUNNING = 1;

  private RestrictionActionQueue restrictionActionQueue;
  
  private int state = TASK_NOT_RUNNING;
  
  public RestrictionActionThread(RestrictionActionQueue taskQueue) {
    this.restrictionActionQueue = taskQueue;
  }
  
  public RestrictionActionThread(){}
    
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    try {
      while (true) {
        // The loop ends only once continueProducing is false and the queue is empty; until then it
        // keeps polling.
        if (restrictionActionQueue.continueProducing || 
              !restrictionActionQueue.isEmpty()) {
          RestrictionProcessor proc = restrictionActionQueue.get();
          // get returns null when its 300-second wait runs out, and the loop then checks again.
          if (proc != null){
            state = TASK_RUNNING;
            stateChanged();
            proc.run();
            state = TASK_NOT_RUNNING;
            stateChanged();
          }
        }else {
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void stateChanged(){
    setChanged();
    notifyObservers(state);
  }
}
