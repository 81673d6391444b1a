/*
 * Draws a speed dial on an arc that starts at 185 degrees and sweeps 170 degrees. It stacks a
 * highlighted range band, an axis with big, mid and small marks, and a needle that shows the value
 * as text. Each layout pass scales every size from a design radius of 345. Marks and the highlight
 * band are rebuilt whenever the scale maximum, mark colours or highlight speed change. A
 * touch-down starts a short needle wiggle, driven by delayed Handler posts through a small state
 * machine, and any setValue call stops it.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VRDialsSpeedometerView extends View implements View.OnTouchListener
{
	// SETTINGS
	private int mColor = 0xffeeeeee;
	private int mColorNeedleTop = 0xffcccccc;
	private int mColorNeedleBottom = 0xff888888;
	private int mMarksBigColor = 0xffeeeeee;
	private int mMarksMidColor = 0xffeeeeee;
	private int mMarksSmallColor = 0xff555555;
	private int mRangeHighlightColor = 0xff303030;
	/**
	 * Both sizes stay -1 until the first layout pass runs resetSizes.
	 */
	private int mLineWidth = -1;
	private int mMarksHeight = -1;
	private float mHighlightSpeed = 0;
	/**
	 * Holds the integer scale minimum, maximum and big-mark step. Its constructor calls setMax(0),
	 * so the scale starts at 0..5 with a step of 1.
	 */
	private BigMarksKeeper mMarksKeeper = new BigMarksKeeper();

	// OBJECTS
	private VRDialAxisDrawer mAxisDrawer;
	private VRDialRangeDrawer mRangesDrawer;
	private VRDialNeedleDrawer mNeedle;

	// LAYOUT
	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis =  new VRCircle();
	private VRCircle mOvalRangesOuter = new VRCircle();

	/**
	 * Holds the value after capping to the scale; setMaxSpeed reapplies it so the needle follows a
	 * rescale.
	 */
	private float mLastValue = 0;

	// WIGGLE
	private enum WiggleState { NotActive, Minus, Plus, Restore }
	private WiggleState mWiggleState = WiggleState.NotActive; 
	private float mWiggleAngle = 0;
	/**
	 * Holds the needle angle that the wiggle swings around and then restores, not a speed.
	 */
	private float mSavedValue = 0;
	/**
	 * The handler posts to the looper of the thread that builds the view.
	 */
	private Handler mHandler = new Handler();

	private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");

	public VRDialsSpeedometerView(Context context)
	{
		super(context);
		this.setBackgroundColor(0x0000000000);
		this.setOnTouchListener(this);

		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors(Color.TRANSPARENT, mColor, mColor);
		mRangesDrawer = new VRDialRangeDrawer();
		mNeedle = new VRDialNeedleDrawer();
		mNeedle.setColorText(mColor);

		mNeedle.setColorTop(mColorNeedleTop);
		mNeedle.setColorBottom(mColorNeedleBottom);

		mNeedle.setTopMeasurementText("000");
		
		// Sets the needle text to "0.0" and the needle angle to the start angle of 185.
		this.setValue(0.f);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			wiggleStart();
		}

		// Returning false leaves the touch unconsumed, so other handling still sees it.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		refreshLayout();
	}

	private void refreshLayout()
	{
		int height = getHeight();
		// The arc sits above its centre, so the radius is bounded by half the width and by the
		// full height. For an 800x300 view: min(400, 300) - 1 = 299, and the ratio is about 0.867.
		int radius = Math.min(this.getWidth() / 2, getHeight()) - 1;
		float ratio = radius / 345.0f;					// sizes below are designed for a radius of 345

		resetSizes(ratio);

		// Lowers the centre so the arc fits the view. For a 400x300 view the radius is 199 and the
		// centre y is (300 + 199) / 2 = 249.
		int centerHeight = Math.min((height + radius) / 2, getHeight());
		myDialBack.set(getWidth() / 2, centerHeight, (float) radius);

		// Insets the axis by the label size so the outer mark texts stay inside the dial.
		int axisInset = mAxisDrawer.getTextMaxSizeOuter() + 1 + mLineWidth / 2;
		mOvalAxis.setAndInset(myDialBack, axisInset);
		
		mOvalRangesOuter.setAndInset(mOvalAxis, mMarksHeight + ScreenUtils.dp(1.0f * ratio));

		float radialWidth = (mNeedle.getTopTextSize() + mNeedle.getBottomTextSize()) * 1.5f;
		// The band fills the radius left after reserving 1.5 times the two needle text sizes near
		// the centre.
		float rangesWidth = mOvalRangesOuter.radius() - radialWidth;

		VRCircle needleOuterEdge = new VRCircle();
		needleOuterEdge.setAndInset(mOvalAxis, ScreenUtils.dp(ratio * 2.0f));

		mAxisDrawer.setOval(mOvalAxis);
		mAxisDrawer.setAngles(getAngleStart(), getAngleSweep());
		mAxisDrawer.setAxisWidth(mLineWidth);

		mRangesDrawer.setOuterEdge(mOvalRangesOuter);
		mRangesDrawer.setRangesWidth((int)rangesWidth);

		mNeedle.setNeedleOuterEdge(needleOuterEdge);

		invalidate();
	}
	
	private void resetSizes(float ratio)
	{
		mRangesDrawer.setBorderWidth(ScreenUtils.dp(2.f * ratio));
		mLineWidth = ScreenUtils.dp(1.5f * ratio);
		mMarksHeight = ScreenUtils.dp(7.f * ratio);

		mNeedle.setTopTextSize(ScreenUtils.dp(18.0f * ratio));
		mNeedle.setBottomTextSize(ScreenUtils.dp(11.0f * ratio));

		float textSize = ScreenUtils.dp(17.0f * ratio);
		mAxisDrawer.setTextSizes(textSize, textSize);
		// Must run after the sizes above, because the marks copy mLineWidth and mMarksHeight.
		resetMarks();
	}

	private void resetMarks()
	{
		List<VRDialAxisDrawer.AxisMark> marks = new ArrayList<VRDialAxisDrawer.AxisMark>();
		
		int start = (int)getAngleStart();
		int sweep = (int)getAngleSweep();
		
		int lineWidth  = mLineWidth;
		int markHeight = mMarksHeight;
		
		float angle = (float)start;
		int count = mMarksKeeper.getMarksCount() + 1;	// big marks including the one at the end of the scale
		// getMarksCount divides by the step, which setMax always leaves nonzero.
		float step = sweep / (float)(count - 1);		// angle between two big marks

		for (int i = 0; i < count; i++)
		{
			// On the first pass previousAngle equals start, and the i > 0 check skips that
			// interval.
			float previousAngle = angle;
			angle = start + i * step;

			// Big marks are 2.5 line widths wide and twice the mark height, labelled min + step *
			// i.
			VRDialAxisDrawer.AxisMark mark = new VRDialAxisDrawer.AxisMark(lineWidth * 5 / 2, markHeight * 2, angle);
			marks.add(mark);
			mark.setInnerText(String.valueOf(mMarksKeeper.getMinValue() + mMarksKeeper.getStep() * i));
			mark.setOverrideColor(mMarksBigColor);

			if (i > 0)
			{
				// Each interval between big marks gets five small marks at its sixths and one
				// wider mid mark at its half.
				float scaleStep = (angle - previousAngle) / 6;	// 1/6th of interval for smaller marks

				for (int j = 1; j < 6; j++)
				{
					mark = new VRDialAxisDrawer.AxisMark(lineWidth, markHeight, j * scaleStep + previousAngle);
					mark.setOverrideColor(mMarksSmallColor);
					marks.add(mark);
				}

				mark = new VRDialAxisDrawer.AxisMark(lineWidth * 2, markHeight, (previousAngle + angle) / 2.0f);
				mark.setOverrideColor(mMarksMidColor);
				marks.add(mark);
			}
		}

		mAxisDrawer.setMarks(marks);
	}

	public void setHighlightSpeed(float speed)
	{
		mHighlightSpeed = speed;
		resetRanges();
	}

	private float getHighlightMinMax(boolean min)
	{
		float maxSpeed = getMaxSpeed();

		float range = Math.min(maxSpeed * 0.1f, 5.0f);
		range = Math.max(range, 1.0f);
		// The last cap keeps the band's low end at or above zero. With max 80 and highlight 6:
		// min(8, 5) = 5, max(5, 1) = 5, min(5, 3) = 3, so the band covers 3..9.
		range = Math.min(range, mHighlightSpeed / 2.0f);

		if (min)
		{
			return mMarksKeeper.capValue(mHighlightSpeed - range);
		}
		else
		{
			return mMarksKeeper.capValue(mHighlightSpeed + range);
		}
	}

	private void resetRanges()
	{
		if (mHighlightSpeed <= 0)
		{
			mRangesDrawer.setRanges(new ArrayList<VRDialRangeDrawer.RadialRange>());
		}
		else
		{
			List<VRDialRangeDrawer.RadialRange> ranges = new ArrayList<VRDialRangeDrawer.RadialRange>();
			
			float fMin = valueToAngle(getHighlightMinMax(true));
			float fMax = valueToAngle(getHighlightMinMax(false));

			// A range is given as a start angle and a sweep.
			ranges.add(new VRDialRangeDrawer.RadialRange(fMin, fMax - fMin, mRangeHighlightColor));
			
			mRangesDrawer.setRanges(ranges);
		}
	}

	public void setAxisMarksColor(int colorSmall, int colorMid, int colorBig)
	{
		mMarksBigColor = colorBig;
		mMarksMidColor = colorMid;
		mMarksSmallColor = colorSmall;
		resetMarks();
	}

	public void setHighlightColor(int color)
	{
		mRangeHighlightColor = color;
		resetRanges();
	}

	public void setNeedleColors(int top, int bottom)
	{
		mNeedle.setColorTop(top);
		mNeedle.setColorBottom(bottom);
	}

	public void setNeedleTextColor(int color)
	{
		mNeedle.setColorText(color);
	}

	@Override
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);

		// Later drawers paint over earlier ones: band, then axis, then needle.
		mRangesDrawer.draw(canvas);
		mAxisDrawer.draw(canvas);
		mNeedle.draw(canvas);

		// Keeps requesting frames for as long as the needle reports that it still needs a redraw.
		if (mNeedle.isInvalidated())
		{
			invalidate();
		}
	}

	public void setMaxSpeed(int maxSpeed)
	{
		mMarksKeeper.setMax(maxSpeed);
		// Band angles depend on the maximum, so they are rebuilt with the marks.
		resetRanges();
		resetMarks();
		setValue(mLastValue);
	}
	
	public float getMaxSpeed()
	{
		return mMarksKeeper.getMaxValue();
	}

	public float getValue()
	{
		return mLastValue;
	}

	public void setValue(float value)
	{
		wiggleCancel();
	
		// auto-enlarge scale
		if (value > getMaxSpeed())
		{
			// Only grows the scale. A value of 37 on a 0..5 scale calls setMax(74), which gives
			// max 80 with step 10. The inner setValue then sees the last value within the new
			// scale and does not grow it again.
			setMaxSpeed((int)(value * 2.0f));
		}
	
		float cappedValue = mMarksKeeper.capValue(value);
		mLastValue = cappedValue;
		String strValue = mDecimalFormat.format(cappedValue);
		
		mNeedle.setTopText(strValue);
		mNeedle.setAngle(valueToAngle(cappedValue), false);
		invalidate();
	}
	
	public void setNeedleBottomText(String text)
	{
		mNeedle.setBottomText(text);
	}

	private float valueToAngle(float value)
	{
		float needleSpeed = mMarksKeeper.capValue(value) - mMarksKeeper.getMinValue();
		float needleMax = mMarksKeeper.getMaxValue() - mMarksKeeper.getMinValue();

		// Maps linearly onto the sweep. With max 80, a value of 20 gives 185 + 0.25 * 170 = 227.5.
		return getAngleStart() + (needleSpeed / needleMax) * getAngleSweep();
	}

	private float getAngleStart()
	{
		return 185.0f;
	}

	private float getAngleSweep()
	{
		return 170.0f;
	}

	private void wiggleStart()
	{
		float currentValue = mNeedle.getAngle();
		// A tap during a running wiggle keeps the earlier saved angle, so repeated taps do not
		// drift the needle.
		float saveValue = (mWiggleState != WiggleState.NotActive) ? mSavedValue : currentValue;

		// amplitude
		mWiggleAngle = 4;

		// start
		mSavedValue = saveValue;
		mWiggleState = WiggleState.Minus;
		wiggleNextStep();
	}

	private void wiggleNextStep()
	{
		if (mWiggleState == WiggleState.NotActive)
		{
			return;
		}

		final Runnable nextStep = new Runnable()
		{
			public void run()
			{
				wiggleNextStep();
			}
		};

		// Minus swings down, clamped at the start angle, and comes back after 200 ms. Plus swings
		// up, clamped at the arc end, and comes back after 400 ms. Restore puts back the saved
		// angle and posts nothing more.
		if (mWiggleState == WiggleState.Minus)
		{
			mNeedle.setAngle(Math.max(mSavedValue - mWiggleAngle, getAngleStart()));
			mHandler.postDelayed(nextStep, 200);
			mWiggleState = WiggleState.Plus;
			invalidate();
		}
		else if (mWiggleState == WiggleState.Plus)
		{
			mNeedle.setAngle(Math.min(mSavedValue + mWiggleAngle, getAngleStart() + getAngleSweep()));
			mHandler.postDelayed(nextStep, 400);
			mWiggleState = WiggleState.Restore;
			invalidate();
		}
		else if (mWiggleState == WiggleState.Restore)
		{
			mNeedle.setAngle(mSavedValue);
			mWiggleState = WiggleState.NotActive;
			invalidate();
		}
	}

	private void wiggleCancel()
	{
		mWiggleState = WiggleState.NotActive;
	}

	@Override
	public void invalidate()
	{
		// On the main thread it redraws directly; from any other thread it posts the redraw.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			super.invalidate();
		}
		else
		{
			postInvalidate();
		}
	}

	private class BigMarksKeeper
	{
		private int mMin;
		private int mMax;
		private int mStep;

		public BigMarksKeeper()
		{
			mMin = 0;
			mMax = 0;
			mStep = 0;
			setMax(0);
		}

		/** Picks the scale maximum and the step between big marks for the given speed */
		public void setMax(int toSpeed)
		{
			// Values of 5 and below all give the 0..5 scale.
			toSpeed = Math.max(toSpeed, 5);	// at least 5 is needed for drawing typical scale 0,1,2,3,4,5

			mMin = 0;

			if (toSpeed <= 5)
			{
				mMax = 5;
				mStep = 1;
			}
			else if (toSpeed < 10)
			{
				mMax = 10;
				mStep = 1;
			}
			else if (toSpeed < 20)
			{
				mMax = 20;
				mStep = 2;
			}
			else if (toSpeed < 50)
			{
				// In this band the maximum is at least 30 and is rounded up to a multiple of 5.
				// For 37: ceil(7.4) = 8, and 8 * 5 = 40.
				toSpeed = Math.max(toSpeed, 30);
				mStep = 5;
				mMax = (int)Math.ceil(toSpeed / 5.0) * mStep;
			}
			else if (toSpeed < 100)
			{
				toSpeed = Math.max(toSpeed, 80);
				mStep = 10;
				// For 74: ceil(7.4) = 8, and 8 * 10 = 80.
				mMax = (int)Math.ceil(toSpeed / 10.0) * mStep;
			}
			else if (toSpeed < 200)
			{
				toSpeed = Math.max(toSpeed, 130);
				mStep = 20;
				mMax = (int)Math.ceil(toSpeed / 20.0) * mStep;
			}
			else
			{
				mStep = 30;
				// For 250: ceil(8.33) = 9, and 9 * 30 = 270.
				mMax = (int)Math.ceil(toSpeed / 30.0) * mStep;
			}
		}

		public int getMarksCount()
		{
			// setMax always sets a nonzero step, so this division is defined.
			return (mMax - mMin) / mStep;
		}

		public int getStep()
		{
			return mStep;
		}

		public int getMinValue()
		{
			return mMin;
		}

		public float getMaxValue()
		{
			return mMax;
		}

		public float capValue(float value)
		{
			// Clamps to min..max. With a 0..5 scale, 7.3 gives 5 and -2 gives 0.
			return Math.max(Math.min(value, VRDialsSpeedometerView.this.mMarksKeeper.getMaxValue()), VRDialsSpeedometerView.this.mMarksKeeper.getMinValue());
		}
	}
}
