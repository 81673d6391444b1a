/*
 * Gives AbstractDiskLruCache a DiskLruCache under the app's external cache directory, plus the
 * disk scheduler from VRSchedulers. The cache is opened on the first getCache call and reused
 * after that. mFolder names its subdirectory, and mSizeInMb sets its size limit.
 */
package com.normetia.viewranger.utils;

import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

import rx.Scheduler;

public class ObjectDiskLruCache<T> extends AbstractDiskLruCache {

    protected DiskLruCache mCache = null;
    protected String mFolder;
    protected int mSizeInMb;

    public ObjectDiskLruCache(String folder, int sizeInMb) {
        mFolder = folder;
        mSizeInMb = sizeInMb;
    }

    @Override
    protected Scheduler getScheduler() {
        return VRSchedulers.disk();
    }

    @Override
    protected DiskLruCache getCache() {
        // No external cache directory or a failed open returns null and retries on the next call;
        // open uses app version 1 and two values per entry, and a size of 10 gives 10485760 bytes.
        if (mCache == null) {
            try {
                File extCacheDir = VRApplication.getAppContext().getExternalCacheDir();
                if (extCacheDir != null) {
                    File cacheDirectory = new File(extCacheDir.getAbsolutePath() + "/disklru/" + mFolder);
                    mCache = DiskLruCache.open(cacheDirectory, 1, 2, mSizeInMb * 1024 * 1024);
                }
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
        return mCache;
    }
}
