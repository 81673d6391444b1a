/*
 * Sends or clears the app's user logs from settings. The Context overload opens a transparent
 * activity whose only content is a blank View. Once that view is attached to a window, it calls
 * the VRActivity overload, which hands VRUserLog two callbacks: one shows a progress dialog, and
 * the other hides it and runs onEnd. clearLogs asks for confirmation before clearing.
 */
package com.normetia.viewranger.android.settings;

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

class TroubleShootingDialogs {
		
	static void sendLogs(Context c, final Runnable onEnd) {
		VRTransparentActivity.showView(c, new VRViewsTempStorage.VRInitAndGetView() {
			@Override
			public View getView(final VRActivity activity) {
				View v = new View(activity) {
					@Override
					protected void onAttachedToWindow() {
						super.onAttachedToWindow();
						// activity is a VRActivity, so overload resolution picks the private
						// VRActivity version instead of calling this Context version again.
						TroubleShootingDialogs.sendLogs(activity, onEnd);
					}
				};
				// Tapping the blank view closes the transparent activity.
				v.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						activity.finish();
					}
				});
				return v;
			}
		});
	}
	
	private static void sendLogs(final VRActivity activity, final Runnable onEnd) {
		
		VRUserLog.getInstance().uploadLog(activity, new Runnable() {
			@Override
			public void run() {
				activity.showProgressDialog(activity.getString(R.string.settings_pref_send_logs_progress));
			}
		}, new Runnable() {
			@Override
			public void run() {
				activity.hideProgressDialog();
				// onEnd may be null, in which case only the progress dialog is hidden.
				if (onEnd != null) onEnd.run();
			}
		});
		
	}
		

	public static void clearLogs(final Context c) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(c.getString(R.string.settings_pref_clear_trouble_shoot_title));
        alert.setMessage(c.getString(R.string.settings_clear_logs_message));

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e){
					
				}
				// The toast appears only when clearLog returns true.
				if (VRUserLog.getInstance().clearLog()) {
					Toast.makeText(c, c.getString(R.string.settings_msg_logs_clear_done), Toast.LENGTH_LONG).show();
				}
			}
		});
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();

	}
}
