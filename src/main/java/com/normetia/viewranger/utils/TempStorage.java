/*
 * Lazily creates one shared TempStorage in a "tempstorage" folder under the app cache directory,
 * and passes 1,000,000 to trimToSize once, when it is created.
 */
package com.normetia.viewranger.utils;

import com.normetia.viewranger.android.VRApplication;

import java.io.File;

public class TempStorage extends FileStorage {

    private static TempStorage sInstance = null;

    public TempStorage(String pattern) {
        super(pattern);
    }

    public static TempStorage getInstance() {
        // While the cache directory is unavailable this returns null, and later calls try again
        // because sInstance stays null.
        if (sInstance == null) {
            File cacheDir = VRApplication.getAppContext().getCacheDir();
            if (cacheDir == null) {
                return null;
            }
            String path = cacheDir.getAbsolutePath() + "/" + "tempstorage";
            sInstance = new TempStorage(path);
            sInstance.trimToSize(1000 * 1000L);
        }
        return sInstance;
    }

    public File newTempFilewithName(String fileName) {
        return getFile(fileName, true);
    }

}
