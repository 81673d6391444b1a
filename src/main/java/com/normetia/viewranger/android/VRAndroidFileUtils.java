/*
 * Supplies the Android side of the shared file utilities: it opens private app files through the
 * application Context, reports external storage capacity through StatFs, and provides a lazily
 * created singleton.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.normetia.util.VRFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class VRAndroidFileUtils extends VRFileUtils {

	@Override
	protected FileInputStream getFileInputStream(String path) throws FileNotFoundException {
		FileInputStream stream = VRApplication.getAppContext().openFileInput(path);
		return stream;
	}
	
	@Override
	protected FileOutputStream getFileOutputStream(String path, boolean append) throws FileNotFoundException {
		// Append mode keeps the existing content; MODE_PRIVATE replaces it.
		int mode = append ? Context.MODE_APPEND : Context.MODE_PRIVATE;
		
		FileOutputStream stream = VRApplication.getAppContext().openFileOutput(path, mode);
		return stream;
	}
	
	@Override
	protected int getSize() {
        StatFs sdStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long sdTotalBlocks = sdStat.getBlockCount();
        long sdBlockSize = sdStat.getBlockSize();
        
        // Converts bytes to MiB using long arithmetic before the int cast; 1,000,000 blocks of
        // 4096 bytes give 3906.
        int sdSize = (int) (sdTotalBlocks * sdBlockSize / 1048576);
        
        return sdSize;
	}

	@Override
	protected int getAvailableSize() {
        StatFs sdStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long sdFreeBlocks = sdStat.getAvailableBlocks();
        long sdBlockSize = sdStat.getBlockSize();
        
        int sdSize = (int) (sdFreeBlocks * sdBlockSize / 1048576);
        
        return sdSize;
	}

    @Override
    protected String massStorageRootPath() {
        File sdRoot = Environment.getExternalStorageDirectory();
        return sdRoot.getAbsolutePath();
    }

    /**
     * Lazy creation without locking; sInstance is the field that VRFileUtils declares.
     */
    public static VRFileUtils getInstance() {
    	if(sInstance == null) {
    		sInstance = new VRAndroidFileUtils();
    	}
    	return sInstance;
    }

}
