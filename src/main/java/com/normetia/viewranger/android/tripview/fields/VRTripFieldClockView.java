/*
 * Shows a dial clock with a caption above it, either as the current wall-clock time or as the
 * elapsed time of the track being recorded, depending on the mode passed at construction. The mode
 * also fixes, once, which hand is highlighted, whether seconds are shown and which hand gets the
 * highlight colours. While the view is attached to a window, a 1000 ms interval refresher posts
 * refreshClock onto mHandler, and track updates post one extra refresh. refreshClock reads the
 * mode each time to choose between the system clock and the recorded track's duration.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.tripview.fields.dials.VRDialsClockView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

import java.util.Calendar;

public class VRTripFieldClockView extends VRTripFieldView
{
	public static enum ClockMode
	{
		/**
		 * TimeOfDay reads the system clock on each refresh; TrackDuration reads the duration of
		 * the track held by the record-track controller.
		 */
		TimeOfDay, TrackDuration
	}
	
	private TextView mLabel = null;
	private VRDialsClockView mClockView = null;
	private VRUiRefreshOnInterval mRefreshOnInterval;
	private ClockMode mMode = ClockMode.TimeOfDay;
	/**
	 * Created on the first TimeOfDay refresh and then reused, with its time overwritten on every
	 * tick.
	 */
	private Calendar mCalendar = null;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so every posted
	 * refresh runs on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Hour with no leading zero, two-digit minutes and seconds, then the AM/PM marker; 1:05:09 in
	 * the afternoon renders as "1:05:09 pm" before it is upper-cased.
	 */
	private static final String mFormat12 = "h:mm:ss aa"; 

	public VRTripFieldClockView(Context context,
			ContainerType containerType, ClockMode mode)
	{
		super(context, containerType);
		mMode = mode;
		LinearLayout back = new LinearLayout(context);
		back.setGravity(Gravity.CENTER_HORIZONTAL);
		back.setOrientation(LinearLayout.VERTICAL);
		this.addView(back, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		mLabel = new TextView(context);
		formatLabelTextView(mLabel);
		formatLabelBackground(mLabel);
		back.addView(mLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mClockView = new VRDialsClockView(context);
		//Add clock view
		back.addView(mClockView, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		// A height of 1 plus weight 1 lets the dial take all the vertical space the label leaves,
		// with a 5 dp margin on every side.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)mClockView.getLayoutParams();
		ll.weight = 1;
		int padding = Draw.dpToPixel(this.getResources(), 5);
		ll.bottomMargin = ll.topMargin = ll.rightMargin = ll.leftMargin = padding;
		
		
		Runnable timerTicked = new Runnable()
		{
			@Override
			public void run()
			{
				refreshClock();
			}
		};
		
		//Seconds are refreshed every second
		mRefreshOnInterval = new VRUiRefreshOnInterval(1000, new Runnable()
		{
			@Override
			public void run()
			{
				// The interval callback only posts, so refreshClock itself runs on mHandler's
				// thread.
				mHandler.post(timerTicked);
			}
		});
		
		//When recalculating text sizes
		{
			setTextSizeForSecondaryLabel(mLabel);
		}
		
		//Set number highlight mode
		{
			// Time of day shows a moving seconds hand and highlights it; duration hides seconds
			// and highlights the minutes hand and its numbers instead.
			if(mode == ClockMode.TimeOfDay)
			{
				mClockView.setHighlightMode(VRDialsClockView.HighlightMode.Seconds);
				mClockView.setShowSeconds(true);
			}
			else if(mode == ClockMode.TrackDuration)
			{
				mClockView.setHighlightMode(VRDialsClockView.HighlightMode.Minutes);
				mClockView.setShowSeconds(false);
				mClockView.setHighLightNumbersAsWell(true);
			}
		}
		
		boolean nightMode = VRMapDocument.getDocument().isNightMode();

		//Styling
		{
			// Night mode swaps the green needle and axis text colours for the night-mode text
			// colours.
			int needleHighlightTop = color(nightMode ? R.color.vr_night_mode_text : R.color.tripview_needle_green_top);
			int needleHighlightBottom = color(nightMode ? R.color.vr_night_mode_text_inactive : R.color.tripview_needle_green_bottom);
			int textColor = color(nightMode ? R.color.vr_night_mode_text : R.color.tripview_clock_axis_text);
			int highlightColor = color(nightMode ? R.color.vr_night_mode_text : R.color.tripview_needle_green_top);
			
			mClockView.setColors(0, textColor, textColor, color(R.color.tripview_clock_numeric_label_text));
			mClockView.setSmallMarksColor(color(R.color.tripview_clock_axis_marks_small));
			mClockView.setHoursNeedleColors(color(R.color.tripview_needle_light_grey_top), color(R.color.tripview_needle_light_grey_bottom));
			mClockView.setHighlightColor(highlightColor);
			
			//Depending on the mode, mins/seconds change hands
			if(mode == ClockMode.TimeOfDay)
			{
				mClockView.setMinsNeedleColors(color(R.color.tripview_needle_white_top), color(R.color.tripview_needle_white_bottom));
				mClockView.setSecondsNeedleColors(needleHighlightBottom,needleHighlightTop);
			}
			else if(mode == ClockMode.TrackDuration)
			{
				mClockView.setSecondsNeedleColors(color(R.color.tripview_needle_white_top), color(R.color.tripview_needle_white_bottom));
				mClockView.setMinsNeedleColors(needleHighlightBottom,needleHighlightTop);
			}
		}
	}
	
	private int color(int resource)
	{
		return this.getResources().getColor(resource);
	}
	
	/**
	 * Recomputes the displayed value from scratch each call, so ticks and track updates can arrive
	 * in any order.
	 */
	private void refreshClock()
	{
		if(mMode == ClockMode.TimeOfDay)
		{
			if(mCalendar == null)
				mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			
			// If formatting or parsing throws, setValue is skipped and the dial keeps its previous
			// reading.
			try
			{
				//Need upper case AM/PM
				String digital = DateFormat.format(mFormat12, mCalendar).toString().toUpperCase();
				//No leading zeros
				int h = Integer.parseInt(DateFormat.format("h", mCalendar).toString());
				int m = Integer.parseInt(DateFormat.format("m", mCalendar).toString());
				int s = Integer.parseInt(DateFormat.format("s", mCalendar).toString());

				mClockView.setValue(h, m, s, digital);
			}
			catch(Exception e)
			{
				//Numeric conversion issues?
			}
		}
		else if(mMode == ClockMode.TrackDuration)
		{
			// With no controller or no recording track the duration stays 0, so the dial reads
			// zero.
			VRTrack track = null;
			VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
			if (rc != null)
				track = rc.getRecordTrack();
			
			//Set whatever duration we have
			long duration = 0;
			if(track != null)
				duration = track.getDuration();
			
			mClockView.setValueWithDuration(duration);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		// The refresher is tied to window attachment, so ticks follow the view's time on screen.
		mRefreshOnInterval.attachedToWindow();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mRefreshOnInterval.detachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	public void setLabel(String str)
	{
		mLabel.setText(str);
	}

	/**
	 * The clock has no units or external value, so the units and value setters ignore their input.
	 */
	@Override
	public void setUnits(String str)
	{
	}

	@Override
	public void setValue(String value)
	{
	}

	@Override
	public void setValue(double value)
	{
	}

	@Override
	public void prepareField()
	{
		// The caption is the title resource for this field's type.
		int titleSResId = VRTripViewPicker.titleResourceForFieldType(this.getFieldType());
		setLabel(str(titleSResId));
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep()
	{
	}

	@Override
	public void onPositionUpdateSecondStep(VRGPSPosition newPosition)
	{
	}

	@Override
	protected void onRecordTrackUpdatedSecondStep(VRTrack recordTrack)
	{
		//Update clock display once asap
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshClock();
			}
		});
	}

}
