/*
 * Shows a dial clock under a title label. The clock shows either the current time of day or the
 * duration of the track being recorded, and the mode is fixed at construction. The constructor
 * builds the layout and sets the dial's highlight, its seconds display and its needle colours from
 * the mode and the night-mode setting. A one-second interval refresher, told about window attach
 * and detach, posts refreshClock through the view's handler, and track updates post the same
 * refresh. The generic setValue and setUnits calls are ignored.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.fields.dials.VRDialsClockView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.Calendar;

/**
 * Displays a clock view, which can either be a Time-Of-Day clock, or a Duration clock (hh:mm:ss keeping track of another events duration)
 */
public class VRTripFieldClockView extends VRTripFieldView {

    /**
     * Chosen once in the constructor, where it decides the dial styling; refreshClock also reads
     * it on every tick to pick what to show.
     */
    public enum ClockMode {
        TimeOfDay,
        TrackDuration
    }
    private TextView mLabel = null;
    private VRDialsClockView mClockView = null;
    private ClockMode mMode = ClockMode.TimeOfDay;
    /**
     * Created on the first time-of-day refresh and reused for every later tick.
     */
    private Calendar mCalendar = null;
    /**
     * Bound to the looper of the thread that constructs the view. Interval ticks and track updates
     * both post refreshClock through it, so the dial is only changed on that thread.
     */
    private Handler mHandler = new Handler();
    private VRUiRefreshOnInterval mRefreshOnInterval;

