/*
 * Streams files into a single zip archive through one ZipOutputStream that stays open between
 * calls. If the target file cannot be opened, out stays null, every addZipFile call does nothing,
 * and closeZip returns false.
 */
package com.normetia.viewranger.android.utils;

import com.normetia.util.VRDebug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Construct, call addZipFile for each file, then closeZip, which finishes the archive and tells
 * whether every file went in. Entries are named by file name only, without directories.
 */
public class VRZipFile {

	final static int BUFFER = 2048;
	
	ZipOutputStream out;
	/**
	 * One copy buffer is reused for every file, filled with up to BUFFER bytes per read.
	 */
	byte[] data;
	/**
	 * Set only when putNextEntry throws. Read or write errors while copying are logged but leave
	 * it false.
	 */
	boolean entryFailed;
	
	public VRZipFile(String filePath) {
		
		FileOutputStream dest = null;
		try {
			dest = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			VRDebug.logException(e);
			return;
		}
	    out = new ZipOutputStream(new BufferedOutputStream(dest));
	    data = new byte[BUFFER];
	}
	
	public void addZipFile(File file) {
		if (out == null) {
			return;
		}
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			VRDebug.logException(e);
			return;
		}
	    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
	    // Because only the name is used, a second file with the same name makes putNextEntry
	    // throw, which sets entryFailed.
	    ZipEntry entry = new ZipEntry(file.getName());
	    
	    try {
			out.putNextEntry(entry);
		} catch (IOException e) {
			VRDebug.logException(e);
			entryFailed = true;
		}
	    try {
			int count;
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
			   out.write(data, 0, count);
			}
		} catch (IOException e) {
			VRDebug.logException(e);
		}
	    try {
			origin.close();
		} catch (IOException e) {
			// ignored
		}
	}
	
	public boolean closeZip() {
		if (out == null) {
			return false;
		}
	    try {
			// Closing finishes the archive by writing its central directory, and also closes the
			// file stream underneath.
			out.close();
		} catch (IOException e) {
			return false;
		}
		return !entryFailed;
	}
}
