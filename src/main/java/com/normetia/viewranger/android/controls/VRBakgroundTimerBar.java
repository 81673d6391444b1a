/*
 * A Drawable that paints a horizontal bar filling a fraction of its parent view's width, used as a
 * timer indicator. Callers set the fraction, border width and optional tile image, and change
 * colours through the object returned by getColors(). draw() reads all of these each time it runs
 * and sizes the bar from the parent's current height and width.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 
 * reusable control
 */

public class VRBakgroundTimerBar extends Drawable
{
	private BitmapDrawable tileImage = null;
	private View parentView;
	private float percent = 1;
	private Rect r = new Rect();
	
	private VRCorners corners = new VRCorners();
	private  VRBackground.Colors colors = new VRBackground.Colors();
	
	private int borderWidth = 0;
	
	public VRBakgroundTimerBar(View parentView)
	{
		this.parentView = parentView;
	}

	public void setPercent(float value01)
	{
		percent = value01;
	}
	
	public float getPercent()
	{
		return percent;
	}
	public VRBackground.Colors getColors() {
		return colors;
	}
	
	public void setBorderWidth(int width)
	{
		borderWidth = width;
	}
	
	public void setTileImage(BitmapDrawable tileImage)
	{
		this.tileImage = tileImage;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		try {
			r.left = 0;
			r.top = 0;
			r.bottom = parentView.getHeight();
			// The bar width is the parent width times percent, truncated toward zero: a 300 px
			// parent at 0.5 gives right = 150.
			r.right = (int)(parentView.getWidth() * percent);
			 
			// A partial bar gets right-hand corners of half the height, which rounds its leading
			// end; a full or empty bar keeps square corners.
			if(percent != 1 && percent != 0) {
				corners.topR = corners.btmR = parentView.getHeight()/2;
			} else {
				corners.btmR = corners.topR = 0;
			}
			 
			Draw.fillRectWith(canvas, 
					r, corners, 
					colors.topColor, colors.btmColor, Draw.GradientDirection.FromTop, 
					colors.borderColor, borderWidth, false, false, null, tileImage);
		} catch (Exception e) {
			
		}
		

	}

	@Override
	public void setAlpha(int alpha) {
		//Empty
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		//Empty
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	
}
