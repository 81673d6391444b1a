/*
 * Draws a 12-hour analogue clock with hour, minute and optional seconds needles, a ring of marks
 * numbered 12 and 1 to 11, and a text label inside the dial. All geometry comes from the view
 * size: refreshLayout scales line widths and fonts, places the circles the needles reach to, and
 * computes the label rectangle. setValue turns hours, minutes and seconds into needle angles and
 * highlight arcs and refreshes the label. A touch starts a short wiggle of the hour and minute
 * needles, run step by step through the Handler. The next setValue stops that wiggle.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.VRTimeSpan;
import com.normetia.viewranger.ui.tripfields.fields.VRAutoSizedLabelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VRDialsClockView extends ViewGroup
{
	// -- Public enums:
	public enum HighlightMode
	{
		/**
		 * Picks the needle whose angle ends the highlighted arc of marks; Disabled switches the
		 * marks filter off.
		 */
		Disabled,
		Seconds,
		Minutes
	}

	// -- Private enums:
	private enum WiggleState
	{
		/**
		 * Wiggle steps run in this order, one step per Handler callback: Minus, then Plus, then
		 * Restore, then back to NotActive.
		 */
		NotActive,
		Minus,
		Plus,
		Restore
	}
	
	// -- Fields:
	private VRAutoSizedLabelView mLabel;
	private DecimalFormat mDecimalFormat;
	private VRDialAxisDrawer mAxisDrawer;
	/**
	 * Default colour given to the label, axis, every needle and the small marks when the view is
	 * built.
	 */
	private int mColorSmallMarks = 0xffEEEEEE;
	private VRDialNeedleDrawer mNeedleHours;
	private VRDialNeedleDrawer mNeedleMins;
	private VRDialNeedleDrawer mNeedleSecs;
	/**
	 * Both filters colour the region between two angles that setValue sets; one acts on the marks
	 * and the other on the hour numbers.
	 */
	private VRRadialColorFilter mMarksHighlightFilter;
	private VRRadialColorFilter mTextHighlightFilter;
	/**
	 * Both stay -1 until resetSizes runs from layout, so marks built in the constructor use these
	 * placeholder sizes.
	 */
	private int mLineWidth = -1;
	private int mMarksBigHeight = -1;
	private HighlightMode mHighlightMode = HighlightMode.Disabled;
	private boolean mShowSeconds = true;
	
	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis = new VRCircle();
	private Rect mLabelRect = new Rect();
	private float mDialsSpace = 0f; // dist from axis text to needle

	/**
	 * Stored after wrapping, so hours stay within 0 to 11 and minutes and seconds within 0 to 59.
	 */
	private int mLastValueHour = 0;
	private int mLastValueMin = 0;
	private int mLastValueSecs = 0;

	// Wiggle mechanism:
	private WiggleState mWiggleState = WiggleState.NotActive;
	/**
	 * Needle angles taken when a wiggle starts; the Restore step puts the needles back to these.
	 */
	private float mSavedAngleHour = 0f;
	private float mSavedAngleMins = 0f;
	private float mSavedAngleSecs = 0f;
	/**
	 * Bound to the looper of the thread that builds the view, which runs the delayed wiggle steps.
	 */
	private Handler mHandler = new Handler();

	public VRDialsClockView (Context context)
	{
		super (context);

		mLabel = new VRAutoSizedLabelView (context);
		mLabel.setTextColor (mColorSmallMarks, mColorSmallMarks);
		mLabel.setTypeface (Typeface.create (Typeface.MONOSPACE, Typeface.BOLD));
		mLabel.setMinTextHeightToDraw (ScreenUtils.dp (8));
		mLabel.setVAlign (VRAutoSizedLabelView.VAlign.Bottom);
		addView (mLabel);

		mDecimalFormat = new DecimalFormat ("00");

		setBackgroundColor (0);

		// --------- Axis drawer
		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors (0, mColorSmallMarks, mColorSmallMarks);

		// --------- Hours needle
		mNeedleHours = new VRDialNeedleDrawer();
		mNeedleHours.setNeedleStyle (VRDialNeedleDrawer.NeedleStyle.SimpleNoText);
		mNeedleHours.setColorTop (mColorSmallMarks);
		mNeedleHours.setColorBottom (mColorSmallMarks);

		// --------- Minutes needle
		mNeedleMins = new VRDialNeedleDrawer();
		mNeedleMins.setNeedleStyle (VRDialNeedleDrawer.NeedleStyle.SimpleNoText); // SimpleNoText
		mNeedleMins.setDrawCenterDisc (true);
		mNeedleMins.setColorTop (mColorSmallMarks);
		mNeedleMins.setColorBottom (mColorSmallMarks);

		// --------- Seconds needle
		mNeedleSecs = new VRDialNeedleDrawer();
		mNeedleSecs.setNeedleStyle (VRDialNeedleDrawer.NeedleStyle.Line);
		mNeedleSecs.setColorTop (mColorSmallMarks);
		mNeedleSecs.setColorBottom (mColorSmallMarks);

		// --------- Highlight colors
		mMarksHighlightFilter = new VRRadialColorFilter();
		mTextHighlightFilter = new VRRadialColorFilter();

		// --------- Marks and values
		setMarks();
		// With a null label this shows "0:00:00" and points every needle at the 12 mark.
		setValue(0, 0, 0, null);
		
		// Wiggle each time we touch:
		setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Only the first touch of a gesture wiggles; returning false leaves the event
				// unconsumed.
				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
					wiggleStart();
					
				return false;
			}
		});
	} // end ctor

	private void resetSizes (float vixelsFontBase)
	{
		// Sizes are designed for a radius of 287; for a radius of 143.5 the scale is 0.5, giving a
		// 1.25 line width and 9.5 font size before ScreenUtils.dp.
		float r = 287;
		float scale = vixelsFontBase / r;

		mLineWidth = ScreenUtils.dp (scale * 2.5f);
		mMarksBigHeight = ScreenUtils.dp (scale * 9);
		int fontSizeToUse = ScreenUtils.dp (scale * 19);

		mLabel.setMaxTextSize (ScreenUtils.dp (24));

		mDialsSpace = ScreenUtils.dp (scale * 3);

		mAxisDrawer.setTextSizes (fontSizeToUse, fontSizeToUse);
		mAxisDrawer.setAxisWidth (mLineWidth);

		setMarks();
	} // end resetSizes ()

	private void refreshLayout()
	{
		// Radius is half the smaller side minus a 3 dp margin; a 300x200 view gives 100 - dp(3).
		float vixelsFontBase = Math.min (getWidth() / 2, getHeight() / 2) - ScreenUtils.dp (3);
		resetSizes (vixelsFontBase);

		myDialBack.set (getWidth() / 2, getHeight() / 2, vixelsFontBase);
		// Inset by half the line width so the axis stroke stays inside the back circle.
		mOvalAxis.setAndInset (myDialBack,  mLineWidth / 2);
		mAxisDrawer.setOval (mOvalAxis);
		mAxisDrawer.setAngles (getAngleStart(), getAngleSweep());

		VRCircle outerEdge = new VRCircle();
		// Needle tips stop inside the big marks, the numbers and the dial gap.
		outerEdge.setAndInset (mOvalAxis, mMarksBigHeight + mAxisDrawer.getTextMaxSizeInner() + mDialsSpace);
		mNeedleMins.setNeedleOuterEdge (outerEdge);
		mNeedleSecs.setNeedleOuterEdge (outerEdge); // Same!
		
		// The label rectangle is below the hours needle centre.
		// The hours needle is inset by 30% of the mins needle radius.
		VRCircle outerEdgeHours = new VRCircle();
		outerEdgeHours.setAndInset (outerEdge, outerEdge.radius() * 0.3f);
		mNeedleHours.setNeedleOuterEdge (outerEdgeHours);
		
		final double K_DIAG_SQR2 = 1.414213562;
		final double K_SCALE = 0.9;
		final float K_SCALE_H = 0.7f;
		// For an outerEdge radius of 100: diagonal 141, width 126, half diagonal 70, height 49,
		// and the top sits 21 below the hour-needle centre, so the bottom lands 70 below it.
		int labelDiag = (int) (outerEdge.radius() * K_DIAG_SQR2);
		int labelWidth = (int) (labelDiag * K_SCALE);
		int labelHalfDiag = (int) (labelDiag / 2f);
		int labelHeight = (int) (labelHalfDiag * K_SCALE_H);
		int labelLeft = outerEdgeHours.centerXint() - labelWidth / 2;
		int labelTop = outerEdgeHours.centerYint() + (labelHalfDiag - labelHeight);
		mLabelRect.set (labelLeft, labelTop, labelLeft + labelWidth, labelTop + labelHeight);
		
		mLabel.layout (labelLeft, labelTop, labelLeft + labelWidth, labelTop + labelHeight);
		
		invalidate();
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		refreshLayout();
		
		// Lays the label out again from the rectangle that refreshLayout has just stored.
		mLabel.layout (mLabelRect.left, mLabelRect.top, mLabelRect.right, mLabelRect.bottom);
	}
	
	private void setMarks()
	{
		List<VRDialAxisDrawer.AxisMark> marks = new ArrayList<VRDialAxisDrawer.AxisMark>();

		// Small marks between the numbers:
		for (int angle = -90; angle <= 269; angle += 6)
		{
			// The step of 6 gives 60 positions from -90 to 264; skipping multiples of 30 leaves 48
			// small marks of half height.
			if (angle % 30 != 0)
			{
				VRDialAxisDrawer.AxisMark markSmall = new VRDialAxisDrawer.AxisMark(
					mLineWidth,
					mMarksBigHeight >> 1,
					angle);
	
				markSmall.setOverrideColor (mColorSmallMarks);
				markSmall.setMarkColorFiter (mMarksHighlightFilter);
	
				marks.add (markSmall);
			} // end if no 30 mod
		} // end for

		// Bigger marks with numbers:
		int startHour = 12;
		// Twelve big marks from -90 to 240, labelled 12 at -90 and then 1 to 11 clockwise.
		for (int angle = -90; angle <= 269; angle += 30)
		{
			VRDialAxisDrawer.AxisMark markBig = new VRDialAxisDrawer.AxisMark(
				mLineWidth * 2,
				mMarksBigHeight,
				angle);
			markBig.setInnerText (String.valueOf (startHour));
			markBig.setMarkColorFiter (mMarksHighlightFilter);
			markBig.setTextColorFilter (mTextHighlightFilter);

			marks.add (markBig);

			if (startHour == 12)
				startHour = 1;
			else
				startHour++;
		} // end for

		// The list is rebuilt in full, so size or colour changes reach the marks only through
		// another setMarks call.
		mAxisDrawer.setMarks (marks);
	} // end setMarks ()

	// -------- Colors
	// Label typeface:
	public void setLabelTypeface (Typeface typeface)
	{
		mLabel.setTypeface (typeface);
	} // end setLabelTypeface ()
	
	// Small marks color:
	public void setSmallMarksColor (int colorMarks)
	{
		// Only the small marks are rebuilt; the label, axis and needles keep the colour they
		// already have.
		mColorSmallMarks = colorMarks;

		setMarks();
	} // end setSmallMarksColor ()

	// Back color, marks color, text color, label color:
	public void setColors(int colorBack, int colorMarks, int colorText, int colorLabel)
	{
		mAxisDrawer.setColors(colorBack, colorMarks, colorText);
		mLabel.setTextColor (colorLabel, colorLabel);
	}

	// Top color, bottom color:
	public void setHoursNeedleColors (int colorFill, int colorBottom)
	{
		mNeedleHours.setColorTop (colorFill);
		mNeedleHours.setColorBottom (colorBottom);
	} // end setHoursNeedleColors ()
	
	// Top color, bottom color:
	public void setMinsNeedleColors (int colorFill, int colorBottom)
	{
		mNeedleMins.setColorTop (colorFill);
		mNeedleMins.setColorBottom (colorBottom);
	} // end setMinsNeedleColors ()

	// Top color, bottom color:
	public void setSecondsNeedleColors (int colorFill, int colorBottom)
	{
		mNeedleSecs.setColorTop (colorFill);
		mNeedleSecs.setColorBottom (colorBottom);
	} // end setSecondsNeedleColors ()
	
	// Highlight color for marks and numbers:
	public void setHighlightColor (int colorHighlight)
	{
		mMarksHighlightFilter.setColor (colorHighlight);
		mTextHighlightFilter.setColor (colorHighlight);
	}

	// -------- Highlight Mode
	public VRDialsClockView.HighlightMode getHighlightMode()
	{
		return mHighlightMode;
	}
	public void setHighlightMode(VRDialsClockView.HighlightMode newMode)
	{
		mHighlightMode = newMode;
		// Only the marks filter is toggled here, and the highlight angles are recomputed only in
		// setValue, so a new mode shows its arc after the next setValue.
		mMarksHighlightFilter.setActive(newMode != HighlightMode.Disabled);
		invalidate();
	}

	public void setShowSeconds (boolean onOff)
	{
		// Does not invalidate; the change appears on the next draw.
		mShowSeconds = onOff;
	}

	public void setHighLightNumbersAsWell (boolean onOff)
	{
		mTextHighlightFilter.setActive(onOff);
	}

	@Override
	public void draw (Canvas canvas)
	{
		// super.draw is not called, so the background and the child label are drawn here by hand,
		// axis first so that everything else paints over it.
		mAxisDrawer.draw (canvas);
		
		canvas.save();
		
		// The label draws in its own coordinates, so the canvas is moved to the label's layout
		// origin and then restored.
		canvas.translate (mLabel.getLeft(), mLabel.getTop());
		mLabel.draw (canvas);
		
		canvas.restore();

		// Drawn before the hour and minute needles so it appears underneath them.
		if (mShowSeconds)
			mNeedleSecs.draw(canvas);

		mNeedleHours.draw(canvas);
		mNeedleMins.draw (canvas);

		// Keeps requesting frames while any needle reports it still needs redrawing.
		if (mNeedleHours.isInvalidated() ||
			mNeedleMins.isInvalidated() ||
			mNeedleSecs.isInvalidated())
		{
			invalidate();
		}
	} // end draw ()

	public float getValueHour()
	{
		return mLastValueHour;
	}

	public float getValueMins()
	{
		return mLastValueMin;
	}

	public float getValueSecs()
	{
		return mLastValueSecs;
	}

	/**
	 * @param hour 0-11
	 * @param mins 0-59
	 * @param secs 0-59
	 * @param unitsLabel  Label text; null = show the time as h:mm:ss
	 **/
	public void setValue (int hour, int mins, int secs, String unitsLabel)
	{
		// Wraps out-of-range input, for example 14:75:61 becomes hour 2, minute 15, second 1.
		hour %= 12;
		mins %= 60;
		secs %= 60;

		mLastValueHour = hour;
		mLastValueMin = mins;
		mLastValueSecs = secs;
		
		float angleStart = getAngleStart();

		//  ---------  Calculate angles for needles:
		boolean isAnimated = true;
		// For 3:30:00: the hour angle is (3 + 0.5) / 12 * 360 - 90 = 15 and the minute angle is
		// 180 - 90 = 90.
		float angleHour = (hour + mins / 60f) / 12f * 360f + angleStart;
		float angleMins = (mins + secs / 60f) / 60f * 360f + angleStart;
		float angleSecs = secs / 60f * 360f + angleStart;

		mNeedleHours.setAngle (angleHour);
		mNeedleMins.setAngle (angleMins);
		// Only the seconds needle is given an explicit animation flag.
		mNeedleSecs.setAngle (angleSecs, isAnimated);

		// ---- Highlight:
		float angleHighlightEnd = angleMins;

		// Minutes ends the arc at the minute needle, Seconds at the second needle, and Disabled at
		// 0.
		if (mHighlightMode == HighlightMode.Seconds)
			angleHighlightEnd = angleSecs;
		else
		if (mHighlightMode != HighlightMode.Minutes)
			angleHighlightEnd = 0f;

		mMarksHighlightFilter.setDegreesFromTo (angleStart, angleHighlightEnd);

		// Each hour is 30 degrees, so at hour 3 the number highlight runs from -88 to 0, covering
		// 12, 1 and 2 but not 3.
		float angleText = angleStart + hour * 30;

		// Start the number highlight slightly after the start angle:
		mTextHighlightFilter.setDegreesFromTo (angleStart + 2f, angleText);

		// With no units label the text is h:mm:ss, for example "3:05:09", since the format pads to
		// two digits.
		if (unitsLabel != null)
			mLabel.setText (unitsLabel);
		else
			mLabel.setText (String.valueOf (hour) + ":" + 
				mDecimalFormat.format (mins) + ":" +
				mDecimalFormat.format (secs));

		// Stops any running wiggle, so its pending step returns at once and does not move the
		// needles off the new angles.
		wiggleCancel();
		invalidate();
	} // end setValue ()

	/** Expects duration in ms: **/
	public void setValueWithDuration (long duration)
	{
		// Drops whole 12-hour cycles, for example 13 hours becomes 1 hour.
		long durationInTwelve = duration % (12 * 60 * 60 * 1000);

		// The millisecond count is multiplied by 10000 before VRTimeSpan splits it into hours,
		// minutes and seconds.
		VRTimeSpan span = new VRTimeSpan (durationInTwelve * 10000);
		setValue (span.Hours(), span.Minutes(), span.Seconds(), null);
	} // end setValueWithDuration ()
	
	private void wiggleStart()
	{
		float hour = mNeedleHours.getAngle();
		float mins = mNeedleMins.getAngle();
		float secs = mNeedleSecs.getAngle();

		// A tap during a wiggle keeps the angles saved before it, so a needle's offset position is
		// never taken as its rest angle.
		if (mWiggleState != WiggleState.NotActive)
		{
			hour = mSavedAngleHour;
			mins = mSavedAngleMins;
			secs = mSavedAngleSecs;
		}

		mSavedAngleHour = hour;
		mSavedAngleMins = mins;
		mSavedAngleSecs = secs;

		// Minus runs at once, Plus 200 ms later, and Restore 400 ms after Plus.
		mWiggleState = WiggleState.Minus;
		wiggleNextStep();
	} // end wiggleStart ()

	private void wiggleNextStep()
	{
		// A step posted before a cancel lands here and does nothing.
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

		// Hour and minute needles move 4 degrees in opposite directions, then swap sides, then
		// return.
		if (mWiggleState == WiggleState.Minus)
		{
			mNeedleHours.setAngle(mSavedAngleHour - 4f);
			mNeedleMins.setAngle(mSavedAngleMins + 4f);
			
			mHandler.postDelayed (nextStepRunnable, 200);

			mWiggleState = WiggleState.Plus;
			invalidate();
		}
		else
		if (mWiggleState == WiggleState.Plus)
		{
			mNeedleHours.setAngle(mSavedAngleHour + 4f);
			mNeedleMins.setAngle(mSavedAngleMins - 4f);
			
			mHandler.postDelayed (nextStepRunnable, 400);

			mWiggleState = WiggleState.Restore;
			invalidate();
		}
		else
		if (mWiggleState == WiggleState.Restore)
		{
			mNeedleHours.setAngle(mSavedAngleHour);
			mNeedleMins.setAngle(mSavedAngleMins);
			
			mWiggleState = WiggleState.NotActive;
			invalidate();
		}
	} // end wiggleNextStep ()

	private void wiggleCancel()
	{
		mWiggleState = WiggleState.NotActive;
	}
	
	@Override
	public void invalidate()
	{
		// Redraws directly on the main thread and goes through postInvalidate from any other
		// thread, so setValue can be called off the UI thread.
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
	 * -90 is the angle where setMarks places the 12 mark, and the sweep of 360 closes the full
	 * circle.
	 */
	private float getAngleStart()
	{
		return -90;
	}

	private float getAngleSweep()
	{
		return 360;
	}

} // end VRDialsClockView
