/*
 * Handles log actions from the troubleshooting settings: uploading the user log and clearing it.
 * The public sendLogs opens a transparent activity holding a blank view. When that view is
 * attached to its window, it starts the upload through the private overload, which gives uploadLog
 * one callback that shows a progress dialog and another that hides it and runs the optional end
 * callback. clearLogs asks for confirmation before calling clearLog.
 */
package com.normetia.viewranger.ui.settings.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.VRViewsTempStorage;

public class TroubleShootingDialogs {
    /**
     * Upload entry point; onEnd may be null.
     */
    public static void sendLogs(Context context, final Runnable onEnd){
        VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
            @Override
            public View getView(final VRActivity activity) {
                // A bare View used only as a trigger. onAttachedToWindow fires once the
                // transparent activity's window exists, so the upload starts with a live activity
                // to host the progress dialog.
                View view = new View(activity) {
                    @Override
                    protected void onAttachedToWindow() {
                        super.onAttachedToWindow();
                        sendLogs(activity, onEnd);
                    }
                };
                // Tapping the blank view finishes the transparent activity.
                view.setOnClickListener(v -> activity.finish());
                return view;
            }
        });
    }

    /**
     * The first Runnable shows a progress dialog with the "working" text. The second hides it and
     * then runs onEnd.
     */
    private static void sendLogs(final VRActivity activity, final Runnable onEnd){
        VRUserLog.getInstance().uploadLog(
                activity,
                new Runnable() {
                    @Override
                    public void run() {
                        activity.showProgressDialog(
                                activity.getString(R.string.maps_working_popup));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgressDialog();
                        // onEnd is optional; when it is null it is skipped.
                        if (onEnd != null) onEnd.run();
                    }
                });
    }

    /**
     * On OK the dialog is dismissed and clearLog is called, and the long "done" toast appears only
     * when clearLog returns true. Cancel leaves the log alone.
     */
    public static void clearLogs(final Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(c.getString(R.string.prefs_troubleshooting_logging_clearLog_popupTitle));
        builder.setMessage(c.getString(R.string.prefs_troubleshooting_logging_clearLog));
        builder.setPositiveButton(R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss errors are ignored so clearing still goes ahead.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            // ignored
                        }

                        if (VRUserLog.getInstance().clearLog())
                            Toast.makeText(c, c.getString(R.string.dialog_button_done),
                                    Toast.LENGTH_LONG).show();
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );

        builder.show();
    }

}
