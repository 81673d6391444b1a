/*
 * Paints a view's background from per-state color sets and tracks the view's pressed state from
 * its touch events. The constructor makes this object the view's touch listener. onTouch flips a
 * private pressed flag and invalidates the view. draw then lays the touched or focused colors over
 * the normal ones and passes them, with the padding, corners, border and images, to
 * Draw.fillRectWith. The shine, the overlay image and the top and bottom lines are painted after
 * that, in that order. Nothing is filled until the normal color set has been created.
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

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * VRBackground with standard 'skinning' parameters, can be used as background of view.
 * Out of the box it allows to have normal, touched, focused colors
 */

@Deprecated
public class VRBackground extends Drawable implements OnTouchListener, OnFocusChangeListener
{
	/**
	 * Told of each real change of the pressed flag, after the view has been invalidated; repeats
	 * of the same state are not reported.
	 */
	public interface PressedChangedListener {
		public void onPressedChangec(boolean pressed);
	}
	
	/**
	 * One state's four colors. Because white is the unset marker, an opaque white set in the
	 * touched or focused set is skipped when merged, so it never takes effect there.
	 */
	public static class Colors {
		// Color.WHITE (-1) marks a value as not set
		public int topColor = Color.WHITE;
		public int btmColor = Color.WHITE;
		public int borderColor = Color.WHITE;
		public int borderColorInner = Color.WHITE;
		public Colors(){		
		}
		public Colors(int color){
			set(color);
		}
		public void clearAll(){
			topColor = Color.WHITE;
			btmColor = Color.WHITE;
			borderColor = Color.WHITE;
			borderColorInner = Color.WHITE;
		}
		/**
		 * Copies every field, unset markers included, so the result is a full replacement rather
		 * than a merge.
		 */
		public void copyAll(Colors col2){
			topColor = col2.topColor; 
			btmColor = col2.btmColor;
			borderColor = col2.borderColor;
			borderColorInner = col2.borderColorInner;
		}
		public void set(int col){
			topColor = col; 
			btmColor = col;
			borderColor = col;
			borderColorInner = col;
		}
		/**
		 * Overlay step used by draw: only fields not equal to Color.WHITE replace the current
		 * ones. For example, a touched set with only topColor set changes just the top of the
		 * gradient and keeps the normal bottom and border.
		 */
		public void copyValuesIfSet(Colors col2){
			if(col2.topColor != Color.WHITE) topColor = col2.topColor; 
			if(col2.btmColor != Color.WHITE) btmColor = col2.btmColor; 
			if(col2.borderColor != Color.WHITE) borderColor = col2.borderColor; 
			if(col2.borderColorInner != Color.WHITE) borderColorInner = col2.borderColorInner; 
		}
		
		/**
		 * borderColorInner keeps its previous value.
		 */
		public void set(int top, int btm, int border){
			topColor = top; 
			btmColor = btm; 
			borderColor = border;
		}
		/**
		 * Both border colors keep their previous values.
		 */
		public void set(int top, int btm){
			topColor = top; 
			btmColor = btm; 
		}
	}
	
	/**
	 * Each state set stays null until its accessor first runs. draw checks mColorsNormal directly,
	 * so calling only colorsTouched or colorsFocused does not turn filling on.
	 */
	private Colors mColorsNormal = null;
	private Colors mColorsTouched = null;
	private Colors mColorsFocused = null;
	public boolean drawColorsAboveBackgroundImg = false;
	
	public int borderWidth = 0;		//border is drawn inside area
	public boolean borderDrawBefore = false;	//draw border before background draw

	/**
	 * Insets in pixels from the view's edges to the painted area, applied afresh on every draw.
	 */
	public int paddingT = 0, paddingB = 0, paddingL = 0, paddingR = 0;
	
	public int topLineWidth = 0;
	public int topLineColor = Color.BLACK;

	public int bottomLineWidth = 0;
	public int bottomLineSpaceLR = 0;
	public int bottomLineColor = Color.BLACK;
	
	/**
	 * Null until getCorners or setCorners runs; getCorners creates a default VRCorners on demand,
	 * so draw always has corners to pass.
	 */
	private VRCorners cornersOrN = null;
	public boolean autoAdjustCornersAsCircle = false;
	public boolean autoSetCorners = false;	//VRCorners.autoSetForFirstAndLast rounds this background
	
	public boolean aqua = false;	//if true top half will be drawn as white transparent
	public boolean aquaDouble = false;
	private BitmapDrawable imageAboveAll = null;	//Drawable which will be above base color, image etc and should respect correct range (line picture bottom dual lines)	
	private int backgrOverBtmImage_w = 0;
	private int backgrOverBtmImage_h = 0;

	public Draw.GradientDirection drawDirection = Draw.GradientDirection.FromTop; 
	public Drawable backgroundImage = null;
	public BitmapDrawable backgroundTiledImage = null;
	public boolean onPressedDisregardBackTileImg = false;
	
