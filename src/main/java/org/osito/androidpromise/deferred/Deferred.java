package org.osito.androidpromise.deferred;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A promise resolved once by resolve(). Tasks added before that wait for the value; tasks added
 * after it run at once. then and convert run on the thread that delivers the value,
 * thenOnBackgroundThread on the AsyncTask pool and thenOnMainThread on the main looper (all on the
 * calling thread while Function.sync is set). Each returns a promise resolved after its task ran,
 * with the same value (convert: the converted one).
 */
public class Deferred<T> extends Function<T> implements Promise<T> {

	private static final AsyncTaskExecutor background = new AsyncTaskExecutor();
	private static Handler mainHandler;

	private final List<Runnable> pending = new ArrayList<Runnable>();
	private boolean resolved = false;
	private T value;

	public static <T> Deferred<T> newDeferred() {
		return new Deferred<T>();
	}

	/** Only the first call counts; later ones are ignored. */
	public void resolve(T data) {
		List<Runnable> toRun;
		synchronized (this) {
			if (resolved) {
				return;
			}
			resolved = true;
			value = data;
			toRun = new ArrayList<Runnable>(pending);
			pending.clear();
		}
		for (Runnable r : toRun) {
			r.run();
		}
	}

	private void whenResolved(Runnable r) {
		synchronized (this) {
			if (!resolved) {
				pending.add(r);
				return;
			}
		}
		r.run();
	}

	private synchronized T getValue() {
		return value;
	}

	@Override
	public Promise<T> then(final Task<T> task) {
		final Deferred<T> next = newDeferred();
		whenResolved(new Runnable() {
			@Override
			public void run() {
				T data = getValue();
				task.run(data);
				next.resolve(data);
			}
		});
		return next;
	}

	@Override
	public <V> Promise<V> convert(final Converter<T, V> converter) {
		final Deferred<V> next = newDeferred();
		whenResolved(new Runnable() {
			@Override
			public void run() {
				next.resolve(converter.transform(getValue()));
			}
		});
		return next;
	}

	@Override
	public Promise<T> thenOnBackgroundThread(final Task<T> task) {
		final Deferred<T> next = newDeferred();
		whenResolved(new Runnable() {
			@Override
			public void run() {
				background.execute(new Runnable() {
					@Override
					public void run() {
						T data = getValue();
						task.run(data);
						next.resolve(data);
					}
				});
			}
		});
		return next;
	}

	@Override
	public Promise<T> thenOnMainThread(final Task<T> task) {
		final Deferred<T> next = newDeferred();
		whenResolved(new Runnable() {
			@Override
			public void run() {
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						T data = getValue();
						task.run(data);
						next.resolve(data);
					}
				});
			}
		});
		return next;
	}

	private static void runOnMainThread(Runnable r) {
		if (sync) {
			r.run();
			return;
		}
		synchronized (Deferred.class) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(r);
	}
}
