package org.osito.androidpromise.deferred;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs a Callable on its executor and hands back a promise of the result. A Callable that throws
 * is logged and its promise is never resolved.
 */
public class Executable {

	private static final String TAG = "Executable";

	private final Executor executor;

	public Executable(AsyncTaskExecutor executor) {
		this.executor = executor;
	}

	public <T> Promise<T> execute(final Callable<T> callable) {
		final Deferred<T> deferred = Deferred.newDeferred();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = callable.call();
				} catch (Exception e) {
					Log.e(TAG, "Callable failed, promise left unresolved", e);
					return;
				}
				deferred.resolve(result);
			}
		});
		return deferred;
	}
}
