/*
 * Takes navigation log messages as plain strings through its one method.
 */
package com.normetia.viewranger.navigation;

public interface INavigationLogger {
	
	void log(String message);
	
}
