/*
 * Paints a horizontal slider on top of SeekBar: a rounded gradient track, a filled selection bar
 * whose width follows progress out of 100, and an image thumb at the selection's end, using the
 * focused colours while focused or pressed. Progress converts to and from an integer range through
 * min, max and a multiplier that scales them when they are set, so setMultiplier must be called
 * before setMinMaxInt. The slider is its own change listener: it redraws on each event and
 * forwards progress to an optional SliderValueChangedListener.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

@Deprecated
public class VRSlider extends SeekBar  implements OnSeekBarChangeListener {

	//---------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------
	private SliderValueChangedListener mListener = null;
	
	/**
	 * Replaced in the constructor by 1 dp, as mPaddingTB is replaced by 5 dp.
	 */
	private int mBorderWidth = 2;
	private float mLineHeightFactor = 0.65f;
	private int mPaddingTB = 0;
	
	private float mMultiplier = 1.0f;
	private int min = 0, max = 100;
	
	private VRBackground.Colors mColorsBackNormal = new VRBackground.Colors();
	private VRBackground.Colors mColorsBackFocused = new VRBackground.Colors();
	private VRBackground.Colors mColorsSelectionNormal = new VRBackground.Colors();
	private VRBackground.Colors mColorsSelectionFocused = new VRBackground.Colors();
	private VRCorners mCorners = new VRCorners();

	private Rect mRectToDraw = new Rect(), mRectLineBack = new Rect(), mRectSelected = new Rect(), mImgRect = new Rect();
	
	private VRBackground.Colors mDrawColors = null;
	private VRBackground.Colors mDrawColorsSelection = null;
	
	private BitmapDrawable mImgThumb;
	
	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------
	public VRSlider(Context context, int thumbWidth) {
		super(context);
		
		this.setOnSeekBarChangeListener(this);
		
		mPaddingTB = 5;
		mPaddingTB = ScreenUtils.dp(mPaddingTB);
		// This black square of thumbWidth is SeekBar's own thumb, but draw never calls super, so
		// it is not painted; the visible thumb is mImgThumb.
		setThumb( new BitmapDrawable( getEmptyBitmapOfSize(thumbWidth)));
		
		mBorderWidth = 1;
		mBorderWidth = ScreenUtils.dp(mBorderWidth);
		
		mImgThumb = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.ic_slider_vert));
		
		mColorsBackNormal.topColor = getResources().getColor(R.color.slider_back_normal_top);
		mColorsBackNormal.btmColor = getResources().getColor(R.color.slider_back_normal_btm);
		mColorsBackNormal.borderColor = getResources().getColor(R.color.slider_back_normal_border);
		
		mColorsBackFocused.topColor = getResources().getColor(R.color.slider_back_focused_top);
		mColorsBackFocused.btmColor = getResources().getColor(R.color.slider_back_focused_btm);
		mColorsBackFocused.borderColor = getResources().getColor(R.color.slider_back_focused_border);
		
		mColorsSelectionNormal.topColor = getResources().getColor(R.color.slider_selection_normal_top);
		mColorsSelectionNormal.btmColor = getResources().getColor(R.color.slider_selection_normal_btm);
		mColorsSelectionNormal.borderColor = getResources().getColor(R.color.slider_selection_normal_border);
		
		mColorsSelectionFocused.topColor = getResources().getColor(R.color.slider_selection_focused_top);
		mColorsSelectionFocused.btmColor = getResources().getColor(R.color.slider_selection_focused_btm);
		mColorsSelectionFocused.borderColor = getResources().getColor(R.color.slider_selection_focused_border);
		
		mCorners.setAll(ScreenUtils.dp(3));
	}
	
	/**
	 * The context is unused; the result is always 80 dp.
	 */
	public static int SLIDER_HEIGHT(Context ctx) {
		return ScreenUtils.dp(80);
	}

	//---------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------
	public void setMultiplier(int multi) {
		// Values below 1 are ignored and the previous multiplier is kept.
		if (multi < 1)
			return;
		mMultiplier = multi;
	}
	
	public void setMinMaxInt(int newMin, int newMax) {
		// With multiplier 10, setMinMaxInt(0, 5) stores min 0 and max 50, giving steps of a tenth.
		min = (int)(newMin * mMultiplier);
		max = (int)(newMax * mMultiplier);
	}
	
	public int getValueInt() {
		// Maps progress 0..100 onto min..max, rounds, then divides by the multiplier and
		// truncates: min 0, max 50, multiplier 10 and progress 40 give round(20) / 10 = 2.
		return (int)(Math.round(min + ((max - min) * (getProgress() / 100.0))) / mMultiplier);
	}
	
	public void setValueInt( int valint ) {
		// Scales the value and clamps it into min..max, then maps the offset's share of the span
		// onto getMax(): setValueInt(2) with the range above gives 20 / 50 = 0.4, so progress 40
		// when getMax() is 100.
		valint = (int)(valint * mMultiplier);
		if (valint < min)
			valint = min;
		if (valint > max)
			valint = max;
		valint -= min;
		int diff = max - min;
		double posf = valint / (diff * 1.0);
		int pos2 = (int) (posf * getMax());
		setProgress(pos2);
	}
	
	public VRCorners getCorners() {
		return mCorners;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Half the padded inner height; the track is inset by this on both sides so the thumb
		// image, as wide as the inner height, stays inside the view at either end.
		int halfHeight = (int)((getHeight() - mPaddingTB * 2) * 0.5);
		// Example: height 100 and padding 10 give halfHeight 40, a track from x 41 to width minus
		// 41 and y 11 to 89, and a bar of 78 × 0.65, truncated to 50 pixels high.
		mRectToDraw.set(halfHeight + 1, mPaddingTB + 1, getWidth() - halfHeight - 1, getHeight() - mPaddingTB - 1);
		
		int newHeight = (int)(mRectToDraw.height() * mLineHeightFactor);
		mRectLineBack.set(
			mRectToDraw.left,
			mRectToDraw.centerY() - (newHeight / 2),
			mRectToDraw.right,
			mRectToDraw.centerY() + (newHeight / 2)
		);
		double lineWidth = mRectLineBack.width();
		double prog = this.getProgress();
		lineWidth *= prog / 100.0;
		mRectSelected.set(mRectLineBack.left, mRectLineBack.top, mRectLineBack.left + (int)lineWidth, mRectLineBack.bottom);
		
		// now find out which colours to use, based on control status
		if (this.isFocused() || this.isPressed()) {
			mDrawColors = mColorsBackFocused;
			mDrawColorsSelection = mColorsSelectionFocused;
		} else {
			mDrawColors = mColorsBackNormal;
			mDrawColorsSelection = mColorsSelectionNormal;
		}
		
		Draw.fillRectWith(canvas, mRectLineBack, mCorners,
				mDrawColors.topColor, mDrawColors.btmColor, Draw.GradientDirection.FromTop, mDrawColors.borderColor, mBorderWidth,
				false, false, null, null);
		
		// A disabled slider shows only the background bar, without selection or thumb.
		if (!this.isEnabled())
			return;
		
		Draw.fillRectWith(canvas, mRectSelected, mCorners,
				mDrawColorsSelection.topColor, mDrawColorsSelection.btmColor, Draw.GradientDirection.FromTop, mDrawColorsSelection.borderColor, mBorderWidth,
				false, false, null, null);
		
		// A square with side equal to the inner height, centred horizontally on the selection's
		// right edge and vertically about one pixel above the bar's centre.
		mImgRect.set(
				mRectSelected.right - halfHeight,
				mRectSelected.centerY() - halfHeight - 1,
				mRectSelected.right - halfHeight + (getHeight() - mPaddingTB * 2),
				mRectSelected.centerY() - halfHeight - 1 + (getHeight() - mPaddingTB * 2));
		mImgThumb.setBounds(mImgRect);
		mImgThumb.draw(canvas);
	}

	//---------------------------------------------------------------------------
	// Handler methods
	//---------------------------------------------------------------------------
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Redraws because selection width and thumb position follow progress; the listener gets
		// the raw progress, not getValueInt.
		invalidate();
		if (mListener != null)
			mListener.onProgressChanged(this, progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		// Redraws so the pressed colours appear and disappear with touch tracking.
		invalidate();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		invalidate();
	}
	
	//---------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------
	private Bitmap getEmptyBitmapOfSize(int size) {
		// Returns null when the bitmap cannot be allocated for lack of memory.
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(result);
			canvas.drawColor(0xFF000000);
		} catch (OutOfMemoryError e) {
		}
		return result;
	}
	
	public interface SliderValueChangedListener {
		public void onProgressChanged(VRSlider slider, int newInt, boolean fromUser);
	}
	
	public SliderValueChangedListener getListener() {
		return mListener;
	}
	
	public void setListener(SliderValueChangedListener listener) {
		mListener = listener;
	}

}
