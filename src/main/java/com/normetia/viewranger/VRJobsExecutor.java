/*
 * Runs submitted Runnables on at most maxActiveThreads worker threads, and queues the rest in an
 * unbounded FIFO queue that the workers drain. Each worker runs its first job, then polls the
 * queue until it finds it empty. addJob and a worker's final empty check both hold
 * threadCreationLock. A job added while a worker is deciding to exit is therefore either polled by
 * that worker or sees the lowered counter and gets a new thread.
 */
package com.normetia.viewranger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public class VRJobsExecutor {
	private AtomicInteger threadCounter = new AtomicInteger();
	private ReentrantLock threadCreationLock = new ReentrantLock();
	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	
	private int maxActiveThreads = 2;
	
	public VRJobsExecutor(int maxActiveThreads) {
		this.maxActiveThreads = maxActiveThreads; 
	}
	
	public void addJob(Runnable runnable){
		threadCreationLock.lock();
		try {
			try {
				// If creating or starting the thread throws OutOfMemoryError, the job falls
				// through to the queue instead of being dropped.
				if(threadCounter.get() < maxActiveThreads) {
					new OneThread(runnable).start();
					return;
				}
			} catch (OutOfMemoryError e) {
			}
			queue.add(runnable);
		} finally {
			threadCreationLock.unlock();
		}
	}
	
	private class OneThread extends Thread {
		private AtomicReference<Runnable> task = new AtomicReference<Runnable>();
		public OneThread(Runnable task) {
			this.task.set(task);
			// The count rises in the constructor, while addJob still holds the lock, so the next
			// addJob check already includes this thread before it starts.
			threadCounter.addAndGet(1);
		}
		
		public void run() {
			Runnable t = task.get();
			if(t != null) {
				task.set(null);
				t.run();
			}
			
			while(true) {
				t = queue.poll();
				if(t==null) {
					threadCreationLock.lock();
					try {
						t = queue.poll();
						if(t==null) {
							threadCounter.addAndGet(-1);
							break;
						}
					} finally {
						threadCreationLock.unlock();
					}
				}
				t.run();
			}
		}
	}
}
