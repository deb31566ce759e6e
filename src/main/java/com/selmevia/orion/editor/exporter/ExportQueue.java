/*
 * Bounded queue of up to 5000 export jobs: add skips a processor already queued and waits up to
 * 300 seconds for space, while get waits up to 300 seconds and returns null on timeout.
 */
package com.selmevia.orion.editor.exporter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ExportQueue { 		
			
	public static final int MAXIMUM_QUEUE_SIZE = 5000;
	
	public ArrayBlockingQueue<ExportProcessor> queue = new ArrayBlockingQueue<ExportProcessor>(
			MAXIMUM_QUEUE_SIZE);

	public boolean continueProducing = true;

	public synchronized boolean add(ExportProcessor export) throws InterruptedException {
		if (!queue.contains(export)) {
			return queue.offer(export, 300, TimeUnit.SECONDS);
		}
		return false;

	}

	public ExportProcessor get() throws InterruptedException {
		return queue.poll(300, TimeUnit.SECONDS);		
	}

	public boolean isEmpty() {
		return queue.peek() == null;
	}
}
