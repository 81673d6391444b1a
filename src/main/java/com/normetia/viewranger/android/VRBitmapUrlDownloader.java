/*
 * Fetches bitmaps for icon URLs in the background and gives each result to every handler waiting
 * on that URL. addJob merges requests for one trimmed URL into a single pending UrlJob and queues
 * work only for the first, the worker reads the icon through the bitmap cache, and gotResultForUrl
 * removes the job and notifies its handlers unless cancelAll has cut it off.
 */
package com.normetia.viewranger.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.VRJobsExecutor;
import com.normetia.viewranger.overlay.VRIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class VRBitmapUrlDownloader {

  private VRBitmapCache mBitmapCache = null;
  private Map<String, UrlJob> mPending = null;
  private final Object mUrlsEditLock = new Object();
  private VRJobsExecutor mExecutor = null;
  /**
   * Every job whose id is below this value counts as canceled.
   */
  private int mCanceledUpToId = 0;
  private int mIdCounter = 0;

  public interface ResponseHandler {
    void gotBitmap(String url, Bitmap iBitmap);
  }

  private class UrlJob {
    public String url = null;
    public BitmapFactory.Options options = null;
    public int maxImageWH = -1;
    public List<ResponseHandler> handlers = new ArrayList<>();
    public int id = getNextId();

    /**
     * Example: jobs 1 and 2 exist, cancelAll sets the cut-off to 3, so both are canceled while the
     * next job, id 4, is not.
     */
    public boolean isCanceled(int canceledUpTo) {
      return (canceledUpTo > id);
    }
  }


  public VRBitmapUrlDownloader(VRBitmapCache iBitmapCache) {
    super();
    mBitmapCache = iBitmapCache;
    mPending = new HashMap<>();
    mExecutor = new VRJobsExecutor(1);
  }

  private synchronized int getNextId() {
    final int result = ++mIdCounter;
    return result;
  }

  public void cancelAll() {
    synchronized (mUrlsEditLock) {
      // A fresh id as the cut-off puts every earlier job below it and every later job above it.
      mCanceledUpToId = getNextId();
    }
  }

  public void addJob(String url, BitmapFactory.Options options, int maxImageWH, ResponseHandler handler) {
    url = normalizeUrl(url);
    if (handler == null) {
      // A no-op handler lets the notify loop call each handler without a null check.
      handler = new ResponseHandler() {
        @Override
        public void gotBitmap(String url, Bitmap bitmap) {
        }
      };
    }

    synchronized (mUrlsEditLock) {
      UrlJob job = mPending.get(url);
      if (job != null) {
        job.handlers.add(handler);
      } else {
        job = new UrlJob();
        job.options = options;
        job.url = url;
        job.maxImageWH = maxImageWH;
        job.handlers.add(handler);
        mPending.put(url, job);
        startDownloadingUrl(job);
      }
    }
  }

  private void gotResultForUrl(String iUrl, Bitmap iBitmap) {
    synchronized (mUrlsEditLock) {
      // The job leaves the pending map before the cancel check, so a later addJob for the same URL
      // starts a new download.
      UrlJob job = mPending.remove(iUrl);
      if (job != null) {
        if (job.isCanceled(mCanceledUpToId))
          return;

        for (ResponseHandler handler : job.handlers) {
          handler.gotBitmap(job.url, iBitmap);
        }
      }
    }
  }

  private String normalizeUrl(String url) {
    // A null URL becomes the empty string and surrounding spaces are dropped, so " a " and "a"
    // share one job.
    String result = "";
    if (url != null)
      result = url.trim();
    return result;
  }

  private void startDownloadingUrl(final UrlJob job) {
    if (job.isCanceled(mCanceledUpToId)) {
      return;
    }
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        Bitmap bitmap = null;
        bitmap = getImage(job.url, job.options, job.maxImageWH);
        if (bitmap == null) {
          // A canceled job still reports null so its pending entry is removed; gotResultForUrl
          // then skips its handlers.
          if (job.isCanceled(mCanceledUpToId)) {
            gotResultForUrl(job.url, null);
            return;
          }

          // Retry once
          bitmap = getImage(job.url, job.options, job.maxImageWH);
        }
        // After the retry the handlers get whatever the second attempt returned, which may be
        // null.
        gotResultForUrl(job.url, bitmap);
      }
    };
    mExecutor.addJob(runnable);
  }

  private Bitmap getImage(String url, BitmapFactory.Options options, int maxImageWH) {
    Bitmap result = null;
    if (mBitmapCache == null || url == null) {
      return result;
    }

    String iconName = null;
    iconName = VRIcons.getIconNameForURL(url);
    if (iconName == null) {
      return result;
    }

    result = mBitmapCache.getBitmapWithIconName(iconName, true, options, maxImageWH);
    if (result != null)
      return result;

    // On a cache miss the icon is downloaded and saved, then read back through the cache with the
    // same options and size limit.
    VRIcons.downloadAndSaveIcon(iconName, url);
    result = mBitmapCache.getBitmapWithIconName(iconName, true, options, maxImageWH);

    return result;
  }

}
