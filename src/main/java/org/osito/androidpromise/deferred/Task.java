/*
 * Callback that receives a promise's value of type T.
 */
package org.osito.androidpromise.deferred;

public interface Task<T> {
	void run(T data);
}
