/*
 * Launches the VirtualEye activity through nested callbacks: a skyline subscription check, then a
 * request for fine location and camera permissions, then a foreground GPS dialog, and finally an
 * intent from IntentHelper. Each stage receives the next one as a Runnable, so the activity starts
 * only if every helper invokes the runnable it was given.
 */
package com.normetia.viewranger.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;

/**
 * Starts VirtualEye after the subscription, permission and GPS checks.
 */
public class VirtualEyeStartIntent {

    public static void startVirtualEye(final Activity activity) {
        FeatureNeedsSubscriptionDialog.showOrRun(activity,
                FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, new Runnable() {
                    @Override
                    public void run() {
                        startVE(activity);
                    }
                }, false, false);
    }

    /**
     * Launch virtual eye.
     */
    public static void startVirtualEyeFirstTime(final Activity activity, boolean helpTheUserToLaunch,
                                                boolean forClimbAndSki) {
        // Runs the same chain as startVirtualEye.
        FeatureNeedsSubscriptionDialog.showOrRun(activity,
                FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, new Runnable() {
                    @Override
                    public void run() {
                        startVE(activity);
                    }
                }, false, false);
    }

    private static void startVE(final Activity activity) {
        FeatureNeedsPermissionDialog.showOrRun(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA}, new Runnable() {
            @Override
            public void run() {

                // The GPS dialog is reached only from inside the permission callback, so
                // permissions are handled before GPS is checked.
                FeatureNeedsGPSDialog.showDialogForGPSForeground(activity, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = IntentHelper.getStartVirtualEyeIntent(activity, null);
                        activity.startActivity(intent);
                    }
                });
            }
        }, null, 1, false);

    }
}
