/*
 * Caches byte arrays on disk in a least-recently-used store under the app's cache directory, in a
 * subfolder named by the constructor's folder argument. The store is opened on first use by
 * getCache, and put writes through it. Every entry holds two values: index 0 is the raw data and
 * index 1 is a write-time stamp followed by " OK". getScheduler returns one static scheduler whose
 * executor runs at most one thread at a time and lets that thread end after ten idle seconds.
 */
package com.normetia.viewranger.android.utils;

import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.android.VRApplication;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class TilesDiskLruCache extends AbstractDiskLruCache {

  /**
   * Stays null until getCache opens the store, and stays null if opening fails.
   */
  protected DiskLruCache mCache = null;

  protected String mFolder;
  protected int mSizeInMb;

  /**
   * Core size 0 and maximum size 1 over an unbounded queue, so tasks run one after another and no
   * thread is kept while idle.
   */
  private static Scheduler diskScheduler = Schedulers.from(new ThreadPoolExecutor(0, 1,
      10l, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>()));

  public TilesDiskLruCache(String cacheFolder, int cacheSizeInMb) {
    mFolder = cacheFolder;
    mSizeInMb = cacheSizeInMb;
  }

  @Override
  protected Scheduler getScheduler() {
    return diskScheduler;
  }

  public void put(String key, byte[] data) {
    DiskLruCache cache = getCache();
    key = getCacheKey(key);
    if (cache == null || data == null) return;
    try {
      // Returns null while another editor holds this key, and the write is then skipped.
      DiskLruCache.Editor editor = cache.edit(key);
      if (editor != null) {
        OutputStream os = editor.newOutputStream(0);
        os.write(data);
        os.close();
        editor.set(1, System.currentTimeMillis() + " OK");
        editor.commit();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected DiskLruCache getCache() {
    if (mCache == null) {
      try {
        // The size limit is given in bytes, so a value of 50 MB becomes 50 * 1024 * 1024 =
        // 52428800. Value count 2 matches the two indexes that put writes.
        File file = VRApplication.getAppContext().getCacheDir();
        if (file != null)
          mCache = DiskLruCache.open(
              new File(file.getAbsolutePath() + "/disklru/" + mFolder), 1, 2, mSizeInMb * 1024 * 1024);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return mCache;
  }


}
