/*
 * Holds a flag that, once cancel() is called, stays set for good.
 */
package com.normetia.viewranger;

public class CancelIndicator {

	private boolean mCancelled = false;

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

}
