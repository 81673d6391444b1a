/*
 * Process-wide holder for the trip typeface, created lazily with double-checked locking in
 * getInstance. The typeface is fixed to the platform default.
 */
package com.normetia.viewranger.android;

import android.graphics.Typeface;

import com.normetia.viewranger.VRJobsExecutor;

public class VRTypefaceCache
{
	public interface VRTypefaceGetter
	{
		public void typefaceLoaded(Typeface typeface);
	}
	
	public static VRTypefaceCache getInstance()
	{
		if (sInstance != null) return sInstance;
		synchronized(VRTypefaceCache.class){
			if (sInstance == null)
				sInstance = new VRTypefaceCache();
		}
		return sInstance;
	}
	
	private static VRTypefaceCache sInstance = null;
	public VRTypefaceCache()
	{
		mTrip = Typeface.DEFAULT;
		mLoader = new VRJobsExecutor(1);
	}
	
	/**
	 * Hands the typeface to the getter at once, on the calling thread, before this method returns.
	 */
	public void getTripTypeface(final VRTypefaceGetter getter )
	{
		getter.typefaceLoaded(mTrip);
	}
	
	private Typeface mTrip = null;
	private VRJobsExecutor mLoader;
	
	
}
