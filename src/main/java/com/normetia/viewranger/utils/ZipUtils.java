/*
 * Opens a stream to one named entry of a zip archive, either from a file or from a ZipFile that is
 * already open, and returns null when the entry is missing or an IOException occurs.
 */
package com.normetia.viewranger.utils;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	
	public static InputStream getInputStreamFromZip(File fileArchive, String fileEntryRelativePath) {
		
		try {
			final ZipFile zipFile = new ZipFile(fileArchive);
			InputStream in = getInputStreamFromZip(zipFile, fileEntryRelativePath);
			if (in == null) {
				zipFile.close();
				return null;
			}
			// Closing the returned stream also closes the archive, so callers must close it to
			// release the file.
			return new FilterInputStream(in) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						zipFile.close();
					}
				}
			};
		}
		catch (IOException e) {
		}
		return null;
	}
	
	public static InputStream getInputStreamFromZip(ZipFile zipFile, String fileEntryRelativePath) {
		
		try {
			ZipEntry entry = zipFile.getEntry(fileEntryRelativePath);
			if (entry != null) {
				return zipFile.getInputStream(entry);
			}
		}
		catch (IOException fnfe) {
			fnfe.printStackTrace();
		}
		
		return null;
	}
}
