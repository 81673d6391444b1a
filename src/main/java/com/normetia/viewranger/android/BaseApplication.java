/*
 * Abstract multidex application base whose enableStetho hook does nothing unless overridden.
 */
package com.normetia.viewranger.android;

import androidx.multidex.MultiDexApplication;

public abstract class BaseApplication extends MultiDexApplication {

	protected void enableStetho() {
	}
}
