/*
 * Draws a 12-hour analogue clock face from an axis drawer (tick marks and hour numbers), three
 * needle drawers for hours, minutes and seconds, and an auto-sized text label below the centre.
 * setValue, or setValueWithDuration after converting milliseconds, wraps the inputs, turns them
 * into needle angles and highlight arcs, and updates the label text. On each layout every size is
 * derived from the available radius, and the marks list is rebuilt because marks take their sizes
 * when created. draw paints the axis, the label and then the needles. A touch-down starts a short
 * wiggle of the hour and minute needles stepped by Handler callbacks, and any later setValue
 * cancels it.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.VRTimeSpan;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.tripview.fields.VRAutoSizedLabelView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Clock-style dial with hours, minutes and seconds needles and a text label.
 */
public class VRDialsClockView extends ViewGroup {

    /**
     * Degrees added to or taken from the resting angles; the hour and minute needles always move
     * in opposite directions.
     */
    private static final float WIGGLE_ANGLE = 4f;					// How much to wiggle, angle diff
    
	/**
	 * Square root of two: the square inscribed in a circle of radius r has sides r * SQUARE2,
	 * which is used to place the label.
	 */
	private static final double SQUARE2 = 1.414213562;				
	private int mColorSmallMarks = 0xFFEEEEEE;
	/**
	 * Both are -1 until the first layout calls resetSizes, so marks built in the constructor carry
	 * these values until setMarks runs again.
	 */
	private int mLineWidth = -1;
	private int mMarksBigHeight = -1;

	private HighlightMode mHighlightMode = HighlightMode.Disabled;
	private boolean mShowSeconds = true;

	private VRCircle myDialBack = new VRCircle();
	private VRCircle mOvalAxis = new VRCircle();
	private Rect mLabelRect = new Rect();
	private float mDialsSpace = 0;

	/**
	 * Wrapped values from the last setValue call, returned by the getters.
	 */
	private int mLastValueHour = 0;
    private int mLastValueMin = 0;
    private int mLastValueSecs = 0;
    
    // 12 hours in milliseconds
    private final long MAX_DURATION = 12 * 60 * 60 * 1000L;
    
    // Used to "wiggle" the dial to identify in position which it is
    private WiggleState mWiggleState = WiggleState.NotActive;
    /**
     * Resting needle angles, restored when the wiggle ends; a touch during an active wiggle reuses
     * them rather than the displaced angles.
     */
    private float mSavedAngleHour = 0; // Used when wiggling
    private float mSavedAngleMins = 0; // Used when wiggling
    private float mSavedAngleSecs = 0; // Used when wiggling
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so posted wiggle
     * steps run on that thread.
     */
    private Handler mHandler = new Handler();

	private VRAutoSizedLabelView mLabel;
	private VRRadialColorFilter mMarksHighlightFilter;
	private VRRadialColorFilter mTextHighlightFilter;

    private VRDialNeedleDrawer mNeedleHours;	
    private VRDialNeedleDrawer mNeedleMins;
    private VRDialNeedleDrawer mNeedleSecs;
	private VRDialAxisDrawer mAxisDrawer;
	private DecimalFormat mDecimalFormat;
	
	public enum HighlightMode
	{
		Disabled,
		Seconds,
		Minutes
	}

	/**
	 * A wiggle runs Minus, then Plus, then Restore, then NotActive, with each step set by the
	 * previous callback.
	 */
	private enum WiggleState
	{
		NotActive,
		Minus,
		Plus,
		Restore
		
	}
	

