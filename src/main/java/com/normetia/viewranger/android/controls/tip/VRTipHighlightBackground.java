/*
 * Draws a dim overlay across its parent view, leaving an elliptical hole around a target given in
 * screen coordinates, then strokes the ellipse with a highlight arc that grows frame by frame
 * until it closes. While progress is below 1, each draw posts an invalidate on the parent, which
 * keeps the animation running. The listener gets the ellipse bounds after the first draw. After
 * release drops the parent, target and listener, draw returns at once.
 */
package com.normetia.viewranger.android.controls.tip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.normetia.viewranger.android.controls.Draw;

public class VRTipHighlightBackground extends Drawable
{
	public interface TipHighlightListener
	{
		void onFirstDraw(Rect hlArea);
	}
	
	private Rect mViewOnScreen;
	private View mParentView;
	private boolean mNotifiedOnFirstDraw = false;
	private TipHighlightListener mListener;
	private int mHighlightColor = Color.WHITE;

	public VRTipHighlightBackground(View parent, Rect rectOnScreen, TipHighlightListener listener, int highlightColor)
	{
		mViewOnScreen = rectOnScreen;
		mParentView = parent;
		mListener = listener;
		mHighlightColor = highlightColor;
		if (mParentView != null && Build.VERSION.SDK_INT >= 11)
		{
			mParentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // software layer so that clipPath can be used in draw
		}
	}
	
	public void release()
	{
		mViewOnScreen = null;
		mParentView = null;
		mListener = null;
	}

	private float animationProgress = 0f;
	private final int backColor = 0xb0000000;
	private RectF mDrawRect = null;
	private Path mDrawPath = null;
	private Paint mDrawPaint = null;
	
	@Override
	public void draw(Canvas canvas)
	{
		if (mParentView == null)
			return;
		final int[] loc = new int[2];
		mParentView.getLocationOnScreen(loc);
		// Elongated targets get the larger factor on their short side: 300x80 is more than three
		// times wider than tall, so 1.4 and 1.5 give a 420x120 ellipse.
		final float wFactor;
		final float hFactor;
		{
			if (mViewOnScreen.width() > (mViewOnScreen.height() * 3))
			{
				wFactor = 1.4f;
				hFactor = 1.5f;
			}
			else
				if (mViewOnScreen.height() > (mViewOnScreen.width() * 3))
				{
					wFactor = 1.6f;
					hFactor = 1.2f;
				}
				else
				{
					wFactor = 1.4f;
					hFactor = 1.2f;
				}
		}
		final int newW = (int)(mViewOnScreen.width() * wFactor);
		final int newH = (int)(mViewOnScreen.height() * hFactor);
		
		if (mDrawRect == null)
			mDrawRect = new RectF();
		// Screen coordinates become canvas coordinates by subtracting the parent's screen
		// position; in the 300x80 example the box then starts 60 px left of and 20 px above the
		// target.
		mDrawRect.left = (mViewOnScreen.left - loc[0]) - (newW - mViewOnScreen.width()) / 2;
		mDrawRect.top = (mViewOnScreen.top - loc[1]) - (newH - mViewOnScreen.height()) / 2;
		mDrawRect.right = mDrawRect.left + newW;
		mDrawRect.bottom = mDrawRect.top + newH;
		canvas.save();
		if (mDrawPath == null)
			mDrawPath = new Path();
		mDrawPath.rewind();
		mDrawPath.addArc(mDrawRect, 0, 360);

		try
		{
			boolean canClipPath = Build.VERSION.SDK_INT < 11 || !canvas.isHardwareAccelerated(); // hardware acc doesn't work with clip path
			if (canClipPath)
			{
				// DIFFERENCE keeps the ellipse out of the fill; without the clip, the dim color
				// also covers the hole.
				canvas.clipPath(mDrawPath, Region.Op.DIFFERENCE);
			}
		}
		catch (UnsupportedOperationException e)
		{
		}
		if (mDrawPaint == null)
			mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDrawPaint.setStyle(Paint.Style.FILL);
		mDrawPaint.setColor(backColor);
		canvas.drawPaint(mDrawPaint);
		// Restored before stroking so that the outline is not clipped.
		canvas.restore();
		canvas.save();
		mDrawPaint.setStyle(Paint.Style.STROKE);
		mDrawPaint.setStrokeWidth(Draw.dp(3));
		if (animationProgress >= 1f)
		{
			mDrawPath.rewind();
			mDrawPath.addArc(mDrawRect, 0, 360);
			mDrawPaint.setColor(mHighlightColor);
			canvas.drawPath(mDrawPath, mDrawPaint);
		}
		else
		{
			mDrawPath.rewind();
			mDrawPath.addArc(mDrawRect, 0, 360);
			mDrawPaint.setColor(0xff606060);
			canvas.drawPath(mDrawPath, mDrawPaint);
			// Progress rises by 0.03 per frame up to 0.12, then by 0.08 per frame, drawn over the
			// grey full ring.
			if (animationProgress < 0.1)
				animationProgress += 0.03f;
			else
				animationProgress += 0.08f;
			mDrawPath.rewind();
			mDrawPath.addArc(mDrawRect, 0, 360 * animationProgress);
			mDrawPaint.setColor(mHighlightColor);
			canvas.drawPath(mDrawPath, mDrawPaint);
			if (animationProgress < 1f)
				mParentView.postInvalidate();
		}
		
		// The bounds are in the parent's coordinates, truncated to whole pixels.
		if (!mNotifiedOnFirstDraw && mListener != null)
		{
			mNotifiedOnFirstDraw = true;
			mListener.onFirstDraw(rectFtoRect(mDrawRect));
		}
		canvas.restore();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int arg0)
	{
	}

	@Override
	public void setColorFilter(ColorFilter arg0)
	{
	}
	
	private static Rect rectFtoRect(RectF r)
	{
		return new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	}
}
