/*
 * Shows a watch summary of a trip's duration, distance and elevation gain. The values come either
 * from a WearTrackRecorderSnapshot passed in the intent as "track_data" or live from the current
 * track recorder. With a snapshot the screen is static and its button reads done. Without one, the
 * activity subscribes to the recorder's update observable and refreshes on the main thread, and it
 * offers a keep-going button plus a finish button that stops the recorder. Ambient mode leaves
 * only the did-it container, on black; leaving ambient restores the other views.
 */
package com.normetia.viewranger.android.trip_success;

import android.os.Bundle;
import androidx.core.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderInterface;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderSnapshot;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TripSuccessActivity extends VRAbstractWearableActivity {

    TextView mDone_KeepGoing_Button;
    TextView mFinishButton;
    TextView mDuration;

    TextView mDistance;
    TextView mDistance_unit;

    TextView mElevationGain;
    TextView mElevationGain_unit;

    View mDistanceContainer;
    View mDurationContainer;

    View mParentContainer;
    View mDidItContainer;
    View mElevationContainer;
    View mBottomPadding;
    View mStatsLineOne;
    View mStatsLineTwo;

    /**
     * Set only when no snapshot was passed, and it is looked up again on each update() call.
     */
    WearTrackRecorderInterface mRecorder;
    /**
     * When set, every value comes from this snapshot and the live recorder is ignored.
     */
    WearTrackRecorderSnapshot mModel;

    Subscription mUpdateSubscription = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAmbientEnabled();

        setContentView(R.layout.trip_success_activity);

        mParentContainer = findViewById(R.id.trip_success_activity);
        mDidItContainer = findViewById(R.id.containerDidIt);
        mDistanceContainer = findViewById(R.id.containerDistance);
        mDurationContainer = findViewById(R.id.containerDuration);
        mElevationContainer = findViewById(R.id.containerElevation);
        mBottomPadding = findViewById(R.id.containerBottomPadding);
        mStatsLineOne = findViewById(R.id.line1);
        mStatsLineTwo = findViewById(R.id.line2);

        mDuration = (TextView) findViewById(R.id.textViewDuration);

        mDistance = (TextView) findViewById(R.id.textViewDistance);
        mDistance_unit = (TextView) findViewById(R.id.textViewDistance_unit);

        mElevationGain = (TextView) findViewById(R.id.textViewElevationGain);
        mElevationGain_unit = (TextView) findViewById(R.id.textViewElevationGain_unit);

        mFinishButton = (TextView) findViewById(R.id.textViewFinishButton);
        mDone_KeepGoing_Button = (TextView) findViewById(R.id.textViewDone_KeepGoingButton);

        if (null != mDone_KeepGoing_Button) {
            mDone_KeepGoing_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (null != mFinishButton) {
            mFinishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mRecorder) {
                        mRecorder.stopRecorder();
                    }
                    finish();
                }
            });
        }

        // The snapshot path does not register for updates because its values never change.
        if (getIntent().hasExtra("track_data")) {
            mModel = (WearTrackRecorderSnapshot) getIntent().getExtras().getSerializable("track_data");
            update();
        } else {
            // update() is called before registering, so the screen is filled before the first
            // update event arrives.
            update();
            registerForUpdates();
        }
    }

    private void update() {
        // Update events can still arrive while the activity is finishing or after it has been
        // destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (null == mModel) {
            mRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
        }
        // With no snapshot and no recorder there is nothing to show, so the views keep their
        // layout values.
        if (null == mModel && null == mRecorder) {
            return;
        }

        if (null != mDone_KeepGoing_Button) {
            if (null != mModel) {
                mDone_KeepGoing_Button.setText(com.normetia.viewranger.utilsandroid.R.string.android_wear_success_button_done);
            }
            if (null == mModel && null != mRecorder) {
                mDone_KeepGoing_Button.setText(com.normetia.viewranger.utilsandroid.R.string.android_wear_success_button_keep_going);
            }
        }
        // In ambient mode the finish button is left hidden, as onEnterAmbient set it; otherwise it
        // is shown only for a live recorder, and both other branches hide it.
        if (null != mFinishButton && !isAmbient()) {
            if (null == mModel && null != mRecorder) {
                mFinishButton.setVisibility(View.VISIBLE);
            } else {
                if (null != mModel && null == mRecorder) {
                    mFinishButton.setVisibility(View.GONE);
                } else {
                    mFinishButton.setVisibility(View.GONE);
                }
            }
        }
        if (null != mDuration) {
            String text = null;
            if (null != mModel) {
                text = DistanceFormatter.writeHoursMinutesSecondsFromMillis(mModel.getDuration());
            } else if (null != mRecorder) {
                text = DistanceFormatter.writeHoursMinutesSecondsFromMillis(mRecorder.getDuration());
            }
            mDuration.setText(text);
        }
        if (null != mDistance) {
            // Stays 0 only when neither source is present, which the early return already rules
            // out.
            double distance = 0;
            if (null != mModel) {
                distance = mModel.getLength();
            } else if (null != mRecorder){
                distance = mRecorder.getLength();
            }
            Pair<String, String> value = DistanceFormatter.writeLengthToValueUnitPair(TripSuccessActivity.this, distance, UserConfig.getLengthUnit(), false);
            if (null != value) {
                mDistance.setText(value.first);
                mDistance_unit.setText(value.second);
                mDistance_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
            }
        }
        if (null != mElevationGain) {
            double height = 0;
            boolean isSupported = false;
            if (null != mModel) {
                height = mModel.getAltitudeGain();
                isSupported = mModel.supportsHeightGainLoss();
            } else if (null != mRecorder){
                height = mRecorder.getAltitudeGain();
                isSupported = mRecorder.supportsHeightGainLoss();
            }
            // For the live recorder, support depends on the device having a barometer, so the
            // elevation row is hidden when there is none.
            if (isSupported) {
                Pair<String, String> value = DistanceFormatter.writeHeightToValueUnitPair(TripSuccessActivity.this, height, UserConfig.getLengthUnit(), false);
                // If the formatter returns null, the container keeps its previous visibility and
                // text.
                if (null != value) {
                    mElevationContainer.setVisibility(View.VISIBLE);
                    mElevationGain.setText(value.first);
                    mElevationGain_unit.setText(value.second);
                    mElevationGain_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
                }
            } else {
                mElevationContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any earlier subscription, so repeated calls never run update() twice per event.
     * observeOn moves update() onto the main thread, where the views are changed.
     */
    private void registerForUpdates() {
        if (null != mUpdateSubscription) {
            mUpdateSubscription.unsubscribe();
        }
        mUpdateSubscription = WearTrackRecorderProvider.getInstance().getTrackRecorder().getUpdateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                update();
            }
        });
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        // Returns null for this screen.
        return null;
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Entering ambient hides all stats and buttons and keeps only the did-it container, on
        // black.
        mParentContainer.setBackgroundColor(getColor(android.support.wearable.R.color.black));
        mDidItContainer.setBackgroundColor(getColor(android.support.wearable.R.color.black));
        mDidItContainer.setVisibility(View.VISIBLE);
        mDistanceContainer.setVisibility(View.GONE);
        mElevationContainer.setVisibility(View.GONE);
        mDurationContainer.setVisibility(View.GONE);
        mDone_KeepGoing_Button.setVisibility(View.GONE);
        if (null != mFinishButton) {
            mFinishButton.setVisibility(View.GONE);
        }
        mBottomPadding.setVisibility(View.GONE);
        mStatsLineOne.setVisibility(View.GONE);
        mStatsLineTwo.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes so the recorder's update subject no longer calls update() on this destroyed
        // activity.
        if (null != mUpdateSubscription) {
            mUpdateSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onExitAmbient() {
        mParentContainer.setBackgroundColor(getColor(android.support.wearable.R.color.white));
        mDidItContainer.setBackgroundColor(getColor(R.color.darkOrange));
        mDidItContainer.setVisibility(View.VISIBLE);
        mDistanceContainer.setVisibility(View.VISIBLE);
        // The elevation row comes back only when the source supports gain and loss; otherwise it
        // stays hidden from onEnterAmbient.
        if ((null != mModel && mModel.supportsHeightGainLoss()) || (null != mRecorder && mRecorder.supportsHeightGainLoss())) {
            mElevationContainer.setVisibility(View.VISIBLE);
        }
        mDurationContainer.setVisibility(View.VISIBLE);
        mDone_KeepGoing_Button.setVisibility(View.VISIBLE);
        // The finish button is restored only in live mode, matching update().
        if (null != mFinishButton && null == mModel && null != mRecorder) {
            mFinishButton.setVisibility(View.VISIBLE);
        }
        mBottomPadding.setVisibility(View.VISIBLE);
        mStatsLineOne.setVisibility(View.VISIBLE);
        mStatsLineTwo.setVisibility(View.VISIBLE);
        super.onExitAmbient();
    }
}
