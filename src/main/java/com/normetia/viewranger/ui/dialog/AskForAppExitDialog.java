/*
 * Decides whether leaving the app needs confirmation and, if it does, shows a dialog that lists
 * each active activity that exit would stop. It checks the live track recorder, the navigator and
 * the buddy beacon reporter, then the stored settings for recording and beacon reporting. The exit
 * runnable runs only when the user confirms. The boolean result tells the caller whether a dialog
 * was shown, so on false the caller has to handle exit itself.
 */
package com.normetia.viewranger.ui.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.UserSettings;

public class AskForAppExitDialog {
    public static boolean showIfNecessary(Context context, final Runnable exitRunnable) {
        // Set when the live beacon check has already added the beacon line, so the stored beacon
        // setting below does not add the same line a second time.
        boolean somethingElse = false;
        boolean showDialog = false;
        String message = "";
        // The keeper may return null, and in that case recording is not checked here.
        VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance(context);
        if (recordController != null) {
            if(recordController.isRecording()){
                message += "\n• " + context.getString(R.string.exit_warning_recording);
                showDialog = true;
            }
        }
        if (NavigatorController.getInstance().isNavigating()) {
            message += "\n• " + context.getString(R.string.exit_warning_following);
            showDialog = true;
        }
        if( BuddyManager.getInstance().isPeriodicReportingPosition()){
            message += "\n• " + context.getString(R.string.exit_warning_beacon);
            showDialog = true;
            somethingElse = true;
        }

        // stored settings also count as active recording / reporting
        if( UserSettings.getInstance().getRecordingTrack()){
            // The stored recording flag forces the dialog but adds no bullet line of its own.
            showDialog = true;
        }

        if( UserSettings.getInstance().getBuddyBeaconReportingActive()){
            if(!somethingElse)
                message += "\n• " + context.getString(R.string.exit_warning_beacon);
            showDialog = true;
        }

        if (showDialog) {
            MaterialDialog.Builder b = new MaterialDialog.Builder(context);
            b.title(R.string.exit_confirm);
            // Each bullet starts with a newline, so trim removes the leading one. For example,
            // recording plus navigation gives two bullet lines with no blank first line.
            b.content(message.trim());
            b.positiveText(R.string.dialog_button_exit);
            b.negativeText(R.string.dialog_button_cancel);
            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // Exit is started before the base callback runs. Cancelling or dismissing the
                    // dialog leaves the app running.
                    exitRunnable.run();
                    super.onPositive(dialog);
                }
            });
            b.show();
            // True means a dialog is now showing and exit is left to its confirm button.
            return true;
        }
        return false;
    }
}