    public VRTripFieldClockView(Context context, ContainerType containerType, ClockMode mode) {
        super(context, containerType);

        mMode = mode;

        // Let's create a main layout with
        // (1) The Title (2) The Clock View underneath
        // In all instances (Map, Bottom of Screen, The larger the better)

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mLabel = new TextView(context);
        formatLabelTextView(mLabel);
        formatLabelBackground(mLabel);
        mainLayout.addView(mLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mClockView = new VRDialsClockView(context);
        // Added with a height of 1 and then given weight 1 below, so the clock fills whatever
        // height the label leaves free.
        mainLayout.addView(mClockView, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        LinearLayout.LayoutParams clockLayoutParams = (LinearLayout.LayoutParams) mClockView.getLayoutParams();
        clockLayoutParams.weight = 1;
        // A 5 dp margin on every side, converted to pixels.
        int margins = ScreenUtils.dp(5);
        clockLayoutParams.bottomMargin = margins;
        clockLayoutParams.topMargin = margins;
        clockLayoutParams.rightMargin = margins;
        clockLayoutParams.leftMargin = margins;

        final Runnable timerTicked = new Runnable() {
            @Override
            public void run() {
                refreshClock();
            }
        };

        // Ticks every 1000 ms. Each tick posts timerTicked to the handler instead of calling
        // refreshClock directly, so the redraw runs on the handler's thread whatever thread the
        // interval callback uses.
        mRefreshOnInterval = new VRUiRefreshOnInterval(1000, new Runnable() {

            @Override
            public void run() {
                mHandler.post(timerTicked);
            }
        });

        setTextSizeForSecondaryLabel(mLabel);

        // Mode
        final ClockMode TIME_OF_DAY = ClockMode.TimeOfDay;

        // Time of day highlights the seconds needle and shows it. Track duration hides seconds and
        // highlights minutes, including their numbers.
        if (mMode == TIME_OF_DAY) {
            mClockView.setHighlightMode(VRDialsClockView.HighlightMode.Seconds);
            mClockView.setShowSeconds(true);
        } else if (mMode == ClockMode.TrackDuration) {
            mClockView.setHighlightMode(VRDialsClockView.HighlightMode.Minutes);
            mClockView.setShowSeconds(false);
            mClockView.setHighLightNumbersAsWell(true);
        }

        // Night mode replaces the green needle, centre pin, edge and highlight colours with
        // night-mode text colours. Numbers, small ticks and the grey and white needles keep their
        // day colours.
        boolean nightMode = UserSettings.getInstance().isNightMode();

        // Set up the colours
        final int needleColor1 = resolveColor( nightMode ? R.color.vr_night_mode_text : R.color.tripview_needle_green_top);
        final int needleColor2 = resolveColor( nightMode ? R.color.vr_night_mode_text_inactive : R.color.tripview_needle_green_bottom);

        final int centerPinColor = resolveColor( nightMode ? R.color.vr_night_mode_text : R.color.tripview_clock_axis_text);
        final int edgeColor = resolveColor( nightMode ? R.color.vr_night_mode_text : R.color.tripview_clock_axis_text);
        final int numbersColor = resolveColor(R.color.tripview_clock_numeric_label_text);
        final int smallTicksColor = resolveColor(R.color.tripview_clock_axis_marks_small);
        final int lightGreyStartColor = resolveColor(R.color.tripview_needle_light_grey_top);
        final int lightGreyEndColor = resolveColor(R.color.tripview_needle_light_grey_bottom);
        final int darkWhiteStartColor = resolveColor(R.color.tripview_needle_white_top);
        final int darkWhiteEndColor = resolveColor(R.color.tripview_needle_white_bottom);
        final int highlighter = resolveColor( nightMode ? R.color.vr_night_mode_text : R.color.tripview_needle_green_top);

        mClockView.setColors(Color.TRANSPARENT, centerPinColor, edgeColor, numbersColor);
        mClockView.setSmallMarksColor(smallTicksColor);

        // Hours needle
        mClockView.setHoursNeedleColors(lightGreyStartColor, lightGreyEndColor);

        mClockView.setHighlightColor(highlighter);

        // The green gradient goes on whichever needle the mode highlights: seconds for time of
        // day, minutes for duration. The white gradient goes on the other needle.
        if (mMode == TIME_OF_DAY) {
            mClockView.setMinsNeedleColors(darkWhiteStartColor, darkWhiteEndColor);
            mClockView.setSecondsNeedleColors(needleColor2, needleColor1);
        } else if (mMode == ClockMode.TrackDuration) {
            mClockView.setSecondsNeedleColors(darkWhiteStartColor,  darkWhiteEndColor);
            mClockView.setMinsNeedleColors(needleColor2, needleColor1);
        }
    }

    private int resolveColor( int colorRes) {
        int color = getResources().getColor(colorRes);
        return color;
    }

    @Override
    protected void onAttachedToWindow() {
        // Forwards the attach to the interval refresher before the superclass runs; the detach
        // below is forwarded the same way.
        mRefreshOnInterval.attachedToWindow();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mRefreshOnInterval.detachedFromWindow();
        super.onDetachedFromWindow();
    }

    private void refreshClock() {
        if (mMode == ClockMode.TimeOfDay) {

            if (mCalendar == null) {
                mCalendar = Calendar.getInstance();
            }

            // Reset to now on every call, so the reused calendar always shows the current time.
            mCalendar.setTimeInMillis(System.currentTimeMillis());

            // Any formatting or parse failure is swallowed, which leaves the dial at its previous
            // value until the next tick.
            try {
                // For 2:05:09 pm the label becomes "2:05:09 PM" and the parsed parts are 2, 5 and
                // 9. "h" gives a 12-hour value from 1 to 12, while "m" and "s" carry no leading
                // zero.
                String time = android.text.format.DateFormat.format("h:mm:ss aa", mCalendar).toString().toUpperCase();
                int hr = Integer.parseInt(android.text.format.DateFormat.format("h", mCalendar).toString());
                int min = Integer.parseInt(android.text.format.DateFormat.format("m", mCalendar).toString());
                int sec = Integer.parseInt(android.text.format.DateFormat.format("s", mCalendar).toString());

                mClockView.setValue(hr, min, sec, time);
            } catch (Exception ex) {
            }
        } else if (mMode == ClockMode.TrackDuration) {
            VRTrack activeTrack = null;

            // With no controller or no recording track the duration stays 0, so the dial shows
            // zero.
            VRRecordTrackController tc = VRRecordTrackControllerKeeper.getInstance();

            if (tc != null) {
                activeTrack = tc.getRecordTrack();
            }

            long duration = 0;

            if (activeTrack != null) {
                duration = activeTrack.getStats().getDurationBlocking(null);
            }

            mClockView.setValueWithDuration(duration);
        }
    }

    @Override
    public void setLabel(String label) {
        mLabel.setText(label);
    }

    @Override
    public void setUnits(String units) {
        // Not implemented
    }

    @Override
    public void setValue(double value) {
        // Not implemented
    }

    @Override
    public void setValue(String value) {
        // Not implemented
    }

    @Override
    public void prepareField() {
        // Sets the label to the title string that the picker maps this field's type to.
        int fieldType = getFieldType();

        int resType = VRTripViewPicker.titleResourceForFieldType(fieldType);

        String str = str(resType);

        setLabel(str);
    }

    @Override
    protected void onRecordTrackUpdated(VRTrack activeTrack) {
        // Posted rather than called directly, so a track update redraws on the handler's thread at
        // once, whatever thread reports it, instead of waiting for the next tick.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshClock();
            }
        });
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
    }

    @Override
    public void onPositionUpdate(VRGPSPosition position) {
    }
}
