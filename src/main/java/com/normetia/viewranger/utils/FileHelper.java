/*
 * Measures files and directories and trims a directory tree to a size budget by deleting files in
 * sort order. trimDirectoryToSize drives the chain: it collects FileMetaInfo for every file under
 * the root and sorts them with FileMetaInfo's own ordering. It then keeps removing the head of the
 * list and deleting that file while the summed sizes still reach the limit. The list it returns
 * holds the entries left after trimming.
 */
package com.normetia.viewranger.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FileHelper {

    /**
     * Works out a size of a file (dir)
     *
     * @return - size in bytes
     */
    public static long getFileSize(File file) {

        long fileSize = 0;
        // A directory's size is the recursive sum of its children; only plain files report a
        // length.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File curentFile : files) {
                fileSize += FileHelper.getFileSize(curentFile);
            }

        } else {
            fileSize = file.length();
        }
        return fileSize;
    }

    /**
     * Collect and store info about a file or dir
     *
     * @return FileMetaInfo
     */
    public static FileMetaInfo storeFileMetaInfo(File file) {
        // Returns null for a missing path; for a directory the stored size covers its whole
        // subtree.
        if (!file.exists())
            return null;
        FileMetaInfo fileMetaInfo = new FileMetaInfo();
        fileMetaInfo.setAbsolutePath(file.getAbsolutePath());
        fileMetaInfo.setLastModified(file.lastModified());
        fileMetaInfo.setSize(getFileSize(file));
        return fileMetaInfo;
    }

    /**
     * Build a list of FileMetaInfo for all files in a dir
     * NOTE: a dir can have sub dirs if recursive option is enabled
     *
     * @param dir
     * @param recursive
     * @return list of files
     */
    public static List<FileMetaInfo> getFileMetaInfoListFromDirectory(File dir, boolean recursive) {
        if (!dir.exists() && !dir.isDirectory())
            return null;
        List<FileMetaInfo> filesMetaInfo = new ArrayList<FileMetaInfo>();
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so this guard
        // also covers a plain file passed as dir.
        if (files == null)
            return null;
        // get the files list
        for (File file : files) {
            // store file listing
            if (!recursive || !file.isDirectory())
                filesMetaInfo.add(FileHelper.storeFileMetaInfo(file));

            if (recursive) {
                if (file.isDirectory()) {
                    filesMetaInfo.addAll(FileHelper.getFileMetaInfoListFromDirectory(file, true));
                }
            }
        }
        return filesMetaInfo;
    }

    /**
     * Sort the files ascending order which is oldest first the newest at last
     */
    public static LinkedList<FileMetaInfo> sortByFilesOldestToNewest(List<FileMetaInfo> filesMetaInfo) {

        FileMetaInfo[] filesMetaInfoArr = new FileMetaInfo[filesMetaInfo.size()];
        filesMetaInfoArr = filesMetaInfo.toArray(filesMetaInfoArr);
        // Arrays.sort on an object array uses FileMetaInfo's natural ordering, so that class must
        // be Comparable. The trim treats the resulting order as oldest first.
        Arrays.sort(filesMetaInfoArr);
        LinkedList<FileMetaInfo> sortedFilesMetaInfoList = new LinkedList<FileMetaInfo>();
        for (int i = 0; i < filesMetaInfoArr.length; i++) {
            sortedFilesMetaInfoList.add(filesMetaInfoArr[i]);
        }
        return sortedFilesMetaInfoList;
    }

    public static long getTotalUsedCacheSize(LinkedList<FileMetaInfo> filesMetaInfoList) {
        long totalSize = 0;
        // Sums every entry again on each call and logs the running total after each one.
        for (int i = 0; i < filesMetaInfoList.size(); i++) {
            totalSize += filesMetaInfoList.get(i).getSize();
            Log.i("CACHE SIZE", "" + totalSize);
        }
        return totalSize;
    }

    public static boolean hasReachMaxLimit(LinkedList<FileMetaInfo> filesMetaInfoList, long maxCacheSize) {

        // The limit counts as reached when the total equals it, so a tree exactly at maxCacheSize
        // still loses its first file.
        if (maxCacheSize <= getTotalUsedCacheSize(filesMetaInfoList)) {
            return true;
        } else {
            return false;
        }
    }

    public static LinkedList<FileMetaInfo> checkCacheSizeAndManage(LinkedList<FileMetaInfo> filesMetaInfoList, long maxCacheSize) {
        int watchDog = 0;
        // Example with sizes 40, 30, 30 and a limit of 60: the total of 100 reaches 60, so the 40
        // goes; 60 still reaches 60, so a 30 goes; 30 is below, so one entry remains. Each pass
        // drops the head entry whether or not delete succeeds, and the loop stops after 10000
        // passes.
        while (FileHelper.hasReachMaxLimit(filesMetaInfoList, maxCacheSize)) {
            if (watchDog >= 10000) {
                break;
            }
            watchDog++;
            FileMetaInfo oldestFileInfo = filesMetaInfoList.removeFirst();
            File oldestFile = new File(oldestFileInfo.getAbsolutePath());
            oldestFile.delete();
        }
        return filesMetaInfoList;
    }


    public static LinkedList<FileMetaInfo> trimDirectoryToSize(File file, long maxFileCacheSize) {
        List<FileMetaInfo> metaInfoList = getFileMetaInfoListFromDirectory(file, true);
        if (metaInfoList == null)
            return null;
        LinkedList<FileMetaInfo> orderedMetaInfoList = sortByFilesOldestToNewest(metaInfoList);

        //now iterate checking the file sizes
        orderedMetaInfoList = checkCacheSizeAndManage(orderedMetaInfoList, maxFileCacheSize);

        return orderedMetaInfoList;
    }
}
