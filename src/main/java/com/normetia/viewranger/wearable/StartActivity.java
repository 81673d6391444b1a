/*
 * A short-lived entry activity. When launched with the fitness TRACK action, its actionStatus
 * extra starts the track recorder ("ActiveActionStatus") or stops it ("CompletedActionStatus")
 * through the notification controller. It then sets the main layout, calls openByVoice and
 * finishes at once, so no screen of its own stays open.
 */
package com.normetia.viewranger.wearable;

import android.content.Intent;
import android.os.Bundle;

import com.normetia.viewranger.android.R;

public class StartActivity extends VRAbstractWearableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = null;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            if (startIntent.getAction() != null && startIntent.getAction().equals("vnd.google.fitness.TRACK")) {
                type = startIntent.getType();
                if (type != null && !type.equals("vnd.google.fitness.activity/running")) {

                }
                if (type != null && type.equals("vnd.google.fitness.activity/biking")) {

                }

                // Only these two status values act; any other value, or no extra at all, leaves
                // the recorder unchanged.
                if (startIntent.hasExtra("actionStatus")) {
                    if (startIntent.getStringExtra("actionStatus").equals("ActiveActionStatus")) {
                        //start track record
                        VRApplication.getNotificationController().startTrackRecorder();
                    } else if (startIntent.getStringExtra("actionStatus").equals("CompletedActionStatus")) {
                        //stop track record
                        VRApplication.getNotificationController().stopTrackRecorder();
                    }
                }
            }
        }

        setContentView(R.layout.main_activity);
        VRApplication.getNotificationController().openByVoice();

        // Finishing at the end of onCreate closes the activity right after launch.
        finish();
    }
}
