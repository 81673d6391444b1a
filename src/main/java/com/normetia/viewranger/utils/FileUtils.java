/*
 * Static helpers for the file system: storage size queries through StatFs, extension and prefix
 * checks on names, and copying, moving, sizing and deleting of files and directory trees. Moving
 * is built on copying: moveFile copies through a sibling temporary file and deletes the source
 * only once the lengths match, and moveDir walks a tree calling moveFile for each file, optionally
 * stopping at a deadline. StatFs-based sizes are reported in whole megabytes, while the folder
 * size methods report bytes.
 */
package com.normetia.viewranger.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.normetia.viewranger.android.VRApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class FileUtils {
    public static String getPathToPrimaryExternalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Opens the named file from the application's private files area through the application
     * context; a missing file surfaces as FileNotFoundException.
     */
    public static FileInputStream getInternalFileForRead(String sFilename) throws FileNotFoundException
    {
        FileInputStream fis = VRApplication.getAppContext().openFileInput(sFilename);
        return fis;
    }

    public static int getTotalSizeOfExternalStorage() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (root == null) {
            return -1;
        }
        StatFs fs = new StatFs(root);

        long nTotalBlocks = fs.getBlockCount();
        long nBlockSize = fs.getBlockSize();

        // Block count times block size is computed in long, then divided by 1024*1024 to give
        // megabytes; for example 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, which is
        // 3906 MB after integer division.
        return (int) (nTotalBlocks * nBlockSize / (1024 * 1024));
    }

    public static int getAvailableSpaceOnExternalStorage() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The cast to long comes before the multiplication, so the byte count is formed in 64-bit
        // arithmetic.
        long free   = (long)fs.getAvailableBlocks() * fs.getBlockSize();

        return (int) (free / (1024 * 1024));
    }

    public static boolean isVideoFile(String filename) {
        if (filename == null || filename.length() < 4) {
            return false;
        }

        // Only the last three characters are compared and no dot is looked for, so "clip.MP4"
        // matches; names shorter than four characters are rejected before the substring is taken.
        String sExt = filename.substring(filename.length()-3, filename.length());
        return (sExt.equalsIgnoreCase("3gp")) ||
               (sExt.equalsIgnoreCase("mp4")) ||
               (sExt.equalsIgnoreCase("avi")) ||
               (sExt.equalsIgnoreCase("mpg")) ||
               (sExt.equalsIgnoreCase("mov"));
    }

    public static boolean isWebLink(String filename) {
        if (filename == null) {
            return false;
        }
        return (filename.toUpperCase().startsWith("HTTP"));
    }


    public static boolean isAudioFile(String filename) {
        if (filename == null || filename.length() < 4) {
            return false;
        }
        // Same last-three-characters test as isVideoFile, here for mp3 and wav.
        String sExt = filename.substring(filename.length()-3, filename.length());
        return (sExt.equalsIgnoreCase("mp3")) ||
               (sExt.equalsIgnoreCase("wav"));
    }

    /**
     * When tmpFile is given, the data is written there and renamed onto dst only after both
     * streams are closed; otherwise dst is written directly. The destination's parent directories
     * are created first, and on IOException both dst and tmpFile are deleted and false is
     * returned.
     */
    public static boolean copyFile(File src, File dst, File tmpFile) {
        String sParentDir = dst.getParent();
        if (sParentDir != null) {
            new File(sParentDir).mkdirs();
        }

        try {
            FileInputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(tmpFile != null ? tmpFile : dst);

            // Copies in 64 KiB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            if (tmpFile != null) {
                tmpFile.renameTo(dst);
            }
        }
        catch(IOException ex) {
            if (dst.exists()) {
                dst.delete();
            }
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            return false;
        }
        return true;
    }

    public static boolean moveFile(File src, File dst, boolean bRemoveExistingDst) {
        System.out.println("flotest: movetest: moveFile(): " + src.getAbsolutePath() + " --> " + dst.getAbsolutePath());
        if (!src.exists()) {
            return false;
        }

        // if sizes match just delete src
        if (bRemoveExistingDst && dst.exists() && src.length() == dst.length()) {
            return src.delete();
        }

        // The copy goes through a sibling file named after dst plus ".tempmove"; for a dst of
        // "a/b.map" that is "a/b.map.tempmove".
        File sTmpMoveFile = new File(dst.getParentFile(), dst.getName() + ".tempmove");
        if (copyFile(src, dst, sTmpMoveFile)) {
            // src is intact, dst was written via the ".tempmove" file
            System.out.println("flotest: movetest: moveFile(): copy successful, sizes: " + src.length() + " ; " + dst.length());
            // does sizes match?
            if (src.length() == dst.length()) {
                // The source is removed only when the written destination has the source's length;
                // if that delete fails, false is returned even though dst is complete.
                return src.delete();
            }
            // sizes differ: drop the incomplete copy
            dst.delete();
        }
        // Reached when the copy failed or the lengths differed; src is still in place in both
        // cases.
        return false;
    }

    public static boolean copyDir(File src, File dst) {
        if (!src.exists()) {
            return false;
        }
        // A plain file is copied directly, without a temporary file.
        if (src.isFile()) {
            return FileUtils.copyFile(src, dst, null);
        }

        boolean bSuccess = true;
        dst.mkdirs();

        File sList[] = src.listFiles();
        if (sList == null) {
            return false;
        }
        // A failed entry does not stop the loop: the remaining entries are still copied and the
        // failure is reported only through the final result.
        for (File sFile : sList) {
            String sFilePath = dst.getAbsolutePath() + File.separator + sFile.getName();
            File sDstElem = new File(sFilePath);
            if (sFile.isDirectory()){
                if (!copyDir(sFile, sDstElem)) {
                    bSuccess = false;
                }
            } else if (sFile.isFile()){
                if (!copyFile(sFile, sDstElem, null)) {
                    bSuccess = false;
                }
            }
        }
        return bSuccess;
    }

    // @param endTime if > 0, moving stops once this time has passed and true is returned
    public static boolean moveDir(File src, File dst, long endTime) {
        // The deadline is checked before any work and again after each entry; once it has passed,
        // true is returned even though entries may remain in src.
        if (endTime > 0 && System.currentTimeMillis() > endTime) {
            // we've timed out (just pretend everything is OK, that it succeeded)
            return true;
        }
        if (!src.exists()) {
            return false;
        }
        if (src.isFile()) {
            // Files are moved with bRemoveExistingDst set, so an existing destination of equal
            // length counts as already moved.
            return FileUtils.moveFile(src, dst, true);
        }

        boolean bSuccess = true;
        dst.mkdirs();
        File sList[] = src.listFiles();
        if (sList == null) {
            return false;
        }

        for (File sFile : sList) {
            File sDstElem = new File(dst, sFile.getName());
            if (sFile.isDirectory()){
                if (!moveDir(sFile, sDstElem, endTime)) {
                    bSuccess = false;
                }
            } else if (sFile.isFile()){
                if (!moveFile(sFile, sDstElem, true)) {
                    bSuccess = false;
                }
            }
            if (endTime > 0 && System.currentTimeMillis() > endTime) {
                // we've timed out (just pretend everything is OK, that it succeeded)
                return true;
            }
        }
        if (bSuccess) {
            // Deleting a directory succeeds only when it is empty, so src disappears only if every
            // child was removed; the result of this delete is not checked.
            src.delete();
        }
        return bSuccess;
    }

    public static boolean canWriteToPath(String path) {
        try {
            // A probe file named "vr" plus the current time in milliseconds is created in the
            // directory and deleted again.
            File f = new File(path + File.separator + String.valueOf("vr" + System.currentTimeMillis()));
            f.createNewFile();
            f.delete();
            // True whenever neither call throws; the boolean returned by createNewFile is not
            // consulted.
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static long folderSpaceAvailable(String path) {
        // Below KitKat, or if StatFs fails on the path, -1 is returned; otherwise the result is
        // free megabytes, for example 262,144 free blocks of 4096 bytes give 1024.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                StatFs statFs = new StatFs(path);
                return (statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong()) / (1024 * 1024);
            }
            catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    public static long mediaSize(String path) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatFs statFs = new StatFs(path);
            // Total capacity of the volume holding path, in megabytes; unlike
            // folderSpaceAvailable, a StatFs failure here is not caught.
            return (statFs.getBlockSizeLong() * statFs.getBlockCountLong()) / (1024 * 1024);
        }
        return -1;
    }

    public static long folderSize(File directory) {
        long length = 0;
        if (directory == null) return 0;
        // listFiles returns null for a non-directory or an unreadable path, so a plain file passed
        // here sizes as 0.
        if(directory.listFiles() == null){
            return 0;
        }
        // Anything that is not a plain file is recursed into, and file lengths are summed in
        // bytes.
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    public static long folderSize(String folderPath) {
        return folderSize(new File(folderPath));
    }

    /**
     * Walks the tree breadth-first with a queue instead of recursion; a plain file simply returns
     * its own length.
     */
    public static long getFileSize(File target) {
        long size = 0;
        if (target == null || !target.exists()) {
            return size;
        }
        if (!target.isDirectory()) {
            return target.length();
        } else {
            List<File> list = new LinkedList<File>();
            list.add(target);
            while (!list.isEmpty()) {
                File child = list.remove(0);
                if (!child.exists()) {
                    continue;
                }

                File[] listFiles = child.listFiles();
                if (listFiles == null || listFiles.length == 0) {
                    continue;
                }

                for (File f : listFiles) {
                    // The length of every entry is added, directories included, and each
                    // subdirectory is queued for its own listing.
                    size += f.length();
                    if (f.isDirectory())
                        list.add(f);
                }
            }
        }
        return size;
    }

    /**
     * Deletes up to nMaxLevel levels below the given path, which counts as level 0.
     */
    public static void deleteRecursive(File fileOrDirectory, int nMaxLevel) {
        deleteRecursive(fileOrDirectory, nMaxLevel, 0);
    }

    private static void deleteRecursive(File fileOrDirectory, int nMaxLevel, int nLevel) {
        // Entries deeper than nMaxLevel are left alone, so their parent directory stays non-empty
        // and its delete fails; with nMaxLevel 1, a directory holding only files is removed, but
        // one with a subfolder containing files keeps the root, the subfolder and those files.
        if (nLevel > nMaxLevel) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child, nMaxLevel, nLevel + 1);
                }
            }
        }
        // Children are handled before this delete because a directory can be removed only when it
        // is empty.
        fileOrDirectory.delete();
    }
}