	private OnTouchListener mOnTouchListenerForward = null;
	private View mParentView = null; 
	
	/**
	 * These are reused across draws instead of being allocated per frame; mDrawColors holds the
	 * merged colors for the current state.
	 */
	private Rect mDrawRect = null;
	private RectF mDrawRectF = null;
	private Colors mDrawColors = null;
	private BitmapDrawable mTileImg = null;
	private Paint mPaintTB = null;
	private PressedChangedListener mPressedChangedListener = null;
	
	public Colors colorsNormal(){
		if(mColorsNormal == null) mColorsNormal = new Colors();
		return mColorsNormal;
	}
	public Colors colorsTouched(){
		if(mColorsTouched == null) mColorsTouched = new Colors();
		return mColorsTouched;
	}
	public Colors colorsFocused(){
		if(mColorsFocused == null) mColorsFocused = new Colors();
		return mColorsFocused;
	}

	public VRCorners getCorners(){
		if(cornersOrN == null) cornersOrN = new VRCorners();
		return cornersOrN;
	}
	public void setCorners(VRCorners corners){
		this.cornersOrN = corners;
	}

	
	/**
	 * Prepares the view through MiscUtils and sets this object as its touch listener, which is how
	 * the pressed state is tracked. When setAsBackground is false, the caller must install the
	 * drawable itself.
	 */
	public VRBackground(View parentView, boolean setAsBackground){
		this.mParentView = parentView;
		MiscUtils.prepareViewForDrawing(mParentView);
		mParentView.setOnTouchListener(this);
		if(setAsBackground)
			mParentView.setBackgroundDrawable(this);
	}
	public VRBackground(View parentView){
		this(parentView, false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The tile is chosen on each draw: with onPressedDisregardBackTileImg set, pressing or
		// focusing the view drops the tile for that frame.
		mTileImg = backgroundTiledImage;
		if(onPressedDisregardBackTileImg){
			if(isPressed() || mParentView.isFocused()) mTileImg = null;
		}

		// Bounds come from the parent view's size, not from getBounds(). For example, a
		// 200-pixel-wide view with paddingL 4 and paddingR 4 gives left 4 and right 196.
		final int w = mParentView.getWidth();
		final int h = mParentView.getHeight();
		if(mDrawRect == null) mDrawRect = new Rect();
		mDrawRect.left = paddingL; 
		mDrawRect.top = paddingT;
		mDrawRect.right = w - paddingR; 
		mDrawRect.bottom = h - paddingB;
		
		if(autoAdjustCornersAsCircle){
			// A radius of half the inset height gives rounded pill ends; for example, a height of
			// 52 sets every corner to 26.
			getCorners().setAll(mDrawRect.height()/2);
		}
		
		//draw base background - but can also be just image. OnTouch it's also 'always' changed
		if(mColorsNormal != null){
			if(mDrawColors == null) mDrawColors = new Colors();
			// Restart from the normal colors each frame so the last state's overrides do not
			// linger; pressed wins over focused.
			mDrawColors.copyAll(colorsNormal());
			if(isPressed()) {
				mDrawColors.copyValuesIfSet(colorsTouched());
			}
			else if(mParentView.isFocused()){
				mDrawColors.copyValuesIfSet(colorsFocused());
			}
			boolean haveImage = ((backgroundImage != null || mTileImg != null));
			// The rect is filled twice: first with the images passed, then with none passed, so
			// the colored pass is painted over the first.
			if(haveImage && drawColorsAboveBackgroundImg){
				//partially transparent colors
				Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.topColor, mDrawColors.btmColor, drawDirection, mDrawColors.borderColor, borderWidth, borderDrawBefore, 
						aqua, backgroundImage, mTileImg);
				Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.topColor, mDrawColors.btmColor, drawDirection, mDrawColors.borderColor, borderWidth, borderDrawBefore, 
						aqua, null, null);
			}
			else{
				Draw.fillRectWith(canvas, mDrawRect, getCorners(), mDrawColors.topColor, mDrawColors.btmColor, drawDirection, mDrawColors.borderColor, borderWidth, borderDrawBefore, 
						aqua, backgroundImage, mTileImg);
			}
		}
		
		if(imageAboveAll != null){
			// Matches the overlay to the draw width and anchors it to the bottom. For example, a
			// width of 300 with a 150x20 source gives scale 2 and a strip 40 pixels tall.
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
			// The same shine call again, so it is painted twice.
			if(aquaDouble){
				Draw.drawAquaInRect(canvas,  mDrawRectF, getCorners(), 0);
			}
		}
		
