/*
 * Paints the title bar's background as the lower edge of a very large circle whose centre sits
 * 1000 pixels above the view, so that edge reads as a shallow arc across the bottom. BackgroundLR
 * draws two concentric circles: first one filled with a vertical gradient, then a solid green one
 * 2 dp smaller on top, leaving only a thin gradient rim along the arc.
 */
package com.normetia.viewranger.wearable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.normetia.viewranger.wearable.controls.Draw;

public class VRTitleView extends RelativeLayout {

	public VRTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VRTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VRTitleView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setBackgroundDrawable(new BackgroundLR());
	}
	
    private class BackgroundLR extends Drawable {
    	private Rect mBounds = new Rect();
    	private Paint mPaint = null;
    	private Path mDrawPath = null;
    	private RectF mDrawRectL = null;
    	private Rect mRect = null;
    	private int[] mGradColors =  {0, 0, 0};
    	private float[] mGradPositions =  {0, 0.06f, 1};
    	public BackgroundLR() {
    		super();
    	}
		@Override
		public void draw(Canvas canvas) {
	    	try {
	    	// The paint and rect are created on the first draw and reused afterwards.
	    	if (null == mPaint) {
	    		mPaint = new Paint();
	    	}
	    	if (null == mRect) {
	    		mRect = new Rect();
	    	}
        	mPaint.setAntiAlias(true);
        	
        	final int border = dp(2);
        	final int offTop = 1000;//distance of the circle centre above the view
        	
        	mPaint.setAntiAlias(true);
        	int lineColor = Color.argb(100, 0, 0, 0);
        	int bgColor = Color.argb(0, 0, 0, 0);
    		mRect.set(0, 0, VRTitleView.this.getWidth(), VRTitleView.this.getHeight());
    		mGradColors[0] = 0xFF000000;
    		mGradColors[1] = bgColor;
    		mGradColors[2] = lineColor;
    		// The gradient runs down the view's height: opaque black at the top, transparent at
    		// 6%, translucent black at the bottom, and it is mirrored beyond that span.
    		LinearGradient lnrGrad = new LinearGradient(0, 0, 0, VRTitleView.this.getHeight(), mGradColors, mGradPositions, Shader.TileMode.MIRROR);
    		mPaint.setStyle(Paint.Style.FILL);
    		mPaint.setShader(lnrGrad);
    		// A radius of height plus the offset makes the circle reach exactly the view's bottom
    		// edge.
    		canvas.drawCircle(VRTitleView.this.getWidth()/2, -offTop, VRTitleView.this.getHeight() + offTop, mPaint);

        	mPaint.setStyle(Paint.Style.FILL);
        	mPaint.setColor(0xFF62A316);
    		mPaint.setShader(null);
    		// Shrinking the radius by the border exposes the gradient circle as a 2 dp rim.
    		canvas.drawCircle(VRTitleView.this.getWidth()/2, -offTop, VRTitleView.this.getHeight() + offTop - border, mPaint);
	    	} catch (Exception e) {
	    	}
		}
		@Override
		public void setAlpha(int alpha) {
		}
		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		@Override
		public int getOpacity() {
			// 0 is PixelFormat.UNKNOWN.
			return 0;
		}
		
		protected int dp(int dp) {
			return Draw.dpToPixel(getResources(), dp);
		}
    }
}
