/*
 * Caches decoded bitmaps in a locked, string-keyed map and loads them from resources, raw
 * resources, files, icon names and URLs. Each source gets its own key prefix from Key, so the same
 * id or path from two sources keeps separate entries. Resource and raw-resource loads run as jobs
 * on a VRJobsExecutor and URL loads run on a downloader, and both report through BitmapPromise. A
 * cache hit is reported at once on the caller's thread. clearAndRecycle cancels downloads and
 * recycles every cached bitmap, and get drops any entry that was recycled elsewhere.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.normetia.viewranger.VRJobsExecutor;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.ui.utils.IconSizeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 *         A cache to store graphics.
 */
@Deprecated
public class VRBitmapCache {

	private VRBitmapUrlDownloader mUrlDownloader = null;
	/**
	 * Every read and write goes through TheCache's lock, so background jobs and the calling thread
	 * can share it.
	 */
	private TheCache mCache;
	private VRJobsExecutor mExecutor = null;

	public VRBitmapCache() {
		mCache = new TheCache();
		mUrlDownloader = new VRBitmapUrlDownloader(this);
		mExecutor = new VRJobsExecutor(1);
	}

	/**
	 * Interface for results from any of the decoding functions
	 */
	public interface BitmapPromise {
		public void gotBitmapInBackground(Bitmap bitmap);
	}

	/**
	 * Hands out the bitmap cache of a screen to the controls on it, when they need it.
	 */
	public interface VRBitmapCacheAccessor {
		VRBitmapCache getCache();
	}

	public void clearAndRecycle() {
		// Downloads are cancelled first, then every cached bitmap is recycled, including any a
		// caller still holds.
		mUrlDownloader.cancelAll();

		mCache.clearAndRecycle();
	}

	public Bitmap getCached(final String key) {
		return mCache.get(key);
	}

