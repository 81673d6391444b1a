/*
 * Sets up a preview page: it inflates fragment_preview, registers as a Wearable message listener
 * through the host activity's GoogleApiClient, and stores the root view. update writes the
 * isNavigating flag, and the waypoint and goal distances each with their own unit key, onto the UI
 * thread, and Observer.update forwards to it. A '/opened_routes' message completes a pending
 * button action, but only when a StateLayoutHandler exists.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.util.Observable;
import java.util.Observer;

public class PreviewFragment extends Fragment implements Observer, MessageApi.MessageListener {
    private VRNaviArrowView mNaviArrowView;
    private TextView wpDistance, wpDistanceUnit, goalDistance, goalDistanceUnit;
    private VRKeyValueModel mModel = null;
    private StateLayoutHandler mStateLayoutHandler = null;
    private View mView = null;

    public static PreviewFragment newInstance() {
        PreviewFragment myFragment = new PreviewFragment();
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_preview, container, false);

        // The cast requires the host to be a VRAbstractWearableActivity; from here on, messages
        // can reach onMessageReceived.
        Wearable.MessageApi.addListener(((VRAbstractWearableActivity) getActivity()).getGoogleApiClient(), this);

        setDataModels();
        mView = rootView;

        return rootView;
    }

    public void onStart() {
        super.onStart();

    }

    private void setDataModels() {
    }

    private void update() {

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            mStateLayoutHandler.setActive(mModel.getBoolean("isNavigating"));

                            wpDistance.setText(mModel.getString("wpDistance"));
                            // The unit keys default to an empty string, so a missing unit leaves
                            // the label blank.
                            wpDistanceUnit.setText(mModel.getString("wpDistance_unit", ""));
                            goalDistance.setText(mModel.getString("endDistance"));
                            goalDistanceUnit.setText(mModel.getString("endDistance_unit", ""));
                    }
                });
            }
        }

    public void update(Observable observable, Object data) {
        update();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The null check lets messages that arrive while no handler is set be ignored.
        if (messageEvent.getPath().equals("/opened_routes") && mStateLayoutHandler != null) {

            mStateLayoutHandler.actionIsSuccess();
        }
    }
}
