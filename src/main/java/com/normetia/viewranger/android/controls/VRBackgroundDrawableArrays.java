/*
 * Paints a view's background from multi-stop color arrays and tracks the pressed state from touch
 * events. The constructor makes this object the view's touch listener. onTouch flips a pressed
 * flag and invalidates the view. draw chooses the normal or focused set and passes the colors,
 * stop positions and border colors and widths to Draw.fillRectWith. It then paints the shine, the
 * overlay image and the top and bottom lines. Each state set is used whole, not merged field by
 * field, and draw and both listeners swallow any exception.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;

import com.normetia.viewranger.utils.MiscUtils;

/**
 * Background drawable with standard 'skinning' parameters using color arrays, can be used as background of view.
 * Allows to have normal and focused colors
 */

public class VRBackgroundDrawableArrays extends Drawable implements OnTouchListener, OnFocusChangeListener {

	/**
	 * Notified after invalidation on each real change of the pressed flag.
	 */
	public interface PressedChangedListener {
		public void onPressedChangec(boolean pressed);
	}

	/**
	 * One state's gradient, held as arrays that are passed straight to Draw.fillRectWith. The
	 * setters store the given arrays rather than copies, so later changes to them show on the next
	 * draw.
	 */
	public static class Colors {
		private int[] colors; //index 0 - top, index last - bottom
		private float[] colorsPositions;
		private int[] borderColors; //index 0 - top border, index last - bottom border
		private int[] borderWidths;
		
		/**
		 * Holds when colors has exactly one more entry than positions (for example, three colors
		 * with two positions) and each border color has a width. All four arrays must be set
		 * before calling this.
		 */
		public boolean isValid(){ //one more color than positions, one width per border color
			return colors.length == colorsPositions.length +1 && 
					borderColors.length == borderWidths.length;
		}
		public void setColors(int[] colors){ this.colors = colors; }
		public void setColorsPositions(float[] positions){ this.colorsPositions = positions; }
		public void setBorderColors(int[] borderColors){ this.borderColors = borderColors; }
		public void setBorderWidths(int[] borderWidths){ this.borderWidths = borderWidths; }
	}

	/**
	 * mDrawColors only points at whichever set is being drawn; no fields are merged.
	 */
	private Colors mColorsNormal;
	private Colors mColorsFocused;
	private Colors mDrawColors;
	public boolean drawColorsAboveBackgroundImg = false;

	private boolean borderDrawBefore = false;	//draw border before background draw

	/**
	 * Insets in pixels from the view's edges, applied afresh on every draw.
	 */
	public int paddingT = 0, paddingB = 0, paddingL = 0, paddingR = 0;

	public int topLineWidth = 0;
	public int topLineColor = Color.BLACK;

	public int bottomLineWidth = 0;
	public int bottomLineSpaceLR = 0;
	public int bottomLineColor = Color.BLACK;

	private VRCorners cornersOrN = null;
	public boolean autoAdjustCornersAsCircle = false;

	public boolean aqua = false;	//if true top half will be drawn as white transparent
	public boolean aquaDouble = false;
	private BitmapDrawable imageAboveAll = null;	//Drawable which will be above base color, image etc and should respect correct range (line picture bottom dual lines)	
	private int backgrOverBtmImage_w = 0;
	private int backgrOverBtmImage_h = 0;

	public Draw.GradientDirection drawDirection = Draw.GradientDirection.FromTop; 
	public Drawable backgroundImage = null;
	public BitmapDrawable backgroundTiledImage = null;
	public boolean onPressedDisregardBackTileImg = false;

	private View mParentView = null; 

	private Rect mDrawRect = null;
	private RectF mDrawRectF = null;
	private BitmapDrawable mTileImg = null;
	private Paint mPaintTB = null;
	private PressedChangedListener mPressedChangedListener = null;

	/**
	 * Lazily created; once it exists draw() fills the background with it.
	 */
	public Colors colorsNormal(){
		if(mColorsNormal == null) mColorsNormal = new Colors();
		return mColorsNormal;
	}

	public VRCorners getCorners(){
		if(cornersOrN == null) cornersOrN = new VRCorners();
		return cornersOrN;
	}

	/**
	 * Prepares the view and sets this object as its touch listener. When setAsBackground is false,
	 * the caller installs the drawable.
	 */
	public VRBackgroundDrawableArrays(View parentView, boolean setAsBackground){
		this.mParentView = parentView;
		MiscUtils.prepareViewForDrawing(mParentView);
		mParentView.setOnTouchListener(this);
		if(setAsBackground)
			mParentView.setBackgroundDrawable(this);
	}

