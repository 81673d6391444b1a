package com.normetia.viewranger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs at most maxActiveThreads workers. Extra jobs wait in the queue, and each worker drains it
 * and exits when it is empty.
 */
public class VRJobsExecutorBlockingQueue
{
	private class OneThread extends Thread
	{
		private AtomicReference<Runnable> task = new AtomicReference<Runnable>();
		
		public OneThread( Runnable todo )
		{
			task.set( todo );
			// Counted at construction, under threadCreationLock in addJob, so threads that have
			// not started yet already count against the limit.
			threadCounter.addAndGet( 1 );
		}
		@Override
		public void run()
		{
			Runnable j = task.get();
			if( j != null )
			{
				task.set(null);
				try {
					j.run();
				} catch( RuntimeException e ) {
					// a failing job must not stop this worker
				}
			}
			for(;;)
			{
				Runnable nextJob = queue.poll();
				if (nextJob == null) {
					threadCreationLock.lock();
					try {
						// A job queued by addJob before this lock was taken is still run here.
						if (!queue.isEmpty()) continue;
						// Decremented under the same lock that addJob uses to decide whether to
						// create a thread.
						threadCounter.addAndGet( -1 );
					}
					finally {
						threadCreationLock.unlock();
					}
					return;
				} else {
					try {
						nextJob.run();
					} catch( RuntimeException e ) {
						// a failing job must not stop this worker
					}
				}
			}
		}
	}
	private AtomicInteger threadCounter = new AtomicInteger();
	private ReentrantLock threadCreationLock = new ReentrantLock();
	
	
	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private int maxActiveThreads = 2;

	public VRJobsExecutorBlockingQueue( int maxThreads )
	{
		maxActiveThreads = maxThreads;
	}

	public void addJob( Runnable job )
	{
		boolean queueTheJob = true;
		do
		{
			threadCreationLock.lock();
			try
			{
				try
				{
					if( threadCounter.get() < maxActiveThreads )
					{
						OneThread t = new OneThread( job );
						t.start();
						queueTheJob = false;
					}
				}
				catch( OutOfMemoryError oome )
				{
					// thread could not be created, the job is queued instead
				}
				if (queueTheJob) queue.add(job);
			}
			finally
			{
				threadCreationLock.unlock();
			}
		} while(false);
	}
	
	public void clear() {
		// Removes only queued jobs. Jobs already running are not affected.
		queue.clear();
		
	}
}
