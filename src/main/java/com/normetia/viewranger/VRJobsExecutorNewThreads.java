/*
 * Runs queued Runnables on short-lived threads, at most maxThreadsNum at a time and at least one.
 * addJob queues under mListLock and starts a thread while under the limit; each thread runs one
 * job, then decrements the count and starts another for the next pending job, so the queue drains
 * by chaining threads. clear drops pending jobs but not running ones.
 */
package com.normetia.viewranger;

import java.util.LinkedList;

// This class manages the threads.
// The downside is that we create a new thread for each job.
// The upside is that we don't need a permanent thread


public class VRJobsExecutorNewThreads {
	
	private int maxThreadsNum = 1;	
	private LinkedList<Runnable> mList = new LinkedList<Runnable>();
	private final Object mListLock = new Object();
	private int mThreadsCount = 0;
	private final Object mThreadsCountLock = new Object();
	
	
    public VRJobsExecutorNewThreads(int maxThreads) {
    	// Values of one or less keep the default of a single thread.
    	if (maxThreads > 1) maxThreadsNum  = maxThreads;
	}

	public void addJob(Runnable job) {
		synchronized(mListLock) {
			mList.add(job);
			startThreadIfNeeded();
		}
	}
	
	public void clear() {
        synchronized (mListLock) {
			LinkedList<Runnable> old = mList;
			mList = new LinkedList<Runnable>();
			old.clear();
        }
	}
	
    private Runnable getPending() {
        synchronized (mListLock) {
            return mList.isEmpty()?null:mList.removeFirst();
        }
    }
    
    private void startThreadIfNeeded() {
    	synchronized (mListLock) {
    		if (getThreadsCount() < maxThreadsNum) {
    			Runnable p = null;
    			if ((p = getPending()) != null)
    				try {
    					Thread th = new OneThread(p);
    					th.start();
    				} catch (OutOfMemoryError e) {
    				}
    		}
    	}
    }

    private int getThreadsCount() {
		synchronized (mThreadsCountLock) {
            return mThreadsCount;
        }
    }
    
    private void addToThreadsCount(int add) {
		synchronized (mThreadsCountLock) {
			mThreadsCount = mThreadsCount + add;
        }
    }

    private class OneThread extends Thread {

		private Runnable job = null;

		public OneThread(Runnable r) {
			super();
			job = r;
			addToThreadsCount(+1);
    	}
       
        @Override
        public void run() {
        	try {
        		if (job!= null) job.run();
        	} finally {
        		addToThreadsCount(-1);
        		startThreadIfNeeded(); 
        	}
        }
    }
}