	public void putInCache(final String key, final Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	public void getBitmap(final Context context, final int resourceId,
			final BitmapPromise res) {
		getBitmap(context, resourceId, true, null, res);
	}

	public void getBitmap(final Context context, final int resourceId,
			final boolean tryCache, final BitmapFactory.Options options,	final BitmapPromise res) {
		// Uses the same key as getBitmapOnSameThread, so both methods share entries for a
		// resource.
		final String key = Key.forResource(resourceId);

		Bitmap bitmap = mCache.get(key);
		// A hit calls back immediately on the calling thread; only a miss is decoded in a
		// background job.
		if (bitmap != null) {
			if (res != null) {
				res.gotBitmapInBackground(bitmap);
			}
			return;
		}

		Runnable runnable = new Runnable() {
			public void run() {
				Bitmap bitmap = VRBitmapDecoder.decode(context, resourceId,	options);

				// A failed decode reports null to the promise and caches nothing. With tryCache
				// false the bitmap is decoded without being stored. Two misses for the same key
				// both decode, and the later put wins.
				if (bitmap != null && tryCache) {
					mCache.put(key, bitmap);
				}

				if (res != null) {
					res.gotBitmapInBackground(bitmap);
				}
			}
		};

		if (mExecutor != null) {
			mExecutor.addJob(runnable);
		}
	}

	public Bitmap getBitmapOnSameThread(final Context context, final int resourceId) {
		return getBitmapOnSameThread(context, resourceId, true, null);
	}

	public Bitmap getBitmapOnSameThread(final Context context, final int resourceId,
										final boolean shouldCache,
										final BitmapFactory.Options options) {
		String key = Key.forResource(resourceId);

		Bitmap bitmap = mCache.get(key);
		if (bitmap == null) {
			// Decodes on the caller's thread. A null from a failed decode is returned and not
			// cached.
			bitmap = VRBitmapDecoder.decode(context, resourceId, options);
			if (bitmap != null && shouldCache) {
				mCache.put(key, bitmap);
			}
		}

		return bitmap;
	}

	public Bitmap getBitmapWithIconName(final String name,
			boolean tryCache, final BitmapFactory.Options options, int maxImgWH) {
		return getBitmapWithAbsolutePath(VRIcons.fullPathForIconName(name), tryCache, options, maxImgWH);
	}

	public Bitmap getBitmapWithAbsolutePath(final String filename,
			boolean tryCache, final BitmapFactory.Options options, int maxImgWH) {
		if (filename == null) {
			return null;
		}

		final String key = Key.forFilePath(filename);
		Bitmap bitmap = mCache.get(key);

		if (bitmap == null) {
			// The sample size is set only when options are given and maxImgWH is positive. It
			// changes the caller's options object in place.
			if (options != null && maxImgWH > 0) {
				options.inSampleSize = VRBitmapDecoder.getSampleSize(filename, maxImgWH);
			}
			bitmap = VRBitmapDecoder.decode(filename, options);
			if (tryCache && bitmap != null) {
				mCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public void getBitmapWithRawResource(final Context context, final int rawResource,
			final BitmapFactory.Options options, final int maxImgWH, final BitmapPromise res) {

		// The prefix differs from forResource's, so the same id decoded both ways keeps two
		// entries.
		final String key = Key.forRawResource(rawResource);
		Bitmap bitmap = mCache.get(key);
		if (bitmap != null) {
			if (res != null) {
				res.gotBitmapInBackground(bitmap);
			}
			return;
		}

		Runnable runnable = new Runnable() {
			public void run() {
				if (options != null && maxImgWH > 0) {
					options.inSampleSize = VRBitmapDecoder.getSampleSize(context, rawResource, maxImgWH);
				}
				Bitmap newBitmap = VRBitmapDecoder.decodeRawResource(context, rawResource, options);

				// Unlike getBitmap, there is no flag here: every successful decode is cached.
				if (newBitmap != null) {
					mCache.put(key, newBitmap);
				}

				if (res != null) {
					res.gotBitmapInBackground(newBitmap);
				}
			}
		};

		if (mExecutor != null) {
			mExecutor.addJob(runnable);
		}
	}

	public Bitmap getVRIconAndCache(Context context, String theName,
			float size, boolean isWaypoint, boolean isStart, boolean isEnd) {
		return getVRIcon(context, theName, size, isWaypoint, isStart, isEnd, true);
	}

	public Bitmap getVRIconWithoutCaching(Context context, String theName,
			int size, boolean isWaypoint, boolean isStart, boolean isEnd) {
		return getVRIcon(context, theName, size, isWaypoint, isStart, isEnd, false);
	}


	// Given the name of a VR icon, gets the bitmap
    private Bitmap getVRIcon(final Context context, String theName,
			float size, boolean isWaypoint, boolean isStart, boolean isEnd,
			boolean shouldCache) {
		// When size is 0 or negative, the size falls back to 16 dp converted to pixels. A
		// fractional size is truncated, so 31.7 becomes 31 pixels.
		final int maxImageSize = ScreenUtils.dp(16);
    	int pixels = (size > 0) ? (int)size : maxImageSize;
    	String key = Key.forVRIcon(theName, pixels);

		Bitmap bitmap = mCache.get(key);
    	if (bitmap == null) {

    		// Set up a sensible default if the name field was empty
			if (theName == null || theName.equalsIgnoreCase("")) {
				// With no name, a waypoint gets the default waypoint icon when isEnd is set and
				// the shaping-waypoint icon otherwise. Anything else gets the default POI icon,
				// and the pixel size is then taken from IconSizeUtils for that icon.
				if (isWaypoint) {
					if (isEnd) {
						//set icon for waypoints
						theName = VRIcons.getDefaultWptIcon();
					} else {
						//set icon for shaping waypoints
						theName = VRIcons.getDefaultShapingWptIcon();
					}
				} else {
					theName = VRIcons.getDefaultPoiIcon();
				}
				pixels = (int)IconSizeUtils.getIconsize(theName, pixels);
			}

			// A positive id means a bundled resource icon; otherwise the icon is loaded from its
			// file.
			int resId = VRIcons.getIconIdForName(theName);
			if (resId > 0) {
				bitmap = getScaledCachedBitmap(context, theName, resId, pixels, shouldCache);
			} else {
				bitmap = loadFileSourcedIcon(context, theName, pixels, shouldCache);
			}
    	}

    	return bitmap;
    }


	// Gets a bitmap of an icon resource at the given width, optionally caching it.
	private Bitmap getScaledCachedBitmap(final Context context, final String name, int resId, final int pixels, final boolean shouldCache) {
		String key = Key.forVRIcon(name, pixels);

		Bitmap bitmap = mCache.get(key);
		if (bitmap == null) {
			// Not in the cache, so render at the right size
			Bitmap original = null;

			try {
				// A vector icon is rendered straight at the target width, with its height taken
				// from the intrinsic aspect ratio. For example, a 24×32 icon at 48 pixels gives
				// 48×64.
				VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
				if (drawable != null) {
					float aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
					int height = (int)(pixels / aspectRatio);
					original = Bitmap.createBitmap(pixels, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(original);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				}
			} catch (Exception exception) {
				// do nothing
			}

			// Falls back to a plain bitmap drawable when the resource is not a vector or rendering
			// failed. Any other drawable type leaves original null, and the method then returns
			// null.
			if (original == null) {
				Drawable drawable = ContextCompat.getDrawable(context, resId);
				if (drawable != null && drawable instanceof BitmapDrawable) {
					original = ((BitmapDrawable) drawable).getBitmap();
				}
			}

			if (original != null && !original.isRecycled()) {
				int oldWidth = original.getWidth();
				int oldHeight = original.getHeight();

				// A bitmap at another width is scaled with filtering and keeps its aspect ratio:
				// 100×50 at 40 pixels becomes 40×20. If the ratio is not positive, the old height
				// is kept.
				if (oldWidth != pixels) {
					float fAspect = (float) oldWidth / (float) oldHeight;
					int newWidth = pixels;
					int newHeight = (fAspect > 0.0f) ? Math
							.round((float) newWidth / fAspect) : oldHeight;
					bitmap = Bitmap.createScaledBitmap(original, newWidth,
							newHeight, true);
				} else {
					bitmap = original;
				}

				if (bitmap != null && shouldCache) {
					mCache.put(key, bitmap);
				}
			}
		}

		return bitmap;
	}

	// Load an icon from its file rather than from the app resources
    private Bitmap loadFileSourcedIcon(final Context context, String theName, final int pixels, final boolean shouldCache) {
        Bitmap bitmap = null;
        
        // A null, blank or whitespace-only name returns null.
        if (theName != null && theName.trim().length() != 0) {
        	String key = Key.forVRIcon(theName, pixels);

            bitmap = mCache.get(key);
            if (bitmap == null) {
                File fileImg = VRIcons.getIconFileForName(theName);
                if (fileImg == null){
                    return null;
                }
                Bitmap original = VRBitmapDecoder.decode(fileImg.getAbsolutePath());

                // Fix up the size to be the size they want on the map
                if (original == null) {
                	return null;
                }
                
                int oldWidth = original.getWidth();
                int oldHeight = original.getHeight();
                
                // The icon is scaled without filtering, unlike resource icons. When fAspect is not
                // positive, the result is square at the requested width.
                float fAspect = (float)oldWidth / (float)oldHeight;
                int newWidth = pixels;
                int newHeight = (fAspect > 0.0f) ? Math.round((float)newWidth / fAspect) : newWidth;

                bitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
				if (shouldCache) {
					mCache.put(key, bitmap);
				}
            }
        }

        return bitmap;
    }

	public void getBitmapWithUrl(final Context context, final String url, final BitmapPromise res) {
		getBitmapWithUrl(context, url, null, -1, res);
	}

	public void getBitmapWithUrl(final Context context, final String url,
			final BitmapFactory.Options options, final int maxImgWH,
			final BitmapPromise res) {

		final String key = Key.forURL(url);
		Bitmap bitmap = mCache.get(key);
		if (bitmap != null) {
			if (res != null) {
				res.gotBitmapInBackground(bitmap);
			}
			return;
		}

		mUrlDownloader.addJob(url, options, maxImgWH, new VRBitmapUrlDownloader.ResponseHandler() {

			@Override
			public void gotBitmap(final String url, Bitmap bitmap) {
				// Another load may have filled this key while the download ran. In that case the
				// existing entry is kept, and the callback still receives the downloaded bitmap.
				if (bitmap != null && mCache.get(key) == null) {
					mCache.put(key, bitmap);
				}

				if (res != null) {
					res.gotBitmapInBackground(bitmap);
				}
			}
		});

	}
	////////////////////////////////////////////////////////////////////////
	
	// Key generators -- each kind of source gets its own prefix.
	//
	public static class Key {
		public static String forTypeAndName(int type, String theName) {
			return "tpnm" + type + theName;
		}

		public static String forResource(int resourceId) {
			return "rsrc" + resourceId;
		}

		public static String forRawResource(int resourceId) {
			return "raw_rsc" + resourceId;
		}

		/**
		 * The parts are concatenated with no separator, so forVRIcon("pin", 32) gives "vricpin32".
		 */
		public static String forVRIcon(String path, int size) {
			return "vric" + path + size;
		}

		public static String forFilePath(String path) {
			return "lclf" + path;
		}

		public static String forURL(String url) {
			return "url=" + url;
		}
	}

	// Simple hash map backed bitmap store.
	private class TheCache {

		/**
		 * clearAndRecycle replaces this map instead of clearing it. Every read and write holds
		 * mLock.
		 */
		private HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();
		private final Object mLock = new Object();

		public void clearAndRecycle() {
			synchronized (mLock) {
				// A fresh map is swapped in first, so later lookups miss. Then every bitmap in the
				// old map is recycled.
				HashMap<String, Bitmap> freeingThese = mImages;
				mImages = new HashMap<String, Bitmap>();
				Iterator<Bitmap> all = freeingThese.values().iterator();
				while (all.hasNext()) {
					Bitmap removed = all.next();
					removed.recycle();
				}
				try {
					freeingThese.clear();
				} catch (Exception e) {
				}
			}
		}

		public void put(final String key, final Bitmap bitmap) {
			synchronized (mLock) {
				// A null key or bitmap is ignored; an existing key is overwritten.
				if (key != null && bitmap != null) {
					mImages.put(key, bitmap);
				}
			}
		}

		public Bitmap get(final String key) {
			synchronized (mLock) {
				Bitmap bitmap = mImages.get(key);
				// Eviction happens on lookup: a bitmap recycled by other code is removed here and
				// reported as a miss.
				if (bitmap != null && bitmap.isRecycled()) {
					// Drop bitmaps that were recycled elsewhere.
					mImages.remove(key);
					bitmap = null;
				}
				return bitmap;
			}
		}
	}
}
