/*
 * Chainable result of type T: tasks attach through then, on a background or the main thread, and
 * convert maps it to another type.
 */
package org.osito.androidpromise.deferred;

public interface Promise<T> {
	public Promise<T> then(Task<T> task);
	
	public <V> Promise<V> convert(Converter<T, V> converter);

	public Promise<T> thenOnBackgroundThread(Task<T> task);
	
	public Promise<T> thenOnMainThread(Task<T> task);
}
