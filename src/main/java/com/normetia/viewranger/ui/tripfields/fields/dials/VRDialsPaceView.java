/*
 * Draws a half-dial gauge for a signed value between -mValueMax and +mValueMax, with numbered
 * marks, red, grey and green range bands and a single needle showing the value as text.
 * refreshLayout sizes everything from the view bounds and rebuilds marks and ranges; setValue
 * clamps the value, maps it to an angle on a 136-degree arc and points the needle there. A touch
 * starts a three-step wiggle of the needle through the Handler, and setValue cancels it.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VRDialsPaceView extends View implements View.OnTouchListener
{
	/**
	 * Band colours for values below zero, around zero and above zero.
	 */
	private int mColorMinus = 0xff880000;
	private int mColorNearZero = 0xffBBBBBB;
	private int mColorPlus = 0xff008800;

	private int mColor = 0xffEEEEEE;
	private int mColorNeedleTop = 0xffCCCCCC;
	private int mColorNeedleBottom = 0xff888888;

	private int mLineWidth = -1;
	private int mMarksHeight = -1;
	/**
	 * Whole-number bound of the scale; values are clamped to plus or minus this.
	 */
	private int mValueMax = 5;

	private VRDialAxisDrawer mAxisDrawer;
	private VRDialRangeDrawer mRangesDrawer;
	private VRDialNeedleDrawer mNeedle;

	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis = new VRCircle();
	private VRCircle mOvalRangesOuter = new VRCircle();

	private float mLastValue = 0f;

	// Wiggle mechanism:
	private enum WiggleState
	{
		NotActive,
		Minus,
		Plus,
		Restore
	}
	private WiggleState mWiggleState = WiggleState.NotActive;
	/**
	 * Despite its name, mSavedValue holds a needle angle, not a gauge value, and the wiggle swings
	 * 4 degrees either side of it.
	 */
	private float mWiggleAngle = 0f;
	private float mSavedValue = 0;
	
	/**
	 * Always shows a sign and one decimal, for example 1.5 gives "+1.5" and -0.3 gives "-0.3".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat ("'+'0.0;'-'0.0");
	private Handler mHandler = new Handler();
	
	public VRDialsPaceView (Context context)
	{
		super (context);

		setBackgroundColor (0);
		
		// Wiggle each time we touch:
		setOnTouchListener (this);

		// --------- Axis drawer
		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors (0x99ffffff, mColor, mColor);

		// --------- Ranges
		mRangesDrawer = new VRDialRangeDrawer();

		// --------- The needle
		mNeedle = new VRDialNeedleDrawer();
		mNeedle.setColorText (mColor);
		mNeedle.setColorTop (mColorNeedleTop);
		mNeedle.setColorBottom (mColorNeedleBottom);

		// Set up:
		setValue (0f, true);
		
	} // end VRDialsPaceView ()

	@Override
	public boolean onTouch (View v, MotionEvent event) 
	{
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
		{
			wiggleStart();
		}
			
		return false;
	}	

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		super.onLayout (changed, l, t, r, b);
		
		refreshLayout();
	}
	
	private void refreshLayout()
	{
		// The dial is a half circle, so the radius is limited by half the width or the full
		// height; a 400x150 view gives 149.
		int width = Math.min (getWidth() / 2, getHeight()) - 1;
		
		final float K_VIXEL_SZ = 345f;

		float dial_vixel_scale = width / K_VIXEL_SZ;
		
		resetSizes (dial_vixel_scale);

		// Centres the half dial vertically, for example (150 + 149) / 2 = 149, but never below the
		// bottom edge.
		int top = (getHeight() + width) / 2;
		top = Math.min (top, getHeight());

		myDialBack.set (getWidth() / 2, top, width);

		final int space = ScreenUtils.dp (2 * dial_vixel_scale);

		int axisWidthHalf = mLineWidth / 2;

		// Leaves room outside the axis for the outer mark text.
		mOvalAxis.setAndInset (myDialBack, axisWidthHalf + mAxisDrawer.getTextMaxSizeOuter() + 1);

		mOvalRangesOuter.setAndInset (mOvalAxis, (space) + mMarksHeight);
		
		// Band width is a quarter of the band circle's radius, capped at 60 design units.
		int rangeWidth = Math.min ((int) (mOvalRangesOuter.radius() * 0.25f), ScreenUtils.dp (60 * dial_vixel_scale));

		VRCircle needleOuterEdge = new VRCircle();
		// Needle tips reach the middle of the range band.
		needleOuterEdge.setAndInset (mOvalRangesOuter, rangeWidth / 2);

		mAxisDrawer.setOval (mOvalAxis);
		mAxisDrawer.setAngles (getAngleStart(), getAngleSweep());
		mAxisDrawer.setAxisWidth (mLineWidth);
		
		mRangesDrawer.setOuterEdge (mOvalRangesOuter);
		mRangesDrawer.setRangesWidth (rangeWidth);

		mNeedle.setNeedleOuterEdge (needleOuterEdge);
		
		invalidate();
		
	} // end refreshLayout ()

	private void resetSizes (float dial_vixel_scale)
	{
		mRangesDrawer.setBorderWidth (ScreenUtils.dp (2 * dial_vixel_scale));

		mLineWidth = ScreenUtils.dp (2 * dial_vixel_scale);
		mMarksHeight = ScreenUtils.dp (4.5f * dial_vixel_scale);

		mNeedle.setTopTextSize (ScreenUtils.dp (15 * dial_vixel_scale));
		mNeedle.setBottomTextSize (ScreenUtils.dp (10 * dial_vixel_scale));

		int fontSize = ScreenUtils.dp (16 * dial_vixel_scale);
		mAxisDrawer.setTextSizes (fontSize, fontSize);

		resetMarks();
	} // end resetSizes ()
	
	private void resetMarks()
	{
		// -------------------------------
		List<VRDialAxisDrawer.AxisMark> marksAxis = new ArrayList<VRDialAxisDrawer.AxisMark>();

		int angleStart = (int) getAngleStart();
		int sweep = (int) getAngleSweep();

		int axisMarksCount = 7;

		// 11 marks for a bound of 5 or more, otherwise 7, spread evenly across the sweep.
		if (mValueMax >= 5)
			axisMarksCount = 11;
		
		int lineWidth = mLineWidth;
		int height = mMarksHeight;
		float step = sweep / (float) (axisMarksCount - 1);

		int countEdge = (int) ( axisMarksCount / 2f );
		int count = 0;

		for (int i = -countEdge; i <= countEdge; i++)
		{
			count++;
			VRDialAxisDrawer.AxisMark mark = new VRDialAxisDrawer.AxisMark (
				lineWidth,
				height,
				angleStart + (count - 1) * step);

			// Labels run from -mValueMax to +mValueMax; with a bound of 3 and 7 marks they read
			// -3, -2, -1, 0, +1, +2, +3.
			int valueInt = (int) ( mValueMax * i * 1.0f / countEdge );
			String text =
					((valueInt > 0) ? "+" : "") +
					String.valueOf (valueInt);

			mark.setOuterText (text);

			marksAxis.add (mark);
		} // end for

		mAxisDrawer.setMarks (marksAxis);

		// -------------------------------
		List<VRDialRangeDrawer.RadialRange> ranges = new ArrayList<VRDialRangeDrawer.RadialRange>();

		int color0 = mColorMinus;
		int color1 = mColorNearZero;
		int color2 = mColorPlus;

		// The grey band spans one mark step on each side of the middle; with 11 marks the step is
		// 13.6, so grey covers 256.4 to 283.6, red 202 to 256.4 and green 283.6 to 338.
		float range_degrees = step * 1;

		// Minus range, near-zero range around the middle, plus range:
		float half = sweep / 2 + angleStart;
		float sub = half - range_degrees;
		float add = half + range_degrees;

		ranges.add (new VRDialRangeDrawer.RadialRange (
			angleStart,
			sub - angleStart,
			color0));

		ranges.add (new VRDialRangeDrawer.RadialRange (
			sub,
			add - sub,
			color1));

		ranges.add (new VRDialRangeDrawer.RadialRange (
			add,
			sweep + angleStart - add,
			color2));

		mRangesDrawer.setRanges (ranges);
		
	} // end resetMarks ()

	public void setColors(int colorBack, int colorLine, int colorText)
	{
		mAxisDrawer.setColors(colorBack, colorLine, colorText);
		mColor = colorText;
	} // end setColors ()
	
	public void setNeedleColors(int colorTop, int colorBottom)
	{
		mNeedle.setColorTop(colorTop);
		mNeedle.setColorBottom(colorBottom);
	} // end setNeedleColors ()
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		mAxisDrawer.draw (canvas);
		mRangesDrawer.draw (canvas);

		mNeedle.draw (canvas);

		if (mNeedle.isInvalidated())
			invalidate();
	} // end draw ()

	public void setValueMax (float valueMax)
	{
		// Sign and fraction are dropped, so -5 gives 5 and 2.7 gives 2.
		mValueMax = (int) Math.abs (valueMax);

		resetMarks();

		// Re-clamps the last value to the new bound and moves the needle to match.
		setValue (mLastValue);

		mNeedle.setTopMeasurementText ("" + mDecimalFormat.format (-mValueMax));
	} // end setValueMax ()

	public float getValue()
	{
		return mLastValue;
	} // end getValue ()

	public void setValue (float value)
	{  
		setValue (value, true);
	} // end setValue ()
	
	public void setValue (float value, boolean isAnimated)
	{
		wiggleCancel();
		
		// The needle uses the clamped value, while the text below shows the value as passed, so 7
		// with a bound of 5 reads "+7.0" at the +5 position.
		mLastValue = Math.max ( Math.min (value, mValueMax), -mValueMax);

		// Show one decimal:
		String topText = (value == 0 ) ? "0" : mDecimalFormat.format (value);

		mNeedle.setTopText (topText);

		float angle = valueToAngle (mLastValue);
		mNeedle.setAngle (angle, isAnimated);

		invalidate();
		
	} // end setValue ()

	public void setNeedleBottomText(String text)
	{
		mNeedle.setBottomText(text);
	} // end setNeedleBottomText ()
	
	// ----------------------
	// Private:
	// ----------------------
	private float valueToAngle (float fValue)
	{
		float retval = getAngleStart();

		float range = 2 * mValueMax;

		// Maps -max to +max linearly onto the sweep; with a bound of 5, a value of 0 gives 202 +
		// 5/10 * 136 = 270, the middle of the arc.
		retval += ( Math.max ( Math.min (fValue, mValueMax), -mValueMax) - (-mValueMax ) ) / range * getAngleSweep();

		return retval;
	} // end valueToAngle ()

	private void wiggleStart()
	{
		// A wiggle saves the needle's current angle, not the gauge value.
		float value = mNeedle.getAngle();

		if (mWiggleState != WiggleState.NotActive)
			value = mSavedValue;

		mWiggleAngle = 4;
		mSavedValue = value;

		mWiggleState = WiggleState.Minus;
		wiggleNextStep();
	} // end wiggleStart ()

	private void wiggleNextStep()
	{
		if (mWiggleState == WiggleState.NotActive)
			return;

		Runnable nextStepRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				wiggleNextStep();
			}
		};

		if (mWiggleState == WiggleState.Minus)
		{
			// Each offset is clamped to the ends of the arc, so a needle at either end only swings
			// inward.
			float angle = Math.max (mSavedValue - mWiggleAngle, getAngleStart());
			mNeedle.setAngle (angle);
			
			mHandler.postDelayed (nextStepRunnable, 200);

			mWiggleState = WiggleState.Plus;
			invalidate();
		}
		else
		if (mWiggleState == WiggleState.Plus)
		{
			float angle = Math.min (mSavedValue + mWiggleAngle, getAngleStart() + getAngleSweep());
			mNeedle.setAngle (angle);
			
			mHandler.postDelayed (nextStepRunnable, 400);
			
			mWiggleState = WiggleState.Restore;
			invalidate();
		}
		else
		if (mWiggleState == WiggleState.Restore)
		{
			mNeedle.setAngle (mSavedValue);
			
			mWiggleState = WiggleState.NotActive;
			invalidate();
		}
	} // end wiggleNextStep ()

	private void wiggleCancel()
	{
		mWiggleState = WiggleState.NotActive;
	} // end wiggleCancel ()
	
	@Override
	public void invalidate()
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			super.invalidate();
		}
		else
		{
			postInvalidate();
		}
	} // end invalidate ()

	/**
	 * The arc runs from 202 to 338 degrees, leaving 22 degrees unused on each side of a half
	 * circle.
	 */
	private float getAngleStart()
	{
		return 180 + 22;
	}

	private float getAngleSweep()
	{
		return 180 - 22 * 2;
	}

} // end VRDialsPaceView
