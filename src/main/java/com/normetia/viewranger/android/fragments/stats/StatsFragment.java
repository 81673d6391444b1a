/*
 * Shows the current track recording's duration, distance and elevation gain and loss on a watch
 * screen, in a normal layout and a dimmed ambient layout. Both layouts are bound through the same
 * initViews, so the TextView fields refer to whichever layout was inflated last. On each
 * updateContent call the recorder is fetched again from WearTrackRecorderProvider, and only the
 * fields that the current layout provides are filled. The ScreenDataStatus from getDataStatus sets
 * refresh rates and tethered model ids, and it polls faster while a recording is running.
 */
package com.normetia.viewranger.android.fragments.stats;

import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.trackrecorder.TetheredTrackRecorderModel;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderInterface;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.utilsandroid.R;

import rx.Observable;

public class StatsFragment extends VRAbstractMainWearableFragment {

    /**
     * Each of these is reassigned by initViews. Any of them may be null when the inflated layout
     * has no view with that id, which is why updateContent checks each one before use.
     */
    TextView            mDuration;
    TextView            mDistance;
    TextView            mDistance_unit;
    TextView            mElevationGain;
    TextView            mElevationGain_unit;
    TextView            mElevationLoss;
    TextView            mElevationLoss_unit;
    TextView            mStatusText;

    /**
     * Every time-related answer here comes from TetheredTrackRecorderModel only when the navigator
     * is tethered; untethered screens get fixed fallback values instead.
     */
    ScreenDataStatus mDataStatus = new ScreenDataStatus() {

        @Override
        public long getValidTime() {
            if (WearNavigatorProvider.getInstance().isTethered()) {
                return TetheredTrackRecorderModel.getInstance().getValidTime();
            }
            // When untethered, the fallback is -1 rather than a time from the tethered model.
            return -1;
        }

        @Override
        public long getAmbientValidTime() {
            if (WearNavigatorProvider.getInstance().isTethered()) {
                return TetheredTrackRecorderModel.getInstance().getAmbientValidTime();
            }
            return -1;
        }

        @Override
        public Observable<Object> getUpdateObservable() {
            return WearTrackRecorderProvider.getInstance().getStatusChangedObservable().cast(Object.class);
        }

        @Override
        public Observable<Object> getUpdateObservableAmbient() {
            // Ambient mode reuses the same recorder status stream, so both modes refresh on the
            // same events.
            return getUpdateObservable();
        }

        @Override
        public long getUpdateTimestamp() {
            WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
            if (trackRecorder != null) {
                return trackRecorder.getUpdateTimestamp();
            }
            // When no track recorder exists, the timestamp falls back to 0.
            return 0;
        }

        @Override
        public String[] getTetheredModelIds() {
            if (WearNavigatorProvider.getInstance().isTethered()) {
                return new String[]{TetheredTrackRecorderModel.getInstance().getModelId()};
            }
            // When untethered, this returns null rather than an empty array.
            return null;
        }

        @Override
        public long getTetheredModelUpdateFrequency() {
            // The tethered model is requested four times as often while recording, 5000 against
            // 20000.
            if (WearTrackRecorderProvider.isRecording()) {
                return 5000;
            } else {
                return 20000;
            }
        }

        @Override
        public long getUpdateScreenFrequency() {
            // The screen redraws ten times as often while recording, 1000 against 10000, so a
            // running duration can tick each second.
            if (WearTrackRecorderProvider.isRecording()) {
                return 1000;
            } else {
                return 10000;
            }
        }

        @Override
        public String getNoDataMessage() {
            return VRApplication.getAppContext().getString(R.string.android_wear_stats_waiting_data);
        }
    };

    public static StatsFragment newInstance() {
        StatsFragment fragment = new StatsFragment();
        return fragment;
    }

