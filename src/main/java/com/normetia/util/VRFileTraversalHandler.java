/*
 * Callbacks that a file walk makes for each directory and file; returning false stops or prunes
 * the walk.
 */
package com.normetia.util;

import java.io.File;

public interface VRFileTraversalHandler {
	public boolean onDirectoryTraversed(File file, int pLevel, File pTopLevelFile);
	public boolean onFileTraversed(File file, int pLevel, File pTopLevelFile);	
}
