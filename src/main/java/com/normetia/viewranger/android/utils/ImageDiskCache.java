/*
 * Image cache on disk built on AbstractDiskLruCache, which supplies the on-disk LRU store and a
 * one-thread scheduler. getBitmap maps the cached stream for an id to a decoded bitmap.
 */
package com.normetia.viewranger.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.android.VRApplication;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ImageDiskCache extends AbstractDiskLruCache
{
	protected DiskLruCache mCache = null;

	private static Scheduler diskScheduler;

	public Observable<Bitmap> getBitmap(final String id) {
		return getInputStream(id, -1).map(new Func1<InputStream, Bitmap>() {
			@Override
			public Bitmap call(InputStream inputStream) {
				try {
					return BitmapFactory.decodeStream(inputStream);
				} catch (OutOfMemoryError e) {
					// Rethrows with the id appended to the message and the original stack trace,
					// so the failing entry can be identified.
					OutOfMemoryError exc = new OutOfMemoryError(e.getMessage() + "; id: " + id + "; sampleSize: ");
					exc.setStackTrace(e.getStackTrace());
					throw exc;
				}
			}
		});
	}

	public String getCacheId(String id) {
		return getCacheKey(id);
	}

	protected Scheduler getScheduler() {
		if (diskScheduler == null) {
			// Zero core threads and a maximum of one: tasks run one at a time from an unbounded
			// queue, and the thread ends after ten idle seconds. The scheduler is static and
			// shared by all instances.
			diskScheduler = Schedulers.from(new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		}

		return diskScheduler;
	}

	@Override
	protected DiskLruCache getCache() {
		// If opening fails or there is no cache directory, null is returned and the next call
		// tries again.
		if (mCache == null) {
			try {
				File f = VRApplication.getAppContext().getCacheDir();
				if (null != f) {
					// Cache version 1, two values per entry, and a size cap of 30*1024*1024 =
					// 31,457,280 bytes.
					mCache = DiskLruCache.open(new File(f.getAbsolutePath() + "/disklru/images/"), 1, 2, 30*1024*1024);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mCache;
	}
}
