/*
 * Writes files into a new zip archive, one entry per file, using each file's bare name as the
 * entry name and one shared 2048-byte buffer. Call addZipFile for each file, then call closeZip
 * once to finish the archive and learn whether every entry was started.
 */
package com.normetia.viewranger.utils;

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

public class VRZipFile {

    ZipOutputStream out;
    byte data[];
    boolean entryFailed;

    public VRZipFile(String zipFile) {

        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(zipFile);
        } catch (FileNotFoundException e) {
            VRDebug.logException(e);
            // out stays null, so later addZipFile calls do nothing and closeZip returns false.
            return;
        }

        out = new ZipOutputStream(new BufferedOutputStream(dest));
        data = new byte[2048];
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
        BufferedInputStream origin = new BufferedInputStream(fi, 2048);
        // Two files with the same name make putNextEntry throw; closeZip then reports failure.
        ZipEntry entry = new ZipEntry(file.getName());
        try {
            out.putNextEntry(entry);
        } catch (IOException e) {
            VRDebug.logException(e);
            entryFailed = true;
        }
        int count;

        try {
            while ((count = origin.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }
        } catch (IOException e) {
            VRDebug.logException(e);
        }
        try {
            // Closing the buffered stream also closes the FileInputStream it wraps.
            origin.close();
        } catch (IOException e) {
        }
    }

    public boolean closeZip() {
        if (out == null) {
            return false;
        }
        try {
            out.close();
        } catch (IOException e) {
            VRDebug.logException(e);
            return false;
        }
        // Returns false if any entry could not be started, even when close succeeded; read errors
        // inside an entry are only logged.
        return !entryFailed;
    }
}
