package com.normetia.viewranger.map;

import android.graphics.Bitmap;

import com.normetia.viewranger.VRRectangle;

/**
 * @class VRMapSubTile
 * Helper class to allow map tiles to be partitioned in to sections each with their own bitmap
 */
public class VRMapSubTile 
{
    protected Bitmap my_bitmap;
    protected VRRectangle my_rect;
    protected byte my_visible_flags;
    protected int my_zoom_level;
    
    /**
	* @param aBitmap Bitmap to be used for tile
	* @param aRect is rect to contain in pixel coordinates
	* @param aZoom is  zoom level that bitmap was created at
    * @param  aBw
	*/
    public VRMapSubTile(Bitmap aBitmap, VRRectangle aRect, int aZoom, int aBw, byte aVisibleFlags)
    {
    	this(aRect, aZoom, aBw, aVisibleFlags);
        my_bitmap = aBitmap;
    }
    
    /**
     * No bitmap is set here, so releaseImageResources has nothing to recycle.
     */
    public VRMapSubTile(VRRectangle aRect, int aZoom, int aBw, byte aDrawFlags)
    {
        my_rect = aRect;
        my_visible_flags = aDrawFlags;
        my_zoom_level = aZoom;
    }
    
    public VRMapSubTile(Bitmap aBitmap, int aZoom, byte aVisibleFlags)
    {
        // A tile made this way starts with an empty rectangle of its own.
        this(aBitmap, new VRRectangle(), aZoom, 0, aVisibleFlags);    
    }
    	
	/**
	 * setClip
	 * @param aRect
	*/
    public void setClip(VRRectangle aRect)
    {
        // Copies into the existing rectangle. That rectangle may be the one passed to the
        // constructor, so the caller's object changes too.
        my_rect.setRect(aRect);
    }

	/**
	 * getClip
     * @return VRRectangle
	*/
    public VRRectangle getClip()
    {
        // Returns the tile's own rectangle, not a copy.
        return my_rect;
    }
    
    /**
	 * getZoom
     * @return int Tile zoom
	*/
    public int getZoom() 
    {
        return my_zoom_level;
    }

	/**
	 * getDrawFlags
     * Return the flags for this tile
     * @return byte
	*/
    public byte getDrawFlags() 
    {
        return my_visible_flags; 
    }
        
    
    public void releaseImageResources() 
    {
        // The reference is cleared afterwards, so a second call does nothing.
        if(my_bitmap != null)
        {
            my_bitmap.recycle();
        }
        my_bitmap = null;    
    }

	// Scaling is not used by sub tiles
	public void setScale(int actualZoom) 
	{
	}
}
