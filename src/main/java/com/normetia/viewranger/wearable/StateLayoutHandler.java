/*
 * Drives the state panels of a page that can be started from the watch. It shows one of the
 * disabled, no-GPS-lock, waiting-for-data or enabled panels inside the given root view, and wires
 * the enable buttons to send Wearable messages. The owning fragment sets the command path,
 * footers, message and button image after construction, then reports state through setActive,
 * setHasData and actionIsSuccess. A button press sets a pending flag, which is cleared either by
 * actionIsSuccess with a success toast or by a 5-second timer with a failure toast. The synced
 * 'gps_state' model is also observed, and each of its changes re-runs update on the UI thread.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.controls.CircleView;
import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.normetia.viewranger.wearable.model.VRModel;
import com.normetia.viewranger.wearable.utils.WearableUtils;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Observable;
import java.util.Observer;

public class StateLayoutHandler implements Observer {
    private boolean mActive = false;
    /**
     * Starts true, so the waiting-for-data panel appears only after a caller passes false.
     */
    private boolean mHasData = true;
    View mRootView;
    VRAbstractWearableActivity mActivity;
    VRKeyValueModel mGpsStateModel;
    GoogleApiClient mGoogleApiClient;
    String mButtonCommandPath = null;
    String mActivatedMessage = null;
    String mDisabledFooter = null;
    String mEnablingFooter = null;
    /**
     * True from a press of the enable button until success or the timeout. While it is true,
     * further presses are ignored, and the timer treats the request as still unanswered.
     */
    boolean mActivateButtonPressed = false;

    public StateLayoutHandler(View rootView, VRAbstractWearableActivity activity, GoogleApiClient googleApiClient) {
        mRootView = rootView;
        mActivity = activity;
        mGoogleApiClient = googleApiClient;
        // The 'valid' key of this shared model decides whether the no-GPS-lock panel is shown.
        mGpsStateModel = VRAbstractWearableActivity.getSyncedDataModel("gps_state");

        mGpsStateModel.addObserver(this, new VRModel.ModelNotificationConfig(1000L, 1000L));

        // The GPS button sends '/start_gps' without setting the pending flag, so no timeout and no
        // toast follow it.
        View startGpsButton = rootView.findViewById(R.id.button_state_enable_gps);
        startGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand("/start_gps", "Enabling GPS...");
            }
        });

        startGpsButton = rootView.findViewById(R.id.button_state_enable);

        startGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivateButtonPressed) {
                    if (view != null & view instanceof com.normetia.viewranger.wearable.controls.CircleView) {
                        CircleView vCircle = (CircleView) view;
                        vCircle.startProgress();
                    }

                    TextView footer = (TextView) mRootView.findViewById(R.id.state_disabled_footer);
                    footer.setText(mEnablingFooter);
                    // The flag is set before sending so that sendCommand sees it and arms the
                    // failure timeout.
                    if (mButtonCommandPath != null) {
                        mActivateButtonPressed = true;
                        sendCommand(mButtonCommandPath, mActivatedMessage);
                    }
                }
            }
        });
    }

    public void setButtonResource(int drawableResource) {
        com.normetia.viewranger.wearable.controls.CircleView button = (com.normetia.viewranger.wearable.controls.CircleView) mRootView.findViewById(R.id.button_state_enable);
        button.setImageResource(drawableResource);
    }

    public void setButtonImageSize(int size) {
        com.normetia.viewranger.wearable.controls.CircleView button = (com.normetia.viewranger.wearable.controls.CircleView) mRootView.findViewById(R.id.button_state_enable);
        button.setImageSize(size);
    }

    /**
     * The text is stored so that stopAnimation can restore it after the enabling footer has been
     * shown. The view is written immediately, so this must be called on the UI thread.
     */
    public void setDisabledFooter(String disabledFooter){
        mDisabledFooter = disabledFooter;
        TextView footer = (TextView) mRootView.findViewById(R.id.state_disabled_footer);
        footer.setText(disabledFooter);
    }

    public void setEnablingFooter(String enablingFooter){
        mEnablingFooter = enablingFooter;
    }

    public void setActivatedMessage(String activatedMessage) {
        mActivatedMessage = activatedMessage;
    }

    public void setButtonCommandPath(String buttonCommandPath) {
        mButtonCommandPath = buttonCommandPath;
    }

    /**
     * Going active is routed through actionIsSuccess, so a pending button press ends with the
     * success toast; going inactive only redraws.
     */
    public void setActive(boolean active) {
        mActive = active;

        if (active) {
            actionIsSuccess();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
    }

    public void actionIsSuccess() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared first, so repeated confirmations for one press show the
                // success toast only once.
                if (mActivateButtonPressed) {//if the action was launched by the button
                    mActivateButtonPressed = false;
                    showSuccessToast();
                    stopAnimation();
                }
                update();
            }
        });
    }

    /**
     * The flag is stored at once and the panels are redrawn on the UI thread.
     */
    public void setHasData(boolean hasData) {
        mHasData = hasData;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * The Handler is created on the calling thread, which is the UI thread when this runs from a
     * click listener, so the timeout runs there as well. If the flag has been cleared within 5000
     * ms, the runnable does nothing. Example: a press at t=0 and a confirmation at t=2000 clear
     * the flag, so at t=5000 no failure toast appears. The message is sent whether or not a timer
     * was armed.
     */
    private void sendCommand(String command, String toastText) {
        if (mActivateButtonPressed) {
            // report failure if no confirmation arrives within 5 seconds
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    if (mActivateButtonPressed) {
                        mActivateButtonPressed = false;
                        update();
                        showFailedToast();
                        stopAnimation();
                    }
                }
            };

            handler.postDelayed(r, 5000);
        }
        WearableUtils.sendMessageToEveryone(mGoogleApiClient, command, null);
    }

    /**
     * Stops the button's progress animation and puts the disabled footer back in place of the
     * enabling footer.
     */
    private void stopAnimation(){
        View view = mRootView.findViewById(R.id.button_state_enable);
        if (view instanceof com.normetia.viewranger.wearable.controls.CircleView) {
            CircleView vCircle = (CircleView) view;
            vCircle.stopProgress();
        }
        setDisabledFooter(mDisabledFooter);
    }

    private void showSuccessToast(){
        final Toast toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        // A custom full-screen toast; its text is replaced only when an activated message has been
        // set.
        View v = ((Activity) mRootView.getContext()).getLayoutInflater().inflate(R.layout.toast_success, null);

        if (mActivatedMessage != null) {
            ((TextView) v.findViewById(R.id.text)).setText(mActivatedMessage);
        }

        toast.setView(v);
        toast.setGravity(Gravity.FILL, 0, 0);

        toast.show();
    }

    private void showFailedToast(){
        final Toast toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        View v = ((Activity) mRootView.getContext()).getLayoutInflater().inflate(R.layout.toast_fail, null);

        ((TextView) v.findViewById(R.id.text)).setText("failed");

        toast.setView(v);
        toast.setGravity(Gravity.FILL, 0, 0);

        toast.show();
    }

    /**
     * The checks run in priority order: inactive wins over an invalid GPS state, which wins over
     * missing data. 'valid' defaults to true when the key is absent, so a missing GPS state never
     * blocks the enabled panel. Example: active, valid=false and hasData=false give the
     * no-GPS-lock panel.
     */
    private void update() {

        if (!mActive) {
            mRootView.findViewById(R.id.state_enabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_disabled).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.state_gps_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_no_gps_lock).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_waiting_for_data).setVisibility(View.GONE);
        } else if (!mGpsStateModel.getBoolean("valid", true)) {
            mRootView.findViewById(R.id.state_enabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_gps_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_no_gps_lock).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.state_waiting_for_data).setVisibility(View.GONE);
        } else if (!mHasData) {
            mRootView.findViewById(R.id.state_enabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_gps_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_no_gps_lock).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_waiting_for_data).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.state_enabled).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.state_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_gps_disabled).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_no_gps_lock).setVisibility(View.GONE);
            mRootView.findViewById(R.id.state_waiting_for_data).setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Posted so the panel changes happen on the UI thread, whichever thread delivers the model
        // notification.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }
}
