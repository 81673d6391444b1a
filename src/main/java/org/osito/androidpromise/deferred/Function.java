/*
 * Holds one shared Executable built on an AsyncTaskExecutor, plus a package-visible sync flag.
 */
package org.osito.androidpromise.deferred;

public class Function<T> {
	private static Executable executable = new Executable(new AsyncTaskExecutor());
	
	static boolean sync;
}
