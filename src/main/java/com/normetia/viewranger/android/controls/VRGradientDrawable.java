/*
 * Drawable that fills the canvas clip bounds with a top-to-bottom gradient from setColors, drawn
 * through Draw.fillRectWith at the stored alpha.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VRGradientDrawable extends Drawable {

	private int[] mColors = null;
	private float[] mPositions = null;
	private int mAlpha = 255;

    int[] zero = new int[]{0};
	
	/**
	 * Null or length-mismatched arrays are ignored and the previous pair is kept, and draw paints
	 * nothing until a pair is set. The arrays are stored without copying, so later changes by the
	 * caller show up in the next draw.
	 */
	public void setColors(int[] colors, float[] positions) {
		if (colors == null || positions == null || colors.length != positions.length)
			return;
		mColors = colors;
		mPositions = positions;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mColors == null || mPositions == null)
			return;
		
		Rect bounds = canvas.getClipBounds();
		Draw.fillRectWith(canvas, bounds, VRCorners.allZero(), mColors, mPositions, Draw.GradientDirection.FromTop, zero, zero, false, false, null, null, mAlpha);
	}

	@Override
	public int getOpacity() {
        //noinspection deprecation
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}
}
