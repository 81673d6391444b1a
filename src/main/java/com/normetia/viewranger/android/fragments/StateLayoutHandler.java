/*
 * Shows one of three sibling layouts on a wearable screen: the content, the no-data message or the
 * screensaver. The fragment sets three flags. Each setter stores its flag and then posts a
 * recompute through the activity's runOnUiThread, so the views are only touched on the UI thread.
 * The Observer callback posts the same recompute. The private update applies a fixed priority:
 * screensaver, then inactive, then missing data, then normal content.
 */
package com.normetia.viewranger.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.utilsandroid.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Observable;
import java.util.Observer;

public class StateLayoutHandler implements Observer {
    VRAbstractWearableActivity mActivity;
    View mRootView;
    GoogleApiClient mGoogleApiClient;
    private boolean mActive = false;
    /**
     * Starts true, so once active the content layout shows until a caller reports missing data.
     */
    private boolean mHasData = true;
    private boolean mScreensaver = false;
    /**
     * Null selects the generic please-wait text when the no-data layout is shown.
     */
    private String mNoDataMessage = null;

    public StateLayoutHandler(View rootView, VRAbstractWearableActivity activity, GoogleApiClient googleApiClient) {
        mRootView = rootView;
        mActivity = activity;
        mGoogleApiClient = googleApiClient;
    }


    public void setActive(boolean active) {
        mActive = active;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public void setScreensaver(boolean active) {
        mScreensaver = active;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public void setHasData(boolean hasData, String noDataMessage) {
        mHasData = hasData;
        mNoDataMessage = noDataMessage;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Rebuilds visibility from the current flags alone. Screensaver true shows only the
     * screensaver layout whatever the other flags are. Otherwise mActive false hides all three
     * layouts. Otherwise mHasData false shows the no-data layout with its message. For example,
     * active true, hasData false and a null message shows the no-data layout with the please-wait
     * string.
     */
    private void update() {
        if (mScreensaver) {
            mRootView.findViewById(R.id.wearable_layout).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_nodata).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_screensaver).setVisibility(View.VISIBLE);
        } else if (!mActive) {
            mRootView.findViewById(R.id.wearable_layout).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_nodata).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_screensaver).setVisibility(View.GONE);
        } else if (!mHasData) {
            mRootView.findViewById(R.id.wearable_layout).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_nodata).setVisibility(View.VISIBLE);
            // A null message falls back to the generic please-wait string resource rather than
            // leaving the previous text.
            if (mNoDataMessage != null) {
                ((TextView) mRootView.findViewById(R.id.wearable_state_layout_nodata_message)).setText(mNoDataMessage);
            } else {
                ((TextView) mRootView.findViewById(R.id.wearable_state_layout_nodata_message)).setText(R.string.android_wear_generic_please_wait);
            }
            mRootView.findViewById(R.id.wearable_state_layout_screensaver).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.wearable_layout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.wearable_state_layout_nodata).setVisibility(View.GONE);
            mRootView.findViewById(R.id.wearable_state_layout_screensaver).setVisibility(View.GONE);
        }
    }


    /**
     * The observable and its argument are ignored; any notification just re-applies the current
     * flags on the UI thread.
     */
    @Override
    public void update(Observable observable, Object data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }
}
