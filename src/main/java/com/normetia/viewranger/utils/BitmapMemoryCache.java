/*
 * Keeps a process-wide map from string ids to weakly held bitmaps, so an entry is usable only
 * while other code still holds the bitmap. Every access locks the shared map, and lookups return
 * null whenever the debug setting disables the cache.
 */
package com.normetia.viewranger.utils;

import android.graphics.Bitmap;

import com.normetia.viewranger.settings.DebugSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapMemoryCache {

	private static HashMap<String, WeakReference<Bitmap>> baseObjectCache = new HashMap<String, WeakReference<Bitmap>>();

	public static void add(String id, Bitmap base){
		if (base == null) return;
		if (id == null) return;
		
		synchronized (baseObjectCache) {
			// A second add with the same id replaces the earlier reference.
			baseObjectCache.put(id, new WeakReference<Bitmap>(base));
		}
	}
	
	public static Bitmap get(String id){
		if (DebugSettings.getInstance().isCacheDisabled()){
			return null;
		}
		
		if (id == null) return null;
		
		synchronized (baseObjectCache) {
			
			WeakReference<Bitmap> objectReference = baseObjectCache.get(id);
			if (objectReference == null){
				return null;
			}
			
			Bitmap object = objectReference.get();
			if (object == null){
				// Must have been garbage collected. We can eagerly remove it
				baseObjectCache.remove(id);
				return null;
			}
			return object;
		}
		
	}
	
	
}
