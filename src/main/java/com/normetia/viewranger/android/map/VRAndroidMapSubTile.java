/*
 * Android map subtile that attaches a Bitmap holding the tile image to the rectangle, zoom hash,
 * version and map type passed to VRMapSubTile, and frees that bitmap when asked.
 */
package com.normetia.viewranger.android.map;

import android.graphics.Bitmap;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.VRMapSubTile;

public class VRAndroidMapSubTile extends VRMapSubTile 
{
	protected Bitmap my_bitmap;
	
	public VRAndroidMapSubTile(Bitmap i_bitmap, int i_zoom_level_hash, byte i_map_type)
	{
		this(i_bitmap, new VRRectangle(), i_zoom_level_hash, 0, i_map_type);
	}
	
	public VRAndroidMapSubTile(Bitmap i_bitmap, VRRectangle i_rectangle_in_wm_unpacked, int i_zoom_level_hash, int i_version, byte i_map_type)
	{
		super(i_rectangle_in_wm_unpacked, i_zoom_level_hash, i_version, i_map_type);
		my_bitmap = i_bitmap;
	}
	
	@Override
	public void releaseImageResources()
	{
		// Recycling frees the bitmap's pixel memory, and clearing the field afterwards lets
		// isBitmapNull report that the image has been released, even when it was null from the
		// start.
		if(my_bitmap != null)
		{
			my_bitmap.recycle();
		}
		my_bitmap = null;
	}

	public boolean isBitmapNull() {
		return my_bitmap == null;
	}
}
