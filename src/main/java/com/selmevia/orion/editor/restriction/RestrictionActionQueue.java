/*
 * Bounded first-in first-out buffer of at most 5000 processors between producers and consumer
 * threads; both adding and taking wait up to 300 seconds.
 */
package com.selmevia.orion.editor.restriction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RestrictionActionQueue {
  
  public static final int MAXIMUM_QUEUE_SIZE = 5000;
  
  public ArrayBlockingQueue<RestrictionProcessor> queue = new ArrayBlockingQueue<RestrictionProcessor>(MAXIMUM_QUEUE_SIZE);
  
  public boolean continueProducing = true;
  
  public RestrictionActionQueue(){}
  
  public synchronized boolean add(RestrictionProcessor ra) throws InterruptedException {
    // A processor equal to one already waiting is refused with false, and synchronized keeps two
    // adds from both passing this check.
    if (!queue.contains(ra)){
     return queue.offer(ra,300,TimeUnit.SECONDS);
    }
    return false;
  }
  
  public RestrictionProcessor get() throws InterruptedException {
    return queue.poll(300,TimeUnit.SECONDS);
  }
  
  public boolean isEmpty(){
    return queue.peek() == null;
  }
}