    @Override
    protected View getNormalView() {
        // Passing attachToRoot false uses mMainView only for layout parameters; the container is
        // returned unattached.
        View container = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_statistics, mMainView, false);
        initViews(container);
        return container;
    }

    private void initViews(View container) {
        mDuration = container.findViewById(R.id.duration);
        mDistance = container.findViewById(R.id.distance);
        mDistance_unit = container.findViewById(R.id.distance_unit);
        mElevationGain = container.findViewById(R.id.elevation_gain);
        mElevationGain_unit = container.findViewById(R.id.elevation_gain_unit);
        mElevationLoss = container.findViewById(R.id.elevation_loss);
        mElevationLoss_unit = container.findViewById(R.id.elevation_loss_unit);
        mStatusText = container.findViewById(R.id.status_message);

        // Hide the second half of the stats on square watches.
        if (!getContext().getResources().getConfiguration().isScreenRound()) {
            View secondHalfLayout = container.findViewById(R.id.second_half_layout);
            // This null check lets a layout without second_half_layout pass through unchanged on
            // square screens.
            if (secondHalfLayout != null) {
                secondHalfLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected View getAmbientView() {
        View container = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_statistics_dim, mMainView, false);
        initViews(container);
        return container;
    }

    @Override
    protected void updateContent() {
        // Returning here while detached avoids the getContext calls below, because a fragment's
        // context is null when it is not attached.
        if (getActivity() == null) {
            return;
        }

        WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();

        if (mStatusText != null) {
            // The status message is shown only while paused; if there is no recorder it is hidden.
            if (trackRecorder != null && trackRecorder.isPaused()) {
                mStatusText.setVisibility(View.VISIBLE);
            } else {
                mStatusText.setVisibility(View.GONE);
            }
        }

        if (mDuration != null) {
            // Duration and distance show placeholders unless the recorder is recording or paused,
            // so a stopped recorder reads "--".
            if (trackRecorder != null && trackRecorder.isRecordingOrPaused()) {
                // In ambient mode the duration drops seconds, so 3,725,000 ms is written as hours
                // and minutes instead of hours, minutes and seconds.
                mDuration.setText(isAmbientState()
                        ? DistanceFormatter.writeHoursMinutesFromMillis(trackRecorder.getDuration())
                        : DistanceFormatter.writeHoursMinutesSecondsFromMillis(trackRecorder.getDuration()));
            } else {
                mDuration.setText("--");
            }
        }
        if (mDistance != null && mDistance_unit != null) {
            if (trackRecorder != null && trackRecorder.isRecordingOrPaused()) {
                Pair<String, String> valueUnitPair =
                        DistanceFormatter.writeLengthToValueUnitPair(getContext(), trackRecorder.getLength(), UserConfig.getLengthUnit(), false);
                mDistance.setText(valueUnitPair.first);
                mDistance_unit.setText(valueUnitPair.second);
                // Unit text is upper-cased only when the configured length unit equals 1; the same
                // rule applies to both elevation units below.
                mDistance_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
            } else {
                mDistance.setText("--");
                mDistance_unit.setText("");
            }
        }

        // Unlike the fields, these layouts are looked up on mMainView at each update. Their
        // presence is checked through portward_stats_layout alone.
        if (mMainView.findViewById(R.id.portward_stats_layout) != null) {
            // Both elevation sections are shown only for a recorder that supports height gain and
            // loss; otherwise they are hidden.
            if (trackRecorder != null && trackRecorder.supportsHeightGainLoss()) {
                mMainView.findViewById(R.id.portward_stats_layout).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.portward_sensor_stats_layout).setVisibility(View.VISIBLE);

                if (mElevationGain != null && mElevationGain_unit != null) {
                    // Gain and loss use the height formatter, not the length formatter, while
                    // still taking the same configured length unit.
                    Pair<String, String> elevationGainPair =
                            DistanceFormatter.writeHeightToValueUnitPair(getContext(), trackRecorder.getAltitudeGain(), UserConfig.getLengthUnit(), false);
                    mElevationGain.setText(elevationGainPair.first);
                    mElevationGain_unit.setText(elevationGainPair.second);
                    mElevationGain_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
                }
                if (mElevationLoss != null && mElevationLoss_unit != null) {
                    Pair<String, String> elevationLossPair =
                            DistanceFormatter.writeHeightToValueUnitPair(getContext(), trackRecorder.getAltitudeLoss(), UserConfig.getLengthUnit(), false);
                    mElevationLoss.setText(elevationLossPair.first);
                    mElevationLoss_unit.setText(elevationLossPair.second);
                    mElevationLoss_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
                }
            } else {
                mMainView.findViewById(R.id.portward_stats_layout).setVisibility(View.GONE);
                mMainView.findViewById(R.id.portward_sensor_stats_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every call returns the same instance, whose answers vary with the tethered and recording
     * state at the moment each method is called.
     */
    @Override
    public ScreenDataStatus getDataStatus() {
        return mDataStatus;
    }
}
