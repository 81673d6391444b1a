package org.osito.androidpromise.deferred;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Runs work on the AsyncTask thread pool, or at once on the calling thread while Function.sync is
 * set.
 */
public class AsyncTaskExecutor implements Executor {

	@Override
	public void execute(Runnable command) {
		if (Function.sync) {
			command.run();
		} else {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
		}
	}
}
