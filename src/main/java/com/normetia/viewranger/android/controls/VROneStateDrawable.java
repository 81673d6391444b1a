/*
 * Paints a background whose size comes from an attached view, or from the canvas when no view is
 * set, adding optional layers in a fixed order. Each draw first fills the rectangle through
 * Draw.fillRectWith with the fill colours and border, then adds the aqua overlay and the bottom
 * line if enabled. If a radial shade or a gradient border is configured, the bounds are inset by
 * half the border width and the corner radii are recomputed. A rounded path is then built that
 * clips the shade and is stroked for the gradient border. Both gradients are cached and rebuilt
 * only when their bounds change or a setter clears them.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
public class VROneStateDrawable extends Drawable {
	
	/**
	 * How draw derives the corner radii from the current bounds on every pass: Nope keeps whatever
	 * was set on the corners object, and the other modes overwrite the named sides with half the
	 * height or half the width.
	 */
	public enum CornersAutoSet { Nope, TopBottom, LeftRight, ToShortestDimension, LeftOnly, RightOnly }

	/**
	 * Radii read by every drawing step; draw overwrites them in any autoset mode, and
	 * useCornersInstanceOf can make two drawables hold this same object.
	 */
	private VRCorners mCorners = new VRCorners();
	private VRBackground.Colors mColors = new VRBackground.Colors();
	private int mBorderWidth = 0;
	/**
	 * A negative value makes the gradient border reuse mBorderWidth as its stroke width.
	 */
	private int mGradientBorderWidth = -1;
	private BitmapDrawable mTileImage = null;
	private View mViewForBounds = null;

	private int mBottomLineWidth = 0;
	private int mBottomLineColor = 0;
	private int mBottomLinePaddingLR = 0;
	
	private int[] mShadeColors = null;
	private float[] mShadePositions = null;
	private int[] mGradientBorderColors = null;
	private float[] mGradientBorderPositions = null;
	private Draw.GradientDirection mGradientBorderDirection = Draw.GradientDirection.FromTop;
	
	private CornersAutoSet mCornersAutoset = CornersAutoSet.Nope;
	private boolean mAqua = false;
	
	private Rect mBounds = new Rect();
	private RectF mBoundsF = null;
	private Paint mPaint = null; //workhorse paint to be used to draw the bottom line
	private float[] mCornersArr = null; //workhorse array
	private Path drawPath = null; //for rounding corners
	private Paint mShadePaint = null; 
	/**
	 * Cached shade shader and the bounds it was built for; setShadeColors clears the shader so the
	 * next draw rebuilds it.
	 */
	private RadialGradient mLastRadialGradient = null; 
	private Rect mLastRadialBounds = null;
	/**
	 * Cached border shader and the float bounds it was built for; setGradientBorder clears it.
	 */
	private LinearGradient mBorderGradient = null;
	private RectF mLastGradientBorderRect = null; //to detect change of dimensions
	private Paint mGradientBorderPaint = null; 
	
	public VROneStateDrawable() {}
	public VROneStateDrawable(View viewForSizing) {
		setView(viewForSizing);
	}
	
	public VRCorners getCorners() { return this.mCorners; }
	/**
	 * Shares the other drawable's corners object itself, so autoset radii written by either one's
	 * draw are seen by both.
	 */
	public void useCornersInstanceOf(VROneStateDrawable other) { this.mCorners = other.mCorners; }
	public void setCornersAutoset(CornersAutoSet autoset) { this.mCornersAutoset = autoset; }
	public void setAquaEffect(boolean aqua) { this.mAqua = aqua; }
	public void setShadeColors(int from, int to) { setShadeColors(new int[] { from, to }, new float[] { 0, 1f }); }
	/** Radial shade from the centre outwards; one position per colour. */
	public void setShadeColors(int[] colors, float[] positions) {
		this.mShadeColors = colors;
		this.mShadePositions = positions;
		// Clearing the cached shader makes the next draw rebuild it with the new colours even when
		// the bounds have not changed.
		this.mLastRadialGradient = null;
	}
	/** Border drawn with a linear gradient; one position per colour. */
	public void setGradientBorder(int[] colors, float[] positions) {
		this.mGradientBorderColors = colors;
		this.mGradientBorderPositions = positions;
		this.mBorderGradient = null;
	}
	public VRBackground.Colors getColors() { return this.mColors; }
	public void setBorderWidth(int width) { this.mBorderWidth = width; }
	public void setBorderDrawBefore(boolean before) { }
	/**
	 * With a view set, draw takes its size from that view's width and height instead of the
	 * canvas.
	 */
	public void setView(View viewForSizing) { 
		this.mViewForBounds = viewForSizing; 
		if (this.mViewForBounds != null) MiscUtils.prepareViewForDrawing(mViewForBounds);
	}
	public void setBottomLineWidth(int width) { mBottomLineWidth = width; }
	public void setBottomLineColor(int color) { mBottomLineColor = color; }
	public void setBottomLinePaddingLR(int px) { mBottomLinePaddingLR = px; };
	
	@Override public void draw (Canvas canvas) {
		if (mViewForBounds != null) {
			// Bounds always start at the origin; e.g. for a 200×60 view, LeftRight and
			// ToShortestDimension give every corner 30, TopBottom gives 100, and LeftOnly gives 30
			// on the left and 0 on the right.
			mBounds.set(0, 0, mViewForBounds.getWidth(), mViewForBounds.getHeight());
		}
		else mBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());

		//configure corners
		if (mCornersAutoset == CornersAutoSet.LeftRight) mCorners.setAll(mBounds.height() / 2);
		else if (mCornersAutoset == CornersAutoSet.ToShortestDimension && mBounds.height() <= mBounds.width()) mCorners.setAll(mBounds.height() / 2);
		else if (mCornersAutoset == CornersAutoSet.TopBottom || (mCornersAutoset == CornersAutoSet.ToShortestDimension && mBounds.width() < mBounds.height())) mCorners.setAll(mBounds.width() / 2);
		else if (mCornersAutoset == CornersAutoSet.LeftOnly) {
			mCorners.setL(mBounds.height() / 2);
			mCorners.setR(0);
		}
		else if (mCornersAutoset == CornersAutoSet.RightOnly) {
			mCorners.setL(0);
			mCorners.setR(mBounds.height() / 2);
		}
		
		//bg
		Draw.fillRectWith(canvas, mBounds, mCorners, mColors.topColor, mColors.btmColor, Draw.GradientDirection.FromTop, mColors.borderColor, mBorderWidth, false, false, null, mTileImage);
		//aqua top half white transparent
		if (mAqua) Draw.drawAquaInRect(canvas, new RectF(mBounds), mCorners, 0);
		
		//bottom line
		if (mBottomLineWidth > 0) {
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
			}
			// Stroke settings are reapplied on each draw because the width and colour setters can
			// change them between draws.
			mPaint.setStrokeWidth(mBottomLineWidth);
			mPaint.setColor(mBottomLineColor);
			mPaint.setStyle(Paint.Style.STROKE);
			// The line sits one pixel above the bottom edge and is shortened at each end by the
			// bottom corner radius plus the padding; width 300, btmL and btmR of 10 and padding 5
			// give a line from x=15 to x=285.
			canvas.drawLine(mBounds.left + getCorners().btmL + mBottomLinePaddingLR, mBounds.bottom - 1, mBounds.right + (-getCorners().btmR) - mBottomLinePaddingLR, mBounds.bottom - 1, mPaint);
		}
		
		//nothing more to draw without shade or gradient border
		if ((mShadeColors == null || mShadePositions == null) && (mGradientBorderColors == null || mGradientBorderColors.length <= 0)) return;
		
		//shrink the bounds to work with the shade and border gradient
		int insetForGradientBorder = (int)(0.5f * mBorderWidth);
		// mBounds is shrunk in place and reset at the top of the next draw; a 5px border gives an
		// int inset of 2 per side, so 100×40 becomes 96×36. The corners are then recomputed for
		// the smaller rectangle, except in ToShortestDimension mode, which keeps the outer radii.
		mBounds.inset(insetForGradientBorder, insetForGradientBorder);
		
		//set corners again
		if (mCornersAutoset == CornersAutoSet.LeftRight) mCorners.setAll(mBounds.height() / 2);
		else if (mCornersAutoset == CornersAutoSet.TopBottom) mCorners.setAll(mBounds.width() / 2);
		else if (mCornersAutoset == CornersAutoSet.LeftOnly) {
			mCorners.setL(mBounds.height() / 2);
			mCorners.setR(0);
		}
		else if (mCornersAutoset == CornersAutoSet.RightOnly) {
			mCorners.setL(0);
			mCorners.setR(mBounds.height() / 2);
		}
				
		//configure corner array
		if (mCornersArr == null) mCornersArr = new float[]{ 0,0, 0,0, 0,0, 0,0 };
		if (mBoundsF == null) mBoundsF = new RectF();
		mBoundsF.set(mBounds);
		// Path.addRoundRect takes x/y radius pairs starting at the top-left corner and going
		// clockwise, so each corner's single radius is written twice.
		mCornersArr[0] = mCornersArr[1] = mCorners.topL;
		mCornersArr[2] = mCornersArr[3] = mCorners.topR;
		mCornersArr[4] = mCornersArr[5] = mCorners.btmR;
		mCornersArr[6] = mCornersArr[7] = mCorners.btmL;
		
		//make path with rounded corners
		if (drawPath == null) drawPath = new Path();
		// Reset before adding, so the rounded rectangle from the previous draw does not stay in
		// the path.
		drawPath.reset();
		drawPath.addRoundRect(mBoundsF, mCornersArr, Path.Direction.CCW);
		
		if (mShadeColors != null && mShadePositions != null) {

			//configure shading
			if (mLastRadialBounds == null) mLastRadialBounds = new Rect();
			
			//add clip - that's requested by Shade too
			canvas.save();
			// On hardware-accelerated canvases from API 11 the path clip is skipped, so there the
			// shade fills the whole inset rectangle, corners included.
			boolean canUseClipRoundRect = true;
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				if (canvas.isHardwareAccelerated()) canUseClipRoundRect = false;
			}
			if (canUseClipRoundRect) canvas.clipPath(drawPath);
			
			//shade
			if (mLastRadialGradient == null || !Draw.rectsAreTheSame(mLastRadialBounds, mBounds)) {
				int radius = (int)(MiscUtils.getHypotenuse(mBounds.width(), mBounds.height()) / 2.0);
				mLastRadialGradient = new RadialGradient(mBounds.exactCenterX(), mBounds.exactCenterY(), radius, 
						mShadeColors, 
						mShadePositions, 
						Shader.TileMode.CLAMP);
			}
			// Recorded after the check, so the next draw compares against the bounds this shader
			// was built for.
			mLastRadialBounds.set(mBounds);
			
			//configure paint
			if (mShadePaint == null) {
				mShadePaint = new Paint();
				mShadePaint.setAntiAlias(true);
				mShadePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			
			//draw shade
			mShadePaint.setShader(mLastRadialGradient);
			canvas.drawRect(mBounds, mShadePaint);
		 
		    // Restoring drops the clip, so the gradient border that follows is stroked without it.
		    canvas.restore();
		} // shade
		
		if (mGradientBorderColors != null && mGradientBorderPositions != null && mGradientBorderColors.length > 0) {
			
			//prepare paint
			if (mGradientBorderPaint == null) {
				mGradientBorderPaint = new Paint();
				mGradientBorderPaint.setStyle(Paint.Style.STROKE);
				mGradientBorderPaint.setAntiAlias(true);
			}
			
			if (mGradientBorderWidth < 0) mGradientBorderPaint.setStrokeWidth(mBorderWidth);
			else mGradientBorderPaint.setStrokeWidth(mGradientBorderWidth);
			
			//load or reload gradient
			if (mLastGradientBorderRect == null) mLastGradientBorderRect = new RectF();
			// Rebuilt when setGradientBorder has cleared it or when the float bounds differ from
			// those of the last build.
			if (mBorderGradient == null || !Draw.rectsAreTheSame(mLastGradientBorderRect, mBoundsF)) {
				mBorderGradient = Draw.getLinearGradient(mGradientBorderDirection, mBoundsF, mGradientBorderColors, mGradientBorderPositions);
			}
			mLastGradientBorderRect.set(mBoundsF);
			
			mGradientBorderPaint.setShader(mBorderGradient);
			
			// Stroking the same rounded path lays the border along the outline, with the stroke
			// centred on the path.
			canvas.drawPath(drawPath, mGradientBorderPaint);

		} // gradient border
		
	} //draw

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int arg0) {
	}
	@Override
	public void setColorFilter(ColorFilter colorfilter) {
	}
	
	
}
