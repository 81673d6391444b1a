package com.normetia.viewranger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Convenience class to make it easy to queue up tasks to run on the background thread, but with a timeout
 * in case the method is called from many places, so that it only runs every x milliseconds.
 */
public abstract class VRBackgroundTaskRunner implements Runnable {
	
	/**
	 * With capacity 2 and one worker, at most one run executes and two wait. Further submits are
	 * rejected.
	 */
	ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(2);
	ThreadPoolExecutor executor;
	long lastExecuteTimestamp = -1;
	long maxFrequency = 0;
	
	
	public VRBackgroundTaskRunner(long maxFrequencyInMS) {
		super();
		// A single worker thread, which exits after 30 s idle.
		executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, queue);
		executor.allowCoreThreadTimeOut(true);
		maxFrequency = maxFrequencyInMS;
	}


	/**
	 * Method to implement. Called from run(), at most once every maxFrequency milliseconds
	 * when maxFrequency is greater than 0.
	 *  
	 */
	public abstract void runTask();




	public void run() {
		// Skips this run when others are already queued, merging bursts of execute() calls.
		if (queue.size() > 0) {
			return;
		}
		if (maxFrequency > 0) {
			long now = System.currentTimeMillis();
			if (now - lastExecuteTimestamp < maxFrequency) {
				try {
					// Sleeps on the worker for the remaining interval. For example, with
					// maxFrequency 1000 and the last run 300 ms ago, it sleeps 700 ms. The initial
					// -1 means the first run never waits.
					Thread.sleep(maxFrequency - (now - lastExecuteTimestamp));
				} catch (InterruptedException e) {
				}
			}
			lastExecuteTimestamp = System.currentTimeMillis();
		}
	
		runTask();
	}


    public void execute() {
        try {
            executor.submit(this);
        } catch (RejectedExecutionException e) {
            //Rejection is allowed, the queue already holds pending runs.
        }
    }
}
