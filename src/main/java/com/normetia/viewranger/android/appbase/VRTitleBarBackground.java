/*
 * A Drawable that fills a rectangle with a vertical four-stop gradient: a thin black band, the
 * style's top colour, the style's bottom colour, then another thin black band. The colours are
 * fixed when the object is built. The focused variant darkens the bottom colour. Width and height
 * come from the size provider on every draw, so the gradient follows the provider rather than the
 * drawable's bounds.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.normetia.viewranger.android.controls.Draw;

public class VRTitleBarBackground extends Drawable {

	private Paint mPaint = null;
	private Rect mRect = new Rect();
	private int[] mGradColors;
	private float[] mGradPositions;
	private VRTitleBarBackgroundSizeProvider mSizeProvider;

	public interface VRTitleBarBackgroundSizeProvider {
		int getWidth();
		int getHeight();
	}

	public VRTitleBarBackground(Context c, VRTitleBarBackgroundSizeProvider p, boolean asFocused) {
		mGradColors = new int[4];
		// Stops at 0, 0.04, 0.96 and 1 give black bands of 4% at each edge. With h = 50 the fade
		// from black into the top colour spans the first 2 px.
		mGradPositions = new float[4];
		mGradPositions[0] = 0.0f;
		mGradPositions[1] = 0.04f;
		mGradPositions[2] = 0.96f;
		mGradPositions[3] = 1.0f;
		mSizeProvider = p;
		int top = VRStyle.topBarColorTop(c);
		int btm = VRStyle.topBarColorBottom(c);
		// The focused look only changes the bottom colour, darkened by factor 0.6 through Draw.
		if (asFocused) btm = Draw.getDarkerColor(btm, 0.6f);
		mGradColors[0] = 0xff000000;
		mGradColors[1] = top;
		mGradColors[2] = btm;
		mGradColors[3] = 0xff000000;

	}
	public VRTitleBarBackground(Context c, VRTitleBarBackgroundSizeProvider p) {
		this(c,p,false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			if (mPaint == null) {
				mPaint = new Paint();
			}
			
			// Size is read from the provider on each draw instead of from getBounds(), so the
			// provider must return the current size.
			int w = mSizeProvider.getWidth();
			int h = mSizeProvider.getHeight();
			mRect.set(0, 0, w, h);
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The shader is rebuilt on each draw because h can change between calls, and the
			// gradient's end point is tied to it.
			LinearGradient lnrGrad = new LinearGradient(0f, 0f, 0f, h, mGradColors, mGradPositions, Shader.TileMode.MIRROR);
			// reset() clears every earlier setting on the reused Paint, so only the calls after it
			// take effect.
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(lnrGrad);
			// Any exception during drawing is swallowed, so a failing provider simply leaves
			// nothing drawn.
			canvas.drawRect(mRect, mPaint);
			
		} catch (Exception e) {}
	}

	@Override
	public int getOpacity() {
		// 0 is the PixelFormat.UNKNOWN value.
		return 0;
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

}