	// ---------------------------------------------------------
	public VRDialsClockView(Context context) {
		super(context);

		int textColor = 0xffeeeeee;

		mLabel = new VRAutoSizedLabelView(context);
		mLabel.setTextColor(textColor, textColor);
		mLabel.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		mLabel.setMinTextHeightToDraw(Draw.dpToPixel(getResources(), 8));
		mLabel.setVAlign(VRAutoSizedLabelView.VAlign.Bottom);
		addView(mLabel);

		// Pads to two digits for the label, e.g. 5 becomes "05".
		mDecimalFormat = new DecimalFormat("00");

		setBackgroundColor(Color.TRANSPARENT);

		mAxisDrawer = new VRDialAxisDrawer();
		mAxisDrawer.setColors(Color.TRANSPARENT, textColor, textColor);
		
		mNeedleHours = new VRDialNeedleDrawer();
		mNeedleHours.setNeedleStyle(VRDialNeedleDrawer.NeedleStyle.SimpleNoText);
		mNeedleHours.setColorTop(textColor);
		mNeedleHours.setColorBottom(textColor);
		

		mNeedleMins = new VRDialNeedleDrawer();
		mNeedleMins.setNeedleStyle(VRDialNeedleDrawer.NeedleStyle.SimpleNoText);
		mNeedleMins.setDrawCenterDisc(true);
		mNeedleMins.setColorTop(textColor);
		mNeedleMins.setColorBottom(textColor);

		mNeedleSecs = new VRDialNeedleDrawer();
		mNeedleSecs.setNeedleStyle(VRDialNeedleDrawer.NeedleStyle.Line);
		mNeedleSecs.setColorTop(textColor);
		mNeedleSecs.setColorBottom(textColor);

		mMarksHighlightFilter = new VRRadialColorFilter();
		mTextHighlightFilter = new VRRadialColorFilter();
		
		// Marks and an initial 0:00:00 value are set so the drawers have content before the first
		// layout.
		setMarks();		
		setValue(0, 0, 0, null);
		
		// Add touch listener so we can wiggle the dial

		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					wiggleStart();

				// Returning false leaves the touch unconsumed, so other handlers on this view
				// still receive it.
				return false;
			}
		});
	}

	// ---------------------------------------------------------
	private void resetSizes(float sizeCoeff)
	{
		// All dial sizes scale linearly with the radius, e.g. a radius of 143.5 gives textScale
		// 0.5 and a line width of dip(1.25).
		float textScale = sizeCoeff / 287f;
		
		mLineWidth = dip(2.5f * textScale);
		mMarksBigHeight = dip(9 * textScale);
		int textSizeDial = dip(19 * textScale);
		// The label's maximum text size is fixed at 24dp and does not scale with the dial.
		mLabel.setMaxTextSize(dip(24f));
		mDialsSpace = dip(3 * textScale);

		mAxisDrawer.setTextSizes(textSizeDial, textSizeDial);
		mAxisDrawer.setAxisWidth(mLineWidth);
		// Marks are rebuilt because each AxisMark receives the line width and mark height when it
		// is constructed.
		setMarks();
	}

	// ---------------------------------------------------------
	private void refreshLayout() {

		// Radius is half the smaller side less a 3dp margin, e.g. 300x200 px gives 100 - dip(3).
		int radius = Math.min(getWidth() / 2, getHeight() / 2) - dip(3f);
		resetSizes(radius);
		
		myDialBack.set(getWidth() / 2, getHeight() / 2, radius);
		// Insetting by half the stroke width keeps the axis stroke inside the dial; the division
		// is integer, so a width of 5 gives 2.
		float advance = mLineWidth / 2;
		mOvalAxis.setAndInset(myDialBack, advance);

		mAxisDrawer.setOval(mOvalAxis);
		mAxisDrawer.setAngles(getAngleStart(), getAngleSweep());

		VRCircle templateNeedleOuterEdge = new VRCircle();
		// Minute and second needle tips stop inside the big marks, the inner hour numbers and a
		// small gap.
		advance = mMarksBigHeight + mAxisDrawer.getTextMaxSizeInner() + mDialsSpace;
		templateNeedleOuterEdge.setAndInset(mOvalAxis, advance);
		
		mNeedleMins.setNeedleOuterEdge(templateNeedleOuterEdge);
		mNeedleSecs.setNeedleOuterEdge(templateNeedleOuterEdge);
		
		VRCircle templateNeedleHourOuterEdge = new VRCircle();
		// The hour needle circle is inset by a further 30% of the minute needle circle's radius.
		advance = templateNeedleOuterEdge.radius() * 0.3f;
		templateNeedleHourOuterEdge.setAndInset(templateNeedleOuterEdge, advance);
		mNeedleHours.setNeedleOuterEdge(templateNeedleHourOuterEdge);

		// Label sits in the lower half of the square inscribed in the needle circle
		int gap = (int) (SQUARE2 * templateNeedleOuterEdge.radius());
		// Example with a needle radius of 100: gap 141, w 126, h 49 (70 * 0.7), dyFromCenter 21,
		// so the label spans 21 to 70 px below centre, ending at the bottom of the inscribed
		// square.
		int w = (int) (gap * 0.9);
		int h = (int) (gap / 2 * 0.7f);
		int dyFromCenter = gap / 2 - h;
		int left = templateNeedleHourOuterEdge.centerXint() - w / 2;
		int top = templateNeedleHourOuterEdge.centerYint() + dyFromCenter;
		
		mLabelRect.set(left, top, left + w, top + h);
		// onLayout lays the label out again from mLabelRect after this call.
		mLabel.layout(left, top, left + w, top + h);
		invalidate();
	}

	// ---------------------------------------------------------
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		refreshLayout();

		mLabel.layout(mLabelRect.left, mLabelRect.top, mLabelRect.right, mLabelRect.bottom);
	}

	// ---------------------------------------------------------
	private float getAngleStart() {
		// -90 degrees is the 12 o'clock position, where the first hour mark and every needle's
		// zero angle sit.
		return -90f;
	}

	// ---------------------------------------------------------
	private float getAngleSweep() {
		return 360f;
	}

	// ---------------------------------------------------------
	private void setMarks() {
		List<VRDialAxisDrawer.AxisMark> marks = new ArrayList<VRDialAxisDrawer.AxisMark>();
		int hour, pos;
		int step;

		step = 6;
		// The bound is -90 + 360 - 3 = 267, so pos runs -90 to 264 in 6 degree steps (60
		// positions), stopping before 270 to avoid duplicating -90; the 12 multiples of 30 are
		// skipped, leaving 48 small marks.
		for (pos = -90; pos <= getAngleStart() + getAngleSweep() - step / 2; pos += step) {
			if (pos % 30 != 0) {
				// Small marks are half the height of the big marks (shift right by one).
				VRDialAxisDrawer.AxisMark next = new VRDialAxisDrawer.AxisMark(mLineWidth, mMarksBigHeight >> 1, pos);
				next.setOverrideColor(mColorSmallMarks);
				next.setMarkColorFiter(mMarksHighlightFilter);
				marks.add(next);
			}
		}

		step = 30;
		hour = 12;
		// The bound is 255, so pos takes the 12 values -90 to 240, labelled 12, 1, 2 ... 11 in
		// turn.
		for (pos = -90; pos <= getAngleStart() + getAngleSweep() - step / 2; pos += step) {
			VRDialAxisDrawer.AxisMark next = new VRDialAxisDrawer.AxisMark(mLineWidth * 2, mMarksBigHeight, pos);
			next.setInnerText(String.valueOf(hour));
			next.setMarkColorFiter(mMarksHighlightFilter);
			next.setTextColorFilter(mTextHighlightFilter);
			marks.add(next);
			if (hour == 12)
				hour = 1;
			else
				hour++;
		}

		mAxisDrawer.setMarks(marks);
	}

	// ---------------------------------------------------------
	public void setLabelTypeface(Typeface t) {
		mLabel.setTypeface(t);
	}

	// ---------------------------------------------------------
	public void setSmallMarksColor(int color) {
		// Marks copy the colour when built, so they must be rebuilt for the new colour to show.
		mColorSmallMarks = color;
		setMarks();
	}

	// ---------------------------------------------------------
	public void setColors(int colorDialBack, int colorAxis, int colorText, int colorLabelText) {
		mAxisDrawer.setColors(colorDialBack, colorAxis, colorText);
		mLabel.setTextColor(colorLabelText, colorLabelText);
	}
	
	public void setHoursNeedleColors(int colorTop, int colorBottom) {
		mNeedleHours.setColorTop(colorTop);
		mNeedleHours.setColorBottom(colorBottom);
	}
	
	public void setMinsNeedleColors(int colorTop, int colorBottom) {
		mNeedleMins.setColorTop(colorTop);
		mNeedleMins.setColorBottom(colorBottom);
	}
	
	public void setSecondsNeedleColors(int colorTop, int colorBottom) {
		mNeedleSecs.setColorTop(colorTop);
		mNeedleSecs.setColorBottom(colorBottom);
	}

	
	public void setHighlightColor(int colorHighlight) {
		mMarksHighlightFilter.setColor(colorHighlight);
		mTextHighlightFilter.setColor(colorHighlight);
	}

	// ---------------------------------------------------------
	public HighlightMode getHighlightMode() {
		return mHighlightMode;
	}

	// ---------------------------------------------------------
	public void setHighlightMode(HighlightMode mHighlightMode) {
		this.mHighlightMode = mHighlightMode;
		// Only the marks filter follows the mode; the numbers filter is switched separately by
		// setHighLightNumbersAsWell.
		mMarksHighlightFilter.setActive(mHighlightMode != HighlightMode.Disabled);
		invalidate();
	}

	// ---------------------------------------------------------
	public boolean isShowSeconds() {
		return mShowSeconds;
	}

	// ---------------------------------------------------------
	public void setShowSeconds(boolean mShowSeconds) {
		// There is no invalidate here, so the change shows on the next redraw.
		this.mShowSeconds = mShowSeconds;
	}

	// ---------------------------------------------------------
	public void setHighLightNumbersAsWell(boolean highlight)
	{
		mTextHighlightFilter.setActive(highlight);
	}
	
	// ---------------------------------------------------------
	@Override
	public void draw(Canvas canvas) {
		mAxisDrawer.draw(canvas);
		// The label is painted by hand in its own coordinates, so the canvas is moved to the
		// label's position and restored afterwards.
		canvas.save();
		canvas.translate(mLabel.getLeft(), mLabel.getTop());
		mLabel.draw(canvas);
		canvas.restore();
		if (mShowSeconds) {
            mNeedleSecs.draw(canvas);
        }
		// Needles are drawn after the axis and label so they lie on top, with the minute needle
		// last of all.
		mNeedleHours.draw(canvas);
        mNeedleMins.draw(canvas);

		// While any needle drawer reports it is invalidated, another frame is requested, until all
		// three report clear.
		if (mNeedleHours.isInvalidated() || mNeedleMins.isInvalidated() || mNeedleSecs.isInvalidated())
			invalidate();
	}

    // ---------------------------------------------------------
    public float getValueHour()
    {
        return mLastValueHour;
    }

    // ---------------------------------------------------------
    public float getValueMins()
    {
        return mLastValueMin;
    }

    // ---------------------------------------------------------
    public float getValueSecs()
    {
        return mLastValueSecs;
    }

    // ---------------------------------------------------------
	public void setValue(int hours, int mins, int secs, String textLower) {
	    // Validate value
        hours = hours % 12;
        // Java % keeps the sign, so a negative input stays negative, e.g. -5 % 60 is -5; an input
        // of 12 hours becomes 0.
        mins = mins % 60;
        secs = secs % 60;

        // Cache
        mLastValueHour = hours;
        mLastValueMin = mins;
        mLastValueSecs = secs;

        // Workout angles to display
		float angleStart = getAngleStart();
		float angle;
		
		// Hours
		angle = angleStart + (((float)hours + (float)mins / 60f) / 12f * 360f);
        // The hour needle also advances with the minutes, e.g. 3:30 gives -90 + 3.5 / 12 * 360 =
        // 15 degrees.
        mNeedleHours.setAngle(angle);
        
        // Mins
		float angleMins = angleStart + (((float)mins + (float)secs / 60f) / 60f * 360f);
        // Example 30 min 30 s: -90 + 30.5 / 60 * 360 = 93 degrees.
        mNeedleMins.setAngle(angleMins);
        
        // Secs
        float angleSecs = angleStart + (((float)secs) / 60f * 360f);
        mNeedleSecs.setAngle(angleSecs, true);
        
		// With highlighting Disabled the arc runs from -90 to 0, but the marks filter is inactive,
		// so nothing shows.
		angle = 0;
		if (mHighlightMode == HighlightMode.Seconds)
			angle = angleSecs;
		else if (mHighlightMode == HighlightMode.Minutes)
			angle = angleMins;
		
		// The numbers arc starts 2 degrees past 12 so the 12 numeral is excluded, e.g. hours 3
		// gives -88 to 0, covering the 1, 2 and 3 numerals at -60, -30 and 0.
		mMarksHighlightFilter.setDegreesFromTo(angleStart, angle);
		
		// Set numbers too
		mTextHighlightFilter.setDegreesFromTo(angleStart + 2, angleStart + (hours * 30));

		if (textLower != null) {
		    mLabel.setText(textLower);
        } else {
            // Hours are not padded, giving e.g. "3:05:09".
            String hoursText = String.valueOf(hours);
            String minsText = mDecimalFormat.format(mins);
            String secsText = mDecimalFormat.format(secs);

            mLabel.setText(hoursText + ":" + minsText + ":" + secsText);
        }
		
		// Stopping the wiggle keeps a pending step from overwriting the angles just set.
		wiggleCancel();
		invalidate();
	}	

    // ---------------------------------------------------------
    public void setValueWithDuration(long duration)
    {
        // Wrap duration so we don't go over our 12 hour limit
        duration = duration % (MAX_DURATION);

        // Milliseconds to 100ns ticks
        VRTimeSpan timeSpan = new VRTimeSpan(10000L * duration);
        // Example 3,725,000 ms is 3725 s, or 1 h 2 min 5 s; a duration of 13 h wraps to 1 h and
        // exactly 12 h to 0.
        setValue(timeSpan.Hours(), timeSpan.Minutes(), timeSpan.Seconds(), null);
    }

    // ---------------------------------------------------------
    private void wiggleStart()
    {
        // The seconds angle is saved but never moved by the wiggle.
        float hoursAngle = mNeedleHours.getAngle();
        float minsAngle = mNeedleMins.getAngle();
        float secsAngle = mNeedleSecs.getAngle();

        // While a wiggle is running, the needles show displaced angles, so the saved resting
        // angles are kept instead.
        if (mWiggleState != WiggleState.NotActive)
        {
            hoursAngle = mSavedAngleHour;
            minsAngle = mSavedAngleMins;
            secsAngle = mSavedAngleSecs;
        }

        mSavedAngleHour = hoursAngle;
        mSavedAngleMins = minsAngle;
        mSavedAngleSecs = secsAngle;

        mWiggleState = WiggleState.Minus;

        // Start wiggle
        wiggleNextStep();
    }

    // ---------------------------------------------------------
    private void wiggleNextStep()
    {
        // NotActive ends the callback chain, whether the wiggle finished or setValue cancelled it.
        if (mWiggleState == WiggleState.NotActive)
            return;

        final Runnable nextStep = new Runnable() {
            @Override
            public void run() {
                wiggleNextStep();
            }
        };

        if (mWiggleState == WiggleState.Minus)
        {
            // First swing lasts 200 ms; Plus then swings to the opposite side for 400 ms, and
            // Restore puts the saved angles back.
            mNeedleHours.setAngle(mSavedAngleHour - WIGGLE_ANGLE);
            mNeedleMins.setAngle(mSavedAngleMins + WIGGLE_ANGLE);
            mHandler.postDelayed(nextStep, 200);
            mWiggleState = WiggleState.Plus;
            invalidate();
        }
        else if (mWiggleState == WiggleState.Plus)
        {
            mNeedleHours.setAngle(mSavedAngleHour + WIGGLE_ANGLE);
            mNeedleMins.setAngle(mSavedAngleMins - WIGGLE_ANGLE);
            mHandler.postDelayed(nextStep, 400);
            mWiggleState = WiggleState.Restore;
            invalidate();
        }
        else if (mWiggleState == WiggleState.Restore)
        {
            mNeedleHours.setAngle(mSavedAngleHour);
            mNeedleMins.setAngle(mSavedAngleMins);
            mWiggleState = WiggleState.NotActive;
            invalidate();
        }
    }

    // ---------------------------------------------------------
    private void wiggleCancel()
    {
        // Pending callbacks are not removed; they return early in wiggleNextStep when they find
        // NotActive.
        mWiggleState = WiggleState.NotActive;
    }

    // ---------------------------------------------------------
	@Override
	public void invalidate() {
		// Callers may set values off the main thread, so redraw requests from other threads go
		// through postInvalidate.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			super.invalidate();
		else
			postInvalidate();
	}

	// ---------------------------------------------------------
	int dip(float dpPixels) {
		return Draw.dpToPixel(getResources(), dpPixels);
	}
}
