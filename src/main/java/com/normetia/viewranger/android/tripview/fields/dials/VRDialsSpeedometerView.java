/*
 * Draws a speedometer arc of 170 degrees from 185 to 355, with labelled big marks from 0 up to a
 * rounded maximum and small and mid marks between them. It also shows an optional highlighted
 * speed band and a needle at the current speed. BigMarksKeeper owns the scale: it rounds a
 * requested maximum up to a tidy maximum and step, and those values drive the marks, the band
 * angles and the value-to-angle mapping. A speed above the maximum first doubles the scale. On
 * layout, sizes are scaled from the radius and nested circles go to the axis, range and needle
 * drawers; a touch starts a timed needle wiggle that setValue cancels.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.controls.Draw;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VRDialsSpeedometerView extends View implements View.OnTouchListener
{
	private enum WiggleState
	{
		NotActive, Minus, Plus, Restore
	}

	private final int mOffsetAngle = 5;
	/**
	 * The speed marked by a band; zero or less shows no band.
	 */
	private float mHighlightSpeed = 0f;
	
	private int mColor = 0xFFEEEEEE;
	private int mColorNeedleTop = 0xFFCCCCCC;
	private int mColorNeedleBottom = 0xFF888888;
	private int mMarksBigColor = 0xFFEEEEEE;
	private int mMarksMidColor = 0xFFEEEEEE;
	private int mMarksSmallColor = 0xFF555555;
	
	private int mRangeHighlightColor = 0xFF303030;
	
	/**
	 * Both stay -1 until the first layout sets them.
	 */
	private int mLineWidth = -1;
	private int mMarksHeight = -1;
	private VRDialAxisDrawer mAxisDrawer;
	private VRDialRangeDrawer mRangesDrawer;
	private VRDialNeedleDrawer mNeedle;
	
	/**
	 * Created along with the fields, so the scale is 0..5 in steps of 1 until setMaxSpeed is
	 * called.
	 */
	private BigMarksKeeper mMarksKeeper = new BigMarksKeeper();

	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis = new VRCircle();
	private VRCircle mOvalRangesOuter = new VRCircle();
	
	private float mLastValue = 0;
	private WiggleState mWiggleState = WiggleState.NotActive;
	private float mWiggleAngle = 0.0f;
	private float mSavedValue = 0.0f;

	/**
	 * One decimal place, e.g. 12.34 is shown as 12.3.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");
	private Handler mHandler = new Handler();
	
	public VRDialsSpeedometerView(Context context)
	{
		super(context);
		setBackgroundColor(0);
		
		setOnTouchListener(this);
		
		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors(0, mColor, mColor);
		
		mRangesDrawer = new VRDialRangeDrawer();

		mNeedle = new VRDialNeedleDrawer();
		mNeedle.setColorText(mColor);
		mNeedle.setColorTop(mColorNeedleTop);
		mNeedle.setColorBottom(mColorNeedleBottom);
		mNeedle.setTopMeasurementText("000");
		
		setValue(0);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			wiggleStart();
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
		// Fits half the width and the full height; sizeFactor scales sizes against a 345 px
		// reference radius.
		int radius = Math.min(getWidth()/2,getHeight()) - 1;
		float sizeFactor = radius / 345.0f;
		
		// Runs first, because the insets and band width below read the line width, mark height and
		// needle text sizes it sets.
		resetSizes(sizeFactor);
		
		int centerY = (getHeight() + radius)/2;
		centerY = Math.min(centerY, getHeight()); // to make sure it is never off the screen
		myDialBack.set(getWidth()/2, centerY, radius);

		int advance = mAxisDrawer.getTextMaxSizeOuter() + 1 + mLineWidth/2;
		mOvalAxis.setAndInset(myDialBack, advance);
		mOvalRangesOuter.setAndInset(mOvalAxis, mMarksHeight + dp(1*sizeFactor));
		
		// The band fills inward from its outer edge and leaves 1.5 times the two needle text sizes
		// uncovered at the centre, e.g. radius 300 with text sizes 18 and 11 gives a width of 256.
		float rangesWidth = mOvalRangesOuter.radius() - 1.5f*(mNeedle.getTopTextSize() + mNeedle.getBottomTextSize());
		
		VRCircle mNeedleEdge = new VRCircle();
		// The needle tip ends 2 dp scaled inside the axis circle.
		mNeedleEdge.setAndInset(mOvalAxis, dp(2*sizeFactor));
		
		mAxisDrawer.setOval(mOvalAxis);
		mAxisDrawer.setAngles(getAngleStart(), getAngleSweep());
		mAxisDrawer.setAxisWidth(mLineWidth);
		
		mRangesDrawer.setOuterEdge(mOvalRangesOuter);
		mRangesDrawer.setRangesWidth((int) rangesWidth);
		
		mNeedle.setNeedleOuterEdge(mNeedleEdge);
		
		invalidate();
	}

	private void resetSizes(float factor)
	{
		mRangesDrawer.setBorderWidth(dp(2*factor));
		mLineWidth = dp(1.5f*factor);
		mMarksHeight = dp(7*factor);
		
		mNeedle.setTopTextSize(dp(18*factor));
		mNeedle.setBottomTextSize(dp(11*factor));
		
		float textSizeDial = dp(17*factor);
		mAxisDrawer.setTextSizes(textSizeDial,textSizeDial);
		
		resetMarks();
	}

	private float getAngleStart()
	{
		return 180+mOffsetAngle;
	}
	
	private float getAngleSweep()
	{
		return 180-(2*mOffsetAngle);
	}

	/**
	 * Five small marks divide each gap between big marks into sixths.
	 */
	private static final int SMALL_MARKS_BETWEEN_TWO_BIG = 6;
	
	private void resetMarks()
	{
		List<VRDialAxisDrawer.AxisMark> marks = new ArrayList<VRDialAxisDrawer.AxisMark>();
		
		int startAngle = (int) getAngleStart();
		int angleTotalSweep = (int) getAngleSweep();
		
		int w = mLineWidth;
		int h = mMarksHeight;

		float lastBigMarkAngle = startAngle;
		
		// getMarksCount counts intervals, so there is one more big mark, e.g. max 140 with step 20
		// gives 8 big marks labelled 0, 20 ... 140, spaced 170/7 degrees apart.
		int bigMarksCount = mMarksKeeper.getMarksCount()+1;
		float angleStep = (float)angleTotalSweep/(float)(bigMarksCount-1);
		for (int i = 0; i < bigMarksCount; i++)
		{
			float angle = startAngle + i*angleStep;
			
			// Big marks are 2.5 times as wide and twice as high as small ones, truncated, e.g. a
			// line width of 2 gives 5.
			VRDialAxisDrawer.AxisMark m = new VRDialAxisDrawer.AxisMark((int)(w*2.5),h*2,angle);
			marks.add(m);
			int textValue = mMarksKeeper.getMinValue() + mMarksKeeper.getStep()*i;
			m.setInnerText("" + textValue);
			m.setOverrideColor(mMarksBigColor);
			if (i>0)
			{
				// From the second big mark on, the gap back to the previous one gets five small
				// marks and a mid mark at its half. The mid mark falls on the third small mark's
				// angle and is added after it.
				float smallStepAngle = (angle - lastBigMarkAngle) / (SMALL_MARKS_BETWEEN_TWO_BIG);
				for (int k=1;k<SMALL_MARKS_BETWEEN_TWO_BIG;k++)
				{
					VRDialAxisDrawer.AxisMark small = new VRDialAxisDrawer.AxisMark(w,h,lastBigMarkAngle + k*smallStepAngle);
					small.setOverrideColor(mMarksSmallColor);
					marks.add(small);
				}
				VRDialAxisDrawer.AxisMark mid = new VRDialAxisDrawer.AxisMark(w*2,h,(lastBigMarkAngle+angle)/2.0f);
				mid.setOverrideColor(mMarksMidColor);
				marks.add(mid);
			}
			
			lastBigMarkAngle = angle;
		}		
		mAxisDrawer.setMarks(marks);
	}

	public void setHighlightSpeed(float value)
	{
		mHighlightSpeed = value;
		resetRanges();
	}
	
	private float getHighlightMinMax(boolean isMin)
	{
		// The band's half-width is a tenth of the maximum kept within 1..5, then at most half the
		// highlight speed, so the lower edge stays above zero. For example, max 40 with highlight
		// 12 gives 8..16, and highlight 1 gives 0.5..1.5; both ends are then clamped to the scale.
		float rangeHalf = Math.max(Math.min(getMaxSpeed() * 0.1f, 5), 1);
		rangeHalf = Math.min(rangeHalf, mHighlightSpeed/2);
		return isMin ? mMarksKeeper.capValue(mHighlightSpeed - rangeHalf) : mMarksKeeper.capValue(mHighlightSpeed + rangeHalf);
	}
	
	private void resetRanges()
	{
		if (mHighlightSpeed <= 0)
		{
			// An empty list clears any earlier band.
			mRangesDrawer.setRanges(new ArrayList<VRDialRangeDrawer.RadialRange>());
		}
		else
		{
			List<VRDialRangeDrawer.RadialRange> ranges = new ArrayList<VRDialRangeDrawer.RadialRange>();
			float angleMin = valueToAngle(getHighlightMinMax(true));
			float angleMax = valueToAngle(getHighlightMinMax(false));
			ranges.add(new VRDialRangeDrawer.RadialRange(angleMin,angleMax-angleMin,mRangeHighlightColor));
			mRangesDrawer.setRanges(ranges);
		}
	}

	public void setAxisMarksColor(int small, int mid, int big)
	{
		// Colours are copied into each mark as it is built, so the marks are rebuilt to apply
		// them.
		mMarksBigColor = big;
		mMarksMidColor = mid;
		mMarksSmallColor = small;
		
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
		// The band paints first, so the marks and then the needle draw over it.
		mRangesDrawer.draw(canvas);
		mAxisDrawer.draw(canvas);
		mNeedle.draw(canvas);
		if (mNeedle.isInvalidated())
			invalidate(); // invalidate if still needs a redraw
	}
	
	public void setMaxSpeed(int targetSpeed)
	{
		// The band and marks are rebuilt from the new scale, then the last value is clamped again
		// and the needle moved.
		mMarksKeeper.setMax(targetSpeed);
		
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
		
		if (value > getMaxSpeed())
		{
			// A speed past the scale doubles it, e.g. 12.3 asks for 24 and gets a 0..30 scale. The
			// nested setValue(mLastValue) uses the older, smaller value, so it does not recurse
			// further.
			setMaxSpeed((int) (value*2));
		}
		
		// Clamps to 0..max, so negative speeds show as 0.
		value = mMarksKeeper.capValue(value);
		
		mLastValue = value;
		String s = mDecimalFormat.format(value);
		mNeedle.setTopText(s);
		// The needle is set without animation.
		mNeedle.setAngle(valueToAngle(value), false);
		invalidate();
	}

	public void setNeedleBottomText(String s)
	{
		mNeedle.setBottomText(s);
	}
	
	private float valueToAngle(float value)
	{
		float rValue = mMarksKeeper.capValue(value) - mMarksKeeper.getMinValue();
		float rRange = mMarksKeeper.getMaxValue() - mMarksKeeper.getMinValue();
		// Maps the clamped speed linearly from 0..max onto the sweep, e.g. 12 on a 0..30 scale
		// gives 185 + 0.4*170 = 253 degrees; the scale is at least 0..5, so rRange is never zero.
		return getAngleStart() + (rValue/rRange) * getAngleSweep();
	}
	
	private void wiggleStart()
	{
		// This is the needle angle in degrees, and a wiggle already under way keeps its saved rest
		// angle rather than the displaced one.
		float currValue = mNeedle.getAngle();
		
		if (mWiggleState != WiggleState.NotActive)
		{
			// continue where we left
			currValue = mSavedValue;
		}
		mWiggleAngle = 4.0f;
		mSavedValue = currValue;
		
		mWiggleState = WiggleState.Minus;
		wiggleNextStep();
	}
	
	private void wiggleNextStep()
	{
		// Moves the needle 4 degrees back (not before the start) and posts the next step after 200
		// ms. It then goes 4 degrees forward (not past the end) for 400 ms, then back to rest;
		// wiggleCancel stops the chain at the next posted step.
		if (mWiggleState == WiggleState.NotActive)
			return;
		
		Runnable r = new Runnable()
		{
			public void run()
			{
				wiggleNextStep();
			}
		};
		
		if (mWiggleState == WiggleState.Minus)
		{
			mNeedle.setAngle(Math.max(mSavedValue-mWiggleAngle,getAngleStart()));
			mHandler.postDelayed(r, 200);
			mWiggleState = WiggleState.Plus;
			invalidate();
		}
		else if (mWiggleState == WiggleState.Plus)
		{
			mNeedle.setAngle(Math.min(mSavedValue+mWiggleAngle,getAngleStart()+getAngleSweep()));
			mHandler.postDelayed(r, 400);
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
		// Off the main thread the redraw is posted, so speeds can be set from any thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) 
			super.invalidate();
		else
			postInvalidate();
	}
	
	/**
	 * Holds the scale: a minimum fixed at 0, a rounded maximum and the label step.
	 */
	private class BigMarksKeeper
	{
		private int mMin = 0;
		private int mMax = 0;
		private int mStep = 0;
		
		public BigMarksKeeper()
		{
			setMax(0);
		}

		/**
		 * Rounds a request up to a tidy scale of at least 5, with a floor in the tiers from 20 to
		 * 200. For example, 7 gives 10 step 1, 15 gives 20 step 2, 25 gives 30 step 5, 37 gives 40
		 * step 5, 55 gives 80 step 10, 120 gives 140 step 20, and 250 gives 270 step 30.
		 */
		public void setMax(int maxGiven)
		{
			// output: max, step
			
			maxGiven = Math.max(maxGiven, 5);
			
			mMin = 0;
			
			if (maxGiven <= 5)
			{ 
				mMax = 5; 
				mStep = 1; 
			} 
			else if (maxGiven < 10)
			{ 
				mMax = 10; 
				mStep = 1; 
			} 
			else if (maxGiven < 20) 
			{ 
				mMax = 20; 
				mStep = 2; 
			} 
			else if (maxGiven < 50)
			{
				maxGiven = Math.max(maxGiven, 30);
				mStep = 5;
				int noOfMarks = (int) Math.ceil((double) maxGiven / mStep);
				mMax = mStep * noOfMarks;
			}
			else if (maxGiven < 100)
			{
				maxGiven = Math.max(maxGiven, 80);
				mStep = 10;
				int noOfMarks = (int) Math.ceil((double) maxGiven / mStep);
				mMax = mStep * noOfMarks;
			}
			else if (maxGiven < 200)
			{
				maxGiven = Math.max(maxGiven, 130);
				mStep = 20;
				int noOfMarks = (int) Math.ceil((double) maxGiven / mStep);
				mMax = mStep * noOfMarks;
			} 
			else
			{
				mStep = 30;
				int noOfMarks = (int) Math.ceil((double) maxGiven / mStep);
				mMax = mStep * noOfMarks;
			}
		}

		/**
		 * setMax always leaves mStep nonzero.
		 */
		public int getMarksCount()
		{
			// Counts step intervals, e.g. 0..30 in steps of 5 gives 6.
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
		
		public float capValue(float maxv)
		{
			// Clamps a speed into the range from 0 to max of the view's keeper, which is this
			// instance.
			return Math.max(Math.min(maxv, VRDialsSpeedometerView.this.mMarksKeeper.getMaxValue()),
							VRDialsSpeedometerView.this.mMarksKeeper.getMinValue());
		}
	}
	
	int dp(float f)
	{
		// Converts a dp size to whole pixels using this view's resources.
		return Draw.dpToPixel(getResources(), f);
	}

}