		if(topLineWidth > 0){
			if(mPaintTB == null) mPaintTB = new Paint();
			mPaintTB.setStrokeWidth(topLineWidth);
			mPaintTB.setColor(topLineColor);
			mPaintTB.setStyle(Style.STROKE);
			// The line runs between the top corner radii, so it stops where the rounding starts.
			canvas.drawLine(mDrawRect.left + getCorners().topL, mDrawRect.top, mDrawRect.right - getCorners().topR, mDrawRect.top, mPaintTB);
		}
		if(bottomLineWidth > 0){
			if(mPaintTB == null) mPaintTB = new Paint();
			mPaintTB.setStrokeWidth(bottomLineWidth);
			mPaintTB.setColor(bottomLineColor);
			mPaintTB.setStyle(Style.STROKE);
			// Drawn one pixel above the bottom edge and shortened by bottomLineSpaceLR on each
			// side, beyond the bottom corner radii.
			canvas.drawLine(mDrawRect.left + getCorners().btmL + bottomLineSpaceLR, mDrawRect.bottom - 1, 
					mDrawRect.right - getCorners().btmR - bottomLineSpaceLR, mDrawRect.bottom - 1, mPaintTB);
		}
	}

	/**
	 * Alpha and color filters are ignored; the drawable is always reported as translucent.
	 */
	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity(){ return PixelFormat.TRANSLUCENT; }

	/**
	 * Gives touched and focused the same colors. If no normal set exists, one of all 0
	 * (transparent) is created so that draw fills at all.
	 */
	public void setColorsForTouchFocus(Colors colAll){
		if(mColorsNormal == null) colorsNormal().set(0);	//at least does something. 'bug by setting colorsFocused / colorsPressed only'
		colorsTouched().copyAll(colAll);
		colorsFocused().copyAll(colAll);
	}
	
	public void setDefaultFocusColors(){
		setDefaultFocusColors(true);
	}
	
	/**
	 * Writes top and bottom into both the touched and focused sets, and the border only when
	 * changeBorder is true. It does not create a normal set, so without one nothing is drawn.
	 */
	public void setDefaultFocusColors(boolean changeBorder){
		colorsFocused().topColor = colorsTouched().topColor = 0xff2bc44b;
		colorsFocused().btmColor = colorsTouched().btmColor = 0xff259635;
		if(changeBorder) colorsFocused().borderColor = colorsTouched().borderColor = 0xff259635;
	}
	
	/**
	 * Pressed and focused draw the normal colours with top and bottom swapped.
	 */
	public void setColorFocusReverseOfNormal(){
		// Copy the normal set first so its border colors carry over into the reversed set.
		Colors reversed = new Colors();
		reversed.copyAll(colorsNormal());
		reversed.topColor = colorsNormal().btmColor;
		reversed.btmColor = colorsNormal().topColor;
		setColorsForTouchFocus(reversed);
	}

	public void setPressedChangedListener(PressedChangedListener listener){
		mPressedChangedListener = listener;
	}

	/**
	 * Resetting to the unset marker makes draw fall back to the normal colors in both states;
	 * borderColorInner is not reset.
	 */
	public void clearFocusColors(){
		colorsFocused().topColor = colorsTouched().topColor = Color.WHITE;
		colorsFocused().btmColor = colorsTouched().btmColor = Color.WHITE;
		colorsFocused().borderColor = colorsTouched().borderColor = Color.WHITE;
	}
	
	/**
	 * Translucent black fill with a 1dp border and the given corner radius. Touched and focused
	 * states use the app's primary color darkened by factor 0.6.
	 */
	public void colorsDimmedForButton(int radius){
		colorsNormal().set(0x44000000);
		
		
		borderWidth = ScreenUtils.dp(1); 
		getCorners().setAll(radius);
		
		int color = mParentView.getResources().getColor(R.color.colorPrimaryGreen);
		Colors col02 = new Colors();
		col02.topColor = col02.borderColor = Draw.getDarkerColor(color, 0.6f);
		col02.btmColor = Draw.getDarkerColor(color, 0.6f);
		setColorsForTouchFocus(col02);
	}
	
	private boolean isPressed(){
		return mPressed; 
	}
	private boolean mPressed = false;
	private View mViewToInvalidateOnPress = null;
	
	/**
	 * Repeats return early, so invalidation and the listener happen only on a change.
	 */
	private void setPressed(boolean pressed)
	{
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
		if(event == null) return false;
		// Down sets pressed; up, hover exit, cancel and outside clear it. Move events leave the
		// state as it is, so dragging off the view stays pressed until up or cancel.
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
		
		// Returns true only if the forward listener consumed the event; otherwise false, so the
		// view's own touch handling still runs.
		if(mOnTouchListenerForward != null){
			if(mOnTouchListenerForward.onTouch(v, event))
				return true;
		}
			
		return false;
	}

	/**
	 * Only invalidates, because draw reads focus from the parent view. This runs only if the
	 * caller registers this object as the view's focus listener.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(mParentView != null){
			mParentView.invalidate();
		}
	}
}
