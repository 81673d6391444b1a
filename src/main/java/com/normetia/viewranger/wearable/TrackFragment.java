/*
 * Shows the current track's duration, distance and height gain and loss on a wearable screen, and
 * drives a record-track control through a StateLayoutHandler. onCreateView inflates the layout,
 * sizes the text for the screen and fetches the VRTrackModel and VRNotificationModel singletons.
 * onStart builds the handler from the host activity's Google API client. Between onResume and
 * onPause the fragment observes both models, and every notification goes through update(), which
 * refreshes the control state and the text on the UI thread.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.model.VRNotificationModel;
import com.normetia.viewranger.wearable.model.VRTrackModel;

import java.util.Observable;
import java.util.Observer;

public class TrackFragment extends Fragment implements Observer {

    private VRTrackModel mModel = null;
    private VRNotificationModel mNotificationModel = null;
    private View mView = null;

    /**
     * Built lazily in onStart and cleared in onCreateView, so each newly inflated view gets its
     * own handler.
     */
    private StateLayoutHandler mStateLayoutHandler = null;
    private TextView time;
    private TextView distance;
    private TextView distance_unit;
    private TextView alt_gain;
    private TextView alt_loss;
    private TextView alt_unit;

    public static TrackFragment newInstance() {
        TrackFragment myFragment = new TrackFragment();
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dropping the old handler here makes onStart bind a new one to the view inflated below,
        // instead of keeping the one made for an earlier view.
        mStateLayoutHandler = null;
        mView = inflater.inflate(R.layout.fragment_track, container, false);

        final BoxInsetLayout boxInset = (BoxInsetLayout) mView.findViewById(R.id.box);
        time = (TextView) mView.findViewById(R.id.time);
        distance = (TextView) mView.findViewById(R.id.distance);
        distance_unit = (TextView) mView.findViewById(R.id.distance_unit);
        alt_gain = (TextView) mView.findViewById(R.id.height_gain);
        alt_unit = (TextView) mView.findViewById(R.id.alt_unit);
        alt_loss = (TextView) mView.findViewById(R.id.height_loss);

        // The shortest side in pixels is divided by the screen density using integer division.
        // When the result is at most 200, the fixed dip sizes below replace the text sizes from
        // the layout.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortest = Math.min(dm.widthPixels, dm.heightPixels);
        int physicalsize = shortest / dm.densityDpi;
        if (physicalsize <= 200) {
            distance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            distance_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            alt_gain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            alt_loss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        // The listener runs after layout, when BoxInsetLayout can report whether the screen is
        // round. On round screens it shrinks the text further, overriding the sizes set above, and
        // it runs again on each global layout pass.
        ViewTreeObserver obs = boxInset.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (boxInset.isRound()) {
                    distance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    distance_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    alt_gain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    alt_loss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }
            }
        });

        mModel = VRTrackModel.getInstance();
        mNotificationModel = VRNotificationModel.getInstance();
        return mView;
    }

    private int REQUEST_CODE = 11;

    @Override
    public void onStart() {
        super.onStart();
        if (mStateLayoutHandler == null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The host activity must be a VRAbstractWearableActivity, because the cast throws
                // for any other activity. The handler is configured with the record command path,
                // the footers, the activation message and the record icon.
                mStateLayoutHandler = new StateLayoutHandler(
                        mView,
                        (VRAbstractWearableActivity) activity,
                        ((VRAbstractWearableActivity) activity).getGoogleApiClient());
                mStateLayoutHandler.setButtonCommandPath("/start_track_recording");
                mStateLayoutHandler.setDisabledFooter("");
                mStateLayoutHandler.setEnablingFooter("Starting track recorder...");
                mStateLayoutHandler.setActivatedMessage("Recording your track");
                mStateLayoutHandler.setButtonResource(R.drawable.ic_record);
                mStateLayoutHandler.setButtonImageSize(32);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mModel != null) {
            // Observing only while resumed keeps model notifications from reaching the views while
            // the fragment is paused. The immediate update() shows the current values without
            // waiting for the next change.
            mModel.addObserver(this);
        }
        if (mNotificationModel != null) {
            mNotificationModel.addObserver(this);
        }
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mModel != null) {
            mModel.delObserver(this);
        }
        if (mNotificationModel != null) {
            mNotificationModel.delObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        update();
    }

    /**
     * Does nothing without a track model or an attached activity. The work is posted with
     * runOnUiThread, so the views are touched on the UI thread whichever thread notified the
     * observer.
     */
    private void update() {

        if (mModel != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between posting the
                        // runnable and running it.
                        Activity activity = getActivity();
                        if (activity != null) {
                            if (mStateLayoutHandler != null) {
                                // While recording, the control is active, and it has data only if
                                // the track changed recently. When not recording, the control is
                                // inactive but is marked as having data.
                                if (mNotificationModel.isTrackRecording()) {
                                    mStateLayoutHandler.setActive(true);
                                    // data counts as fresh when the track changed within the last 25 seconds
                                    mStateLayoutHandler.setHasData(System.currentTimeMillis() - mModel.getModificationTime() < 25000L);
                                } else {
                                    mStateLayoutHandler.setActive(false);
                                    mStateLayoutHandler.setHasData(true);
                                }
                            }
                            // Each value and its unit come from the model's getters and are set as
                            // they are.
                            time.setText(mModel.getDuration());
                            distance.setText(mModel.getDistance());
                            distance_unit.setText(mModel.getDistanceUnit());
                            alt_gain.setText(mModel.getHeightGain());
                            alt_unit.setText(mModel.getHeightGainLossUnit());
                            alt_loss.setText(mModel.getHeightLoss());
                        }
                    }
                });
            }
        }
    }
}
