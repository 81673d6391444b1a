package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Duration and distance of the track being recorded, refreshed every second while attached.
 */
class DurationAndDistanceLabel extends LinearLayout {
    private TextView mDuration;
    private TextView mDistance;
    private VRUiRefreshOnInterval mRefreshOnInterval;

    public DurationAndDistanceLabel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mDuration = new TextView(context);
        mDuration.setTextSize(32f);
        mDuration.setGravity(Gravity.CENTER);
        mDuration.setSingleLine();
        mDuration.setTextColor(Style.durationTextColor());
        addView(mDuration, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mDistance = new TextView(context);
        mDistance.setTextSize(20f);
        mDistance.setGravity(Gravity.CENTER);
        mDistance.setSingleLine();
        mDistance.setTextColor(Style.distanceTextColor());
        addView(mDistance, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The track statistics are read on the timer thread; only the texts are set on the UI
        // thread.
        mRefreshOnInterval = new VRUiRefreshOnInterval(1000, new Runnable() {
            public void run() {
                VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
                VRTrack track = controller != null ? controller.getRecordTrack() : null;
                final long durationMS = track != null ? track.getDuration() : 0;
                final double metres = track != null ? track.getLength() : 0;
                post(new Runnable() {
                    public void run() {
                        mDuration.setText(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
                        mDistance.setText(VRUnits.writeLengthToString(metres, UserSettings.getInstance().getLengthType(), true));
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRefreshOnInterval.attachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRefreshOnInterval.detachedFromWindow();
    }
}
