/*
 * Handles three broadcast actions: resuming or pausing track recording through the shared
 * controller from VRRecordTrackControllerKeeper, and cancelling the off-route alarm through
 * NavigationAlarmUtils. The recording actions check the current recording state first, so a
 * repeated resume or pause broadcast does nothing.
 */
package com.normetia.viewranger.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;

/**
 * Receiver for recorder pause/resume and off-route alarm actions.
 *
 */
public class RecorderServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without an action are ignored, and this check also keeps the equals calls below
        // from throwing on a null action.
        if (intent.getAction() != null) {

            if (intent.getAction().equals("recorder_resume")) {
                VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance(context);
                // A null controller skips the action.
                if (rc != null && !rc.isRecording()) {
                    rc.startRecording(false, 0);
                }
            }

            if (intent.getAction().equals("recorder_pause")) {
                VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance(context);
                if (rc != null && rc.isRecording()) {
                    rc.stopRecording();
                }
            }

            if (intent.getAction().equals("navi_stop_off_route_alarm")) {
                NavigationAlarmUtils.cancelOffRouteAlarm(context);
            }
        }
    }

}
