/*
 * Tracks one online tile: its grid position, zoom layer, load factor, cache path, URL template and
 * bitmap, plus an integer status code listed above my_flags that decides the next step. init sets
 * these fields and must run first. checkFileExists probes the main cache and then the alternative
 * folders, setting the code to 1, 3 or 9. The getNeeds methods let a caller choose a cache load, a
 * download or a copy. setBitmap marks the tile loaded, and releaseImageResources frees it and
 * marks it unloaded.
 */
package com.normetia.viewranger.map;

import android.graphics.Bitmap;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;

public class VROnlineMapTile {
    /* flags values
     * 0 - not loaded yet, needs to be asked for
     * 1 - file exists in cache, is being loaded from cache
     * 2 - file exists in cache, but isn't needed anymore, flagged for deletion
     * 3 - file doesn't exist in cache, needs to be downloaded from net
     * 4 - downloading file
     * 5 - (same as 2 but waiting to get deleted after move)
     * 6 - file loaded - but is in fact at less zoom than that requested
     * 7 - file loaded, is at right zoom
     * 8 - no longer loaded, flagged for deletion, or about to be loaded (I know that's confusing)
     * 9 - needed layer, but found in alt. cache - just needs to be copied, not downloaded
    */
    private int my_flags;
    private int my_priority; 
    private int my_x, my_y, my_zoom_layer; 
    private int my_layer_display_source;
	private int my_load_factor;
    private VRRectangle my_bounds; 
    private boolean my_needed;
    private String my_filename;
    private String my_base_url;
    
    private Bitmap mBitmap;

	private boolean mRetryFlag = false;
    
    
    public void setStatusFlags(int flags) { my_flags = flags; }
    
    public VRRectangle getBounds() { return my_bounds; }
    
    public void setPriority(int priority) { my_priority = priority; }
    
    public int getPriority() { return my_priority; }
    
    public void setBitmap(Bitmap bmp) { my_flags=7; mBitmap = bmp; }

	public Bitmap getBitmap() { return mBitmap; }
	
	public boolean getNeedsHttpLoad() {
		return ((my_flags==3)||(my_flags==4));
	}
	
	public boolean getNeedsBitmapLoad() {
		return ((my_flags==1)||(my_flags==6)||(my_flags==8));
	}

	public boolean getNeedsMoveFromAlternativeCache() {
		return (my_flags==9);
	}
	
	public boolean isOnRetry() {
		return mRetryFlag;
	}
	
	public void setOnRetry(boolean retry) {
		mRetryFlag = retry;
	}
	
	public String getFileName() { return my_filename; }
    
	public int getI() { return my_x; }
	public int getJ() { return my_y; }
	public int getZoomLayer() { return my_zoom_layer; }
	public int getLoadFactor() { return my_load_factor; }

	public boolean isNeeded() { return my_needed; }
	public void setNeeded(boolean needed) { my_needed = needed; }
    
	public String getDownloadURL() { 
		return getDownloadURL(my_base_url, my_x, my_y, my_zoom_layer, my_bounds); 
	}

	public static String getDownloadURL(final String base_url, int x, int y, int zoom_layer, final VRRectangle bounds)
	{
		StringBuffer result = new StringBuffer();
		if (base_url == null)
			return null;
		String url = base_url;
		double map_center_long = 0.0;
		double map_center_lat = 0.0;
	    boolean values_set = false;
		while (url.length() != 0)
		{
			int var_start_index = url.indexOf("%VR");
			if (var_start_index < 0)
			{
				result.append(url);
				break;
			}
			if (var_start_index != 0)
				result.append(url.substring(0, var_start_index));
			url = url.substring(var_start_index + 3, url.length());
			if (url.length() == 0)
				break;
			if (url.charAt(0) == 'I')
				result.append(x);
			else if (url.charAt(0) == 'J')
				result.append(y);
			else if (url.charAt(0) == 'Z')
				result.append(zoom_layer);
			else if (url.charAt(0) == 'L' || url.charAt(0) == 'M')
			{
				// The centre is converted only once, and only if L or M appears, from the bounds'
				// centre in the current base coordinate system.
				if (!values_set)
				{
					values_set = true;
					VRIntegerPoint centre_point = bounds.getCenterPoint();
					VRDoublePoint map_centre_long_lat = VRCoordConvertor.getConvertor().convertENtoLatLong(centre_point.x, centre_point.y, 
							VRCoordConvertor.getCurrentBaseCoordSystem());					
					map_center_long = map_centre_long_lat.x;
					map_center_lat = map_centre_long_lat.y;
				}
				if (url.charAt(0) == 'L')
					result.append(map_center_long);
				else
					result.append(map_center_lat);
			}
			url = url.substring(1, url.length());
		}
		return result.toString();
	}
    