	@Override
	public void draw(Canvas canvas) 
	{
		// Any exception thrown while drawing is caught and ignored, so that frame may be only
		// partly painted.
		try{
			// With onPressedDisregardBackTileImg set, the tile is dropped while the view is
			// pressed or focused.
			mTileImg = backgroundTiledImage;
			if(onPressedDisregardBackTileImg){
				if(isPressed() || mParentView.isFocused()) mTileImg = null;
			}
	
			final int w = mParentView.getWidth();
			final int h = mParentView.getHeight();
			if(mDrawRect == null) mDrawRect = new Rect();
			// Bounds come from the view's size minus padding; for example, a height of 60 with
			// paddingT 2 and paddingB 2 gives top 2 and bottom 58.
			mDrawRect.left = paddingL; 
			mDrawRect.top = paddingT;
			mDrawRect.right = w - paddingR; 
			mDrawRect.bottom = h - paddingB;
	
			if(autoAdjustCornersAsCircle){
				getCorners().setAll(mDrawRect.height()/2);
			}
	
			//draw base background - but can also be just image. OnTouch it's also 'always' changed
			if(mColorsNormal != null){
				// The focused set replaces the normal one while pressed or focused, but only if it
				// exists and passes isValid; the normal set is used without that check.
				mDrawColors = mColorsNormal;
				if(isPressed() || mParentView.isFocused()) {
					if(mColorsFocused != null && mColorsFocused.isValid()) mDrawColors = mColorsFocused;
				}
				
				boolean haveImage = ((backgroundImage != null || mTileImg != null));
				// First pass draws with the images, second with none, so the colors are painted
				// over the image.
				if(haveImage && drawColorsAboveBackgroundImg){
					//partially transparent colors
					Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.colors, mDrawColors.colorsPositions, drawDirection, mDrawColors.borderColors, mDrawColors.borderWidths, borderDrawBefore, 
							aqua, backgroundImage, mTileImg);
					Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.colors, mDrawColors.colorsPositions, drawDirection, mDrawColors.borderColors, mDrawColors.borderWidths, borderDrawBefore, 
							aqua, null, null);
				}
				else{
					Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.colors, mDrawColors.colorsPositions, drawDirection, mDrawColors.borderColors, mDrawColors.borderWidths, borderDrawBefore,
							aqua, backgroundImage, mTileImg);
				}
			}
	
			if(imageAboveAll != null){
				// Width-matched, bottom-anchored overlay; for example, a width of 100 with a 50x10
				// source gives a strip 20 pixels tall.
				float scale = (mDrawRect.width()) * 1f / backgrOverBtmImage_w;  
				Rect mDrawRect2 = new Rect(mDrawRect.left, (int)(mDrawRect.bottom - backgrOverBtmImage_h * scale), mDrawRect.right, mDrawRect.bottom);
				imageAboveAll.setBounds(mDrawRect2);															
				imageAboveAll.draw(canvas);
			}
	
			//aqua top half 'water splash' white transparent
			if(aqua){
				if(mDrawRectF == null){
					mDrawRectF = new RectF();
				}
				mDrawRectF.set(mDrawRect);
				Draw.drawAquaInRect(canvas,  mDrawRectF, getCorners(), 0);
				if(aquaDouble){
					Draw.drawAquaInRect(canvas,  mDrawRectF, getCorners(), 0);
				}
			}
	
			if(topLineWidth > 0){
				if(mPaintTB == null) mPaintTB = new Paint();
				mPaintTB.setStrokeWidth(topLineWidth);
				mPaintTB.setColor(topLineColor);
				mPaintTB.setStyle(Style.STROKE);
				canvas.drawLine(mDrawRect.left + getCorners().topL, mDrawRect.top, mDrawRect.right - getCorners().topR, mDrawRect.top, mPaintTB);
			}
			if(bottomLineWidth > 0){
				if(mPaintTB == null) mPaintTB = new Paint();
				mPaintTB.setStrokeWidth(bottomLineWidth);
				mPaintTB.setColor(bottomLineColor);
				mPaintTB.setStyle(Style.STROKE);
				// One pixel above the bottom edge, inset by the corner radii and bottomLineSpaceLR
				// on each side.
				canvas.drawLine(mDrawRect.left + getCorners().btmL + bottomLineSpaceLR, mDrawRect.bottom - 1, 
						mDrawRect.right - getCorners().btmR - bottomLineSpaceLR, mDrawRect.bottom - 1, mPaintTB);
			}
		}catch(Exception e){}
	}

	private boolean isPressed(){
		return mPressed; 
	}
	private boolean mPressed = false;
	private View mViewToInvalidateOnPress = null;

	private void setPressed(boolean pressed)
	{
		// Unchanged state returns early, so there is no redundant invalidate or callback.
		if(mPressed == pressed) return;
		mPressed = pressed;
		mParentView.invalidate();
		if(mViewToInvalidateOnPress != null) mViewToInvalidateOnPress.invalidate();
		if(mPressedChangedListener != null){
			mPressedChangedListener.onPressedChangec(mPressed);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
			// Down sets pressed; up, hover exit, cancel and outside clear it. The method always
			// returns false, so the view keeps its own touch handling.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				setPressed(true);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
				setPressed(false);
			else if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
				setPressed(false);
			}
			else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				setPressed(false);
			}
			else if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
				setPressed(false);
			}
		}catch(Exception e){}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only triggers a redraw, because draw reads focus from the view.
		try{
		mParentView.invalidate();
		}catch(Exception e){}
	}
	/**
	 * The drawable is always reported as translucent, and alpha and color filters are ignored.
	 */
	@Override
	public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(ColorFilter cf) {}
}
