/*
 * Draws a signed dial with labelled marks, three coloured bands and a needle showing the current
 * value. The dial is an arc of 136 degrees centred on 270 and runs from -max to +max. On each
 * onLayout, refreshLayout scales every size from the radius and nests the axis, band and needle
 * circles inside one another. It then hands them to the three drawer objects, which paint in
 * draw(). setValue clamps the value, turns it into an angle and moves the needle, while
 * setValueMax rebuilds the marks and bands and re-applies the last value. A touch starts a short
 * needle wiggle run by Handler callbacks, which any setValue call ends.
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

public class VRDialsPaceView extends View implements View.OnTouchListener
{
	private enum WiggleState
	{
		NotActive, Minus, Plus, Restore
	}

	/**
	 * Degrees trimmed off each end of the half circle, so the dial starts at 202 and sweeps 136
	 * degrees to 338.
	 */
	private final int mOffsetAngle = 22;

	private int mColorMinus = 0xFF880000; 
	private int mColorNearZero = 0xFFBBBBBB; 
	private int mColorPlus = 0xFF008800;
	private int mColor = 0xFFEEEEEE;
	private int mColorNeedleTop = 0xFFCCCCCC;
	private int mColorNeedleBottom = 0xFF888888;
	
	/**
	 * Both stay -1 until resetSizes runs on the first layout, and marks built before then carry
	 * these values.
	 */
	private int mLineWidth = -1;
	private int mMarksHeight = -1;
	private VRDialAxisDrawer mAxisDrawer;
	private VRDialRangeDrawer mRangesDrawer;
	private VRDialNeedleDrawer mNeedle;

	/**
	 * Symmetric limit: values are shown between -mValueMax and +mValueMax.
	 */
	private int mValueMax = 5;

	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis = new VRCircle();
	private VRCircle mOvalRangesOuter = new VRCircle();
	
	private float mLastValue = 0;
	private WiggleState mWiggleState = WiggleState.NotActive;
	private float mWiggleAngle = 0.0f;
	/**
	 * While a wiggle runs, this holds the needle's rest angle in degrees, not a dial value.
	 */
	private float mSavedValue = 0.0f;

	/**
	 * Positive numbers get a '+' prefix and negatives a '-', e.g. 2.3 gives +2.3 and -0.5 gives
	 * -0.5.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("'+'0.0;'-'0.0");
	private Handler mHandler = new Handler();
	
	public VRDialsPaceView(Context context)
	{
		super(context);
		setBackgroundColor(0);
		
		setOnTouchListener(this);
		
		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors(0x99FFFFFF, mColor, mColor);
		
		mRangesDrawer = new VRDialRangeDrawer();

		mNeedle = new VRDialNeedleDrawer();
		mNeedle.setColorText(mColor);
		mNeedle.setColorTop(mColorNeedleTop);
		mNeedle.setColorBottom(mColorNeedleBottom);
		
		setValue(0);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			wiggleStart();
		// Returning false leaves the touch event unconsumed.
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
		// The radius fits half the width and the full height; sizeFactor scales sizes against a
		// 345 px radius, e.g. a 690 x 400 view gives radius 344.
		int radius = Math.min(getWidth()/2,getHeight()) - 1;
		float sizeFactor = radius / 345.0f;
		
		// Must run first, because it sets mLineWidth, mMarksHeight and the text sizes that the
		// insets below read.
		resetSizes(sizeFactor);
		
		// With height 400 and radius 344 the centre is at 372, and it is capped at the bottom
		// edge.
		int centerY = (getHeight() + radius)/2;
		centerY = Math.min(centerY, getHeight()); // to make sure it is never off the screen
		myDialBack.set(getWidth()/2, centerY, radius);

		int advance = mAxisDrawer.getTextMaxSizeOuter() + 1 + mLineWidth/2;
		mOvalAxis.setAndInset(myDialBack, advance);
		
		advance = mMarksHeight + dp(2*sizeFactor);
		mOvalRangesOuter.setAndInset(mOvalAxis, advance);
		
		// The band is a quarter of its outer radius wide, capped at 60 dp scaled, and the needle
		// tip is placed at the band's middle.
		int rangesWidth = (int) (0.25f * mOvalRangesOuter.radius());
		rangesWidth = Math.min(rangesWidth, dp(60*sizeFactor));
		
		VRCircle mNeedleEdge = new VRCircle();
		mNeedleEdge.setAndInset(mOvalRangesOuter, rangesWidth/2);
		
		mAxisDrawer.setOval(mOvalAxis);
		mAxisDrawer.setAngles(getAngleStart(), getAngleSweep());
		mAxisDrawer.setAxisWidth(mLineWidth);
		
		mRangesDrawer.setOuterEdge(mOvalRangesOuter);
		mRangesDrawer.setRangesWidth(rangesWidth);
		
		mNeedle.setNeedleOuterEdge(mNeedleEdge);
		
		invalidate();
	}

	private void resetSizes(float factor)
	{
		mRangesDrawer.setBorderWidth(dp(2*factor));
		mLineWidth = dp(2*factor);
		mMarksHeight = dp(4.5f*factor);
		
		mNeedle.setTopTextSize(dp(15*factor));
		mNeedle.setBottomTextSize(dp(10*factor));
		
		float textSizeDial = dp(16*factor);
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

	private void resetMarks()
	{
		List<VRDialAxisDrawer.AxisMark> marks = new ArrayList<VRDialAxisDrawer.AxisMark>();
		
		int startAngle = (int) getAngleStart();
		int angleTotalSweep = (int) getAngleSweep();
		
		// Eleven marks are used for a maximum of 5 or more, otherwise seven; zeroColorFactor is
		// how many mark steps the zero band reaches on each side of zero.
		int noOfMarks = mValueMax >= 5 ? 11 : 7;
		int zeroColorFactor = mValueMax >= 5 ? 1 : 1;
		int w = mLineWidth;
		int h = mMarksHeight;
		
		float angleStep = (float)angleTotalSweep/(float)(noOfMarks-1);
		
		// With 11 marks, max is 5 and angleStep is 13.6, so i runs from -5 to 5 and mark j sits at
		// 202 + (j-1)*13.6. Labels are mValueMax*i/max truncated, so a maximum of 5 is labelled -5
		// to +5.
		int max = (int) (noOfMarks/2.0f);
		for (int i = -max, j = 0; i<=max; i++)
		{
			j++;
			VRDialAxisDrawer.AxisMark m = new VRDialAxisDrawer.AxisMark(w,h,startAngle + (j-1)*angleStep);
			marks.add(m);
			int descriptioValue = (int) (mValueMax * i * 1.0f / max);
			m.setOuterText("" + (descriptioValue>0 ? "+" : "") + descriptioValue);
		}		
		mAxisDrawer.setMarks(marks);
		
		List<VRDialRangeDrawer.RadialRange> ranges = new ArrayList<VRDialRangeDrawer.RadialRange>();
		
		// Zero lies at 270, so with 11 marks the zero band spans 256.4 to 283.6, the minus band
		// 202 to 256.4 and the plus band 283.6 to 338.
		float degreeZero = startAngle + angleTotalSweep/2;
		float anglePlusColorStart = degreeZero + zeroColorFactor * angleStep;
		float angleZeroColorStart = degreeZero - zeroColorFactor * angleStep;
		float end = startAngle + angleTotalSweep;
		
		ranges.add(new VRDialRangeDrawer.RadialRange(startAngle,angleZeroColorStart-startAngle,mColorMinus));
		ranges.add(new VRDialRangeDrawer.RadialRange(angleZeroColorStart,anglePlusColorStart-angleZeroColorStart,mColorNearZero));
		ranges.add(new VRDialRangeDrawer.RadialRange(anglePlusColorStart,end-anglePlusColorStart,mColorPlus));
		
		mRangesDrawer.setRanges(ranges);
	}

	public void setColors(int colorCircle, int colorMarks, int colorText)
	{
		mAxisDrawer.setColors(colorCircle, colorMarks, colorText);
		mColor = colorText;
	}

	public void setNeedleColors(int top, int bottom)
	{
		mNeedle.setColorTop(top);
		mNeedle.setColorBottom(bottom);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		mAxisDrawer.draw(canvas);
		mRangesDrawer.draw(canvas);
		mNeedle.draw(canvas);
		// The needle paints last, on top, and the view asks for another frame while the needle
		// reports itself invalidated.
		if (mNeedle.isInvalidated())
			invalidate(); // invalidate if still needs a redraw
	}
	
	public void setValueMax(float value)
	{
		// The sign and fraction are dropped, e.g. -7.8 gives 7; re-applying mLastValue clamps it
		// to the new range and moves the needle.
		mValueMax = (int) Math.abs(value);
		resetMarks();
		setValue(mLastValue);
		mNeedle.setTopMeasurementText(mDecimalFormat.format(-mValueMax));
	}

	public float getValue()
	{
		return mLastValue;
	}

	public void setValue(float originalValue)
	{
		setValue(originalValue, true);
	}
	
	public void setValue(float originalValue, boolean animated)
	{
		// Ends any running wiggle, so its next posted step returns at once.
		wiggleCancel();
		
		// The needle uses the clamped value while the text shows the original, so 8 with a maximum
		// of 5 points at +5 but reads +8.0. Zero is written as a plain 0 rather than +0.0.
		float normalisedValue = Math.max(Math.min(originalValue, mValueMax),-mValueMax);
		mLastValue = normalisedValue;
		
		String s = originalValue==0 ? "0" : mDecimalFormat.format(originalValue);
		mNeedle.setTopText(s);
		mNeedle.setAngle(valueToAngle(normalisedValue), animated);

		invalidate();
	}

	public void setNeedleBottomText(String s)
	{
		mNeedle.setBottomText(s);
	}
	
	private float valueToAngle(float value)
	{
		// Shifts the clamped value into 0..2*max and maps it linearly onto the sweep, e.g. a
		// maximum of 5 and a value of 2.5 give 202 + 0.75*136 = 304 degrees.
		float rValue = Math.max(Math.min(value,  mValueMax), -mValueMax) - -mValueMax;
		float rRange = 2*mValueMax;
		return getAngleStart() + (rValue/rRange) * getAngleSweep();
	}
	
	private void wiggleStart()
	{
		// A wiggle already under way has moved the needle, so its saved rest angle is kept instead
		// of the current one.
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
	
	/**
	 * Each step moves the needle and posts the next. It goes 4 degrees below rest (not before the
	 * start) for 200 ms, then 4 above (not past the end) for 400 ms, then back to rest; NotActive
	 * stops the chain.
	 */
	private void wiggleNextStep()
	{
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
		// Lets values be set from any thread, because off the main thread the redraw is posted
		// instead.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) 
			super.invalidate();
		else
			postInvalidate();
	}
	
	int dp(float f)
	{
		// Converts a dp size to whole pixels using this view's resources.
		return Draw.dpToPixel(getResources(), f);
	}

}
