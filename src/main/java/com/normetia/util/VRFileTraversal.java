/*
 * Walks a file tree depth first from a starting file and asks a handler about each directory and
 * file it reaches. Hidden entries are skipped unless requested. A false answer for a file ends the
 * whole walk. For a directory, a false answer skips its contents and also ends the walk unless the
 * continue flag is set.
 */
package com.normetia.util;

import java.io.File;
import java.io.IOException;

public class VRFileTraversal {
	
	private VRFileTraversalHandler myHandler;
	private boolean mContinueWhenDirectoryTraversedFalse = false;
	
	private boolean mTraverseHidden = false;	 
	
	/**
	 * Constructor
	 * 
	 * @param pHandler Handler that will receive notifications to file/directory traversals
	 * @param pContinueWhenDirectoryTraversedFalse TRUE - traversal goes on when the handler returns FALSE for a directory
	 * @param pTraverseHidden TRUE - hidden files and directories are traversed too
	 */
	public VRFileTraversal(VRFileTraversalHandler pHandler, boolean pContinueWhenDirectoryTraversedFalse, boolean pTraverseHidden) {
		myHandler = pHandler;
		mContinueWhenDirectoryTraversedFalse = pContinueWhenDirectoryTraversedFalse;
		mTraverseHidden = pTraverseHidden;
	}
	
	public VRFileTraversal(VRFileTraversalHandler pHandler, boolean pContinueWhenDirectoryTraversedFalse)
	{
		this(pHandler, pContinueWhenDirectoryTraversedFalse, false);
	}
	
	private final boolean traverse(File pFile, int pCurrentLevel, int pMaxLevels, File pTopLevelFile) throws IOException {
		
		if (pFile.isHidden() && !mTraverseHidden) {
			return true;
		}
		
		// The start file is level 0, so anything deeper than level 20 is passed over and counted
		// as success.
		if (pCurrentLevel > pMaxLevels) {
			return true;
		}
		
		if (pFile.isDirectory()) {
			boolean rv = myHandler.onDirectoryTraversed(pFile, pCurrentLevel, pTopLevelFile);
			if (rv) {
				// A null listing, such as for an unreadable directory, is treated as empty.
				File [] files = pFile.listFiles();
				if (files != null) {
					for (File f : files) {
						boolean directoryRv = traverse(f, pCurrentLevel + 1, pMaxLevels, pTopLevelFile);
						if (!directoryRv) {
							return false;
						}
					}
				}
			}
			else {
				return mContinueWhenDirectoryTraversedFalse;
			}
		}
		else {
			boolean rv = myHandler.onFileTraversed(pFile, pCurrentLevel, pTopLevelFile);
			return rv;
		}
			
		return true;
	}
	
	public final boolean traverse(File pFile) throws IOException {
		return traverse(pFile, 0, 20, pFile);
	}
}
