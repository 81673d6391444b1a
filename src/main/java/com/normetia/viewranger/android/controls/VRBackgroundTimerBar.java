/*
 * Draws a bar whose width is a fraction of the parent's width, filled through Draw.fillRectWith
 * with a top-down gradient, border and optional tile. Only the right corners change, according to
 * whether the bar is partly filled.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class VRBackgroundTimerBar extends Drawable {
	private BitmapDrawable tileImage=null;
	private float percent=1;
	private Rect r=new Rect();
	private VRCorners corners=new VRCorners();
	private VRBackground.Colors colors=new VRBackground.Colors();
	private int borderWidth=0;
	
	private View parentView;
	
	public VRBackgroundTimerBar(View parentView) {
		this.parentView = parentView;
	}
	
	/**
	 * Scales the width directly without clamping, e.g. 0.25 on a 200px parent gives 50px.
	 */
	public void setPercent(float value01) {
		percent=value01;
	}
	public float getPercent() {
		return percent;
	}
	
	public VRBackground.Colors getColors() {
		return colors;
	}
	public void setBorderWidth(int w) {
		borderWidth=w;
	}
	
	public void setTileImage(BitmapDrawable image) {
		tileImage=image;
	}
	
	@Override
	public void setAlpha(int a) {
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			r.left=0;
			r.top=0;
			r.bottom=parentView.getHeight();
			r.right=(int)(parentView.getWidth()*percent);
			
			// A partly filled bar gets right corners of half its height so its leading end is
			// rounded; empty or full bars keep square right corners.
			if(percent!=1 && percent!=0){ 
				corners.topR=corners.btmR=(parentView.getHeight()/2); 
			}
			else { 
				corners.btmR=0; corners.topR=0; 
			} 
			Draw.fillRectWith(canvas, r, corners, 
					colors.topColor, colors.btmColor, Draw.GradientDirection.FromTop, 
					colors.borderColor, borderWidth, 
					false, false, null, tileImage); 
		} catch (Exception e) {
		}
	}

}
