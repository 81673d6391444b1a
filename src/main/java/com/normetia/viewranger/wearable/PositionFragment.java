/*
 * Shows the current coordinates and altitude from the VRGPSModel singleton and, through a
 * StateLayoutHandler, whether a track is being recorded according to VRTrackModel. onCreateView
 * inflates the layout, shrinks text on small or round screens and subscribes to both models.
 * onStart builds the handler once per view and then refreshes. A change in either model calls
 * update, which rewrites the text and sets the handler's active and has-data flags on the UI
 * thread. onDestroyView unsubscribes from both models.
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
import com.normetia.viewranger.wearable.model.VRGPSModel;
import com.normetia.viewranger.wearable.model.VRTrackModel;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Observable;
import java.util.Observer;

public class PositionFragment extends Fragment implements Observer {
    private TextView coordinates, altitude, altitudeUnit;
    private GoogleApiClient mGoogleApiClient;

    private VRGPSModel mModel = null;
    private VRTrackModel mTrackModel = null;

    private StateLayoutHandler mStateLayoutHandler = null;
    private View mView = null;

    public static PositionFragment newInstance() {
        PositionFragment myFragment = new PositionFragment();
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_position, container, false);

        altitude = (TextView) rootView.findViewById(R.id.altitude);
        altitudeUnit = (TextView) rootView.findViewById(R.id.altitude_unit);
        coordinates = (TextView) rootView.findViewById(R.id.coord);

        final BoxInsetLayout boxInset = (BoxInsetLayout) rootView
                .findViewById(R.id.box);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;

        // Integer division of the shorter side in pixels by densityDpi. For example, a 320 px side
        // at 240 dpi gives 1, which is at most 200, so the 26 dp altitude and 20 dp coordinate
        // sizes apply. densityDpi must be non-zero here.
        if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
                / density <= 200) {
            altitude.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            coordinates.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        // smaller text sizes on round screens
        final ViewTreeObserver treeObserver = boxInset.getViewTreeObserver();
        // Runs on every layout pass and, on round screens, overrides the sizes set above with 22
        // dp and 18 dp.
        treeObserver
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (boxInset.isRound()) {
                            altitude.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                            coordinates.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                    18);
                        }
                    }
                });

        mModel = VRGPSModel.getInstance();
        mModel.addObserver(this);
        mTrackModel = VRTrackModel.getInstance();
        mTrackModel.addObserver(this);
        // Cleared so that onStart binds a new handler to this freshly inflated view.
        mStateLayoutHandler = null;
        mView = rootView;

        return rootView;
    }

    public void onStart() {
        super.onStart();

        // The handler is built only once per fragment view. Unlike the navigation fragment,
        // update() below runs on every start.
        if (mStateLayoutHandler == null) {
            Activity activity = getActivity();
            if (activity != null) {
                mStateLayoutHandler = new StateLayoutHandler(mView,
                        (VRAbstractWearableActivity) activity,
                        ((VRAbstractWearableActivity) activity)
                                .getGoogleApiClient());

                mStateLayoutHandler
                        .setButtonCommandPath("/start_track_recording");
                // An empty disabled footer means the prompt shows no text while not recording, and
                // stopAnimation later restores this same empty text.
                mStateLayoutHandler.setDisabledFooter("");
                mStateLayoutHandler
                        .setEnablingFooter("Starting track recorder...");
                mStateLayoutHandler
                        .setActivatedMessage("Recording your track");
                mStateLayoutHandler.setButtonResource(R.drawable.ic_record);
                mStateLayoutHandler.setButtonImageSize(32);
            }
        }
        update();
    }

    @Override
    public void onDestroyView() {
        mModel.delObserver(this);
        mTrackModel.delObserver(this);
        super.onDestroyView();
    }

    /**
     * Fills the text views from the GPS model and forwards the recording state to the handler. The
     * work is posted to the UI thread, so both model notifications and onStart lead to the same
     * view updates.
     */
    private void update() {
        
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later than it is posted, so the activity is checked again
                // here; nothing is written into a finishing or destroyed activity.
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                  // An invalid fix shows dashes and an empty unit instead of stale values.
                  if (!mModel.isValid()) {
                      altitude.setText("-");
                      altitudeUnit.setText("");
                      coordinates.setText("-");
                  } else {
                      String alt = mModel.getAltitude();
                      String altUnit = mModel.getAltitudeUnit();
                      // A null or '?' altitude shows the unknown_altitude string, and a null or
                      // '?' unit shows nothing.
                      altitude.setText((alt == null) || alt.equals("?") ? getString(R.string.unknown_altitude)
                                    : alt);
                      altitudeUnit.setText((altUnit == null) || altUnit.equals("?") ? ""
                                    : altUnit);
                      coordinates.setText(mModel.getCoordinates());
                  }
                  // The handler is null until onStart has found an activity, so notifications
                  // before that only update the text.
                  if (mStateLayoutHandler != null) {
                  if (mTrackModel.isRecordingTrack()) {
                      
                          // Example: a GPS change 12000 ms ago gives 12000 < 30000, so hasData is
                          // true and the recording panel shows; at 45000 ms the handler shows the
                          // waiting-for-data panel instead.
                          mStateLayoutHandler.setActive(true);
                          // data counts as present if the GPS model changed within the last 30 seconds
                          mStateLayoutHandler
                                  .setHasData(System.currentTimeMillis()
                                          - mModel.getModificationTime() < 30000L);
                      
                  } else {
                      
                          // When not recording, hasData is reset to true; because the handler
                          // checks the active flag first, the disabled prompt shows either way.
                          mStateLayoutHandler.setActive(false);
                          mStateLayoutHandler.setHasData(true);
                  }
                }
                }
            }});
        }
    }

    public void update(Observable observable, Object data) {
        update();
    }
}