	/**
	 * Resets the status to 0 and clears the retry flag, so a reused object starts over. The path
	 * is in the main cache.
	 */
	public void init(int i, int j, int layer, int load_factor, VRRectangle bounds, final VROnlineMapLayer new_layer)
	{
		my_x = i;
		my_y = j;
		my_zoom_layer = layer;
		my_load_factor = load_factor;
		my_bounds = bounds;
		my_flags = 0;
		mRetryFlag = false;
		my_base_url = new_layer.getBaseUrl();
		my_layer_display_source = new_layer.getDisplaySource();
		my_filename = createFileName(new_layer.getDisplaySource(), my_zoom_layer, my_x, my_y);
	}
    
	/**
	 * The path is cache_dir/source/level/i/j, with the main cache directory used when alt_cache is
	 * null; for example "/c/2/14/100/200".
	 */
	public static String createFileName(final String alt_cache, int display_source, int level, int i, int j)
	{
		String cache_dir = alt_cache == null ? VROnlineMapLayer.getCacheDir().getAbsolutePath() : alt_cache;
		return new StringBuffer().append(cache_dir).append("/").append(display_source).append("/").append(level).append("/").append(i)
				.append("/").append(j).toString();
	}
	
	public static String createFileName(int display_source, int level, int i, int j)
	{		
		return createFileName((String)null, display_source, level, i, j);
	}
	
	
	public boolean matches(int i, int j, int layer, int load_factor, boolean for_drawing)
    {
    	// Position and layer must always match. For drawing, the tile must be in state 7 with a
    	// load factor no larger than the one requested; otherwise the load factors must match
    	// exactly.
    	return ((my_x == i) && (my_y == j) && (my_zoom_layer == layer) && ((for_drawing && my_flags == 7 && my_load_factor <= load_factor) || (!(for_drawing) && my_load_factor == load_factor)));
    }
    
    public boolean checkFileExists(int display_source, final String alt_cache)
    {
    	// States 1, 6 and 7 answer without touching the disk. States 2, 3, 4 and 9 answer false,
    	// and every other state checks the disk.
    	if (my_flags == 1 || my_flags == 7) // from cache
	    	return true;
    	if (my_flags == 6)
    	{
    		return true;
    	}
    	
    	if (my_flags == 2 || my_flags == 3 || my_flags == 4 || my_flags == 9)// ignore / srv / working / alt. cache
    	{
    		return false;
    	}

    	// A file found in the main cache gives state 1; one found in an alternative folder gives
    	// state 9 and true; otherwise state 3 marks it for download.
    	File file = new File(my_filename);
	    if (file.exists())
	    {
	      	my_flags = 1;
	    	return true;
	    }
    	else if (checkFileExistsInAlternativeCache() == null)// i.e. don't so we need to download
    	{
    		my_flags = 3;
    		return false;
    	}
    	else
    	{
    		my_flags = 9;
    		return true;
    	}
    	
    }
    
    /**
     * Returns the first alternative folder's path whose file exists and is writable, or null when
     * there is none.
     */
    public String checkFileExistsInAlternativeCache()
    {
    	// get alt folders
    	String [] alt_folders = VRAppFolderManager.getAlternativeOnlineMapCacheFolders();
    	if (alt_folders != null)
	    {
	    	for (int i = 0; i < alt_folders.length; i++)
	    	{
	    		final String alt_dir = alt_folders[i];
	    		String found_filename = createFileName(alt_dir, my_layer_display_source, my_zoom_layer, my_x, my_y);
			    if (found_filename != null)
			    {
			      	File file = new File(found_filename);
			      	if (file.exists() && file.canWrite())
				      	return found_filename;
			    }
	    	}
	    }
    	return null;
    }
    
    /**
     * Decided from the state alone, with no disk check, and true for state 9 as well.
     */
    public boolean getFileExists()
    {
    	return (my_flags == 1 || my_flags == 7 || my_flags == 6 || my_flags == 9);
    }
    
    
    /**
     * Recycles the bitmap only if it has not been recycled, then sets state 8.
     */
    public void releaseImageResources()
    {
    	if (mBitmap != null && !mBitmap.isRecycled())
    		mBitmap.recycle();
    	mBitmap = null;
    	my_flags = 8;
    }
}
