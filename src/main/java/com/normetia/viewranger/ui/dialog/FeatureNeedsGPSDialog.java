/*
 * Gates a location feature behind a chain of device checks, running the callback only when all
 * pass and otherwise showing a dialog that names the first blocker. The three public entry points
 * differ only in a type code: 0 for background use, 1 for foreground, 2 for low-accuracy
 * locations. showDialog tests hardware, then permission, then location mode, then battery and
 * background settings, and stops at the first failure. On a missing permission the check chain can
 * be restarted from the top after the permission flow. showCustomDialog shows the message, adding
 * a button that opens a settings screen when an Intent action is given.
 */
package com.normetia.viewranger.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.utils.GPSCheckHelper;

public class FeatureNeedsGPSDialog {

    public static void showDialogForGPSForeground(
            Activity activity,
            Runnable runWhenAllowed
    ) {
        showDialog(activity, 1, runWhenAllowed);
    }

    public static void showDialogForGPSBackground(
            Context context,
            Runnable runWhenAllowed
    ) {
        showDialog(context, 0, runWhenAllowed);
    }

    public static void showDialogForLowAccuracyLocations(
            Activity activity,
            Runnable runWhenAllowed
    ) {
        showDialog(activity, 2, runWhenAllowed);
    }

    private static void showDialog(
            Context context,
            int type,
            Runnable runWhenAllowed
    ) {
        final int androidBuild = Build.VERSION.SDK_INT;
        final boolean hardware = GPSCheckHelper.hasGPSHardware(context);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Type 2 skips the hardware test, so it can proceed where hasGPSHardware reports false;
        // the other types stop here with a dialog that has only a cancel button.
        if (type != 2 && !hardware) {
            showCustomDialog(context, context.getString(R.string.gps_check_hardware_unavailable), null);
        } else {
            //Check if user has granted app permissions regarding location service
            boolean isBackgroundNeeded = (type == 0);
            // Background location permission is part of the check only for type 0.
            if (!GPSCheckHelper.checkLocationPermissionStatus(context, isBackgroundNeeded)) {
                // A plain Context cannot host the permission request, so in that case nothing is
                // shown and runWhenAllowed is not run.
                if (context instanceof Activity) {
                    FeatureNeedsPermissionDialog.showOrRun(
                            (Activity) context,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The Runnable handed to the permission dialog re-enters
                                    // showDialog with the same arguments, so if it runs, every
                                    // check repeats before runWhenAllowed can be reached.
                                    showDialog(context, type, runWhenAllowed);
                                }
                            },
                            null
                    );
                }
                // Returning in both branches means runWhenAllowed never runs while the permission
                // check fails.
                return;
            }
            //Check if a user has turned on location service altogether
            if (!GPSCheckHelper.checkLocationModeEnabled(context)) {
                // Location services switched off block every type, low accuracy included.
                showCustomDialog(context, context.getString(R.string.gps_check_location_service_disabled), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } //Check if a user has turned on location service with another mode.
            else if (type != 2 && !GPSCheckHelper.checkLocationModeBatterySaver(context)) {
                // Types 0 and 1 fail here when checkLocationModeBatterySaver reports false; type 2
                // skips this test.
                showCustomDialog(context, context.getString(R.string.gps_check_location_battery_mode), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } //Check if a user has turned on battery saving modes and disabled location service on the background
            else if (type != 1 && type != 2 && androidBuild >= 28 && activityManager != null && activityManager.isBackgroundRestricted()) {
                // Only type 0 on API 28 or later reaches this test, the level at which
                // ActivityManager.isBackgroundRestricted exists.
                showCustomDialog(context, context.getString(R.string.gps_check_background_restricted), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            } //Check if a user has turned on battery saving modes and disabled location service on the background
            else if (type != 2 && type != 1 && androidBuild >= Build.VERSION_CODES.M && GPSCheckHelper.checkBatterySavingModeStatus(context)) {
                // Only type 0 on API 23 or later reaches this battery saver test; type 1 reaches
                // the callback once the location mode checks pass.
                showCustomDialog(context, context.getString(R.string.gps_check_android_battery_mode), Settings.ACTION_BATTERY_SAVER_SETTINGS);
            } else {
                // A null callback is allowed; the checks then only surface their dialogs.
                if (runWhenAllowed != null) {
                    runWhenAllowed.run();
                }
            }
        }
    }

    public static void showNoGpsHardwareDialog(Context context) {
        showCustomDialog(context, context.getString(R.string.gps_check_hardware_unavailable), null);
    }

    /**
     * settings is an Intent action for the positive button; when null the dialog only informs and
     * offers cancel.
     */
    private static Dialog showCustomDialog(Context context, String message, final String settings) {
        if (settings != null) {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.content(message);
            builder.positiveText(R.string.dialog_open_settings);
            builder.negativeText(R.string.dialog_button_cancel);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Intent i = new Intent();
                    i.setAction(settings);
                    // The app details screen needs a package URI naming this app, so that action
                    // alone gets setData.
                    if (settings.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                        i.setData(Uri.fromParts("package", context.getPackageName(), null));
                    }
                    context.startActivity(i);
                }
            });
            return builder.show();
        } else {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.content(message);
            builder.negativeText(R.string.dialog_button_cancel);
            return builder.show();
        }
    }
}
