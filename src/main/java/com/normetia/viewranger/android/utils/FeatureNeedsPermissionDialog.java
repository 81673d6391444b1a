/*
 * Finds which requested runtime permissions are missing and, if any are, leads the user to grant
 * them. The route is a plain system request, a rationale dialog that leads to that request, or the
 * app details settings screen when the system will no longer prompt. Request counts kept in
 * AppConfig tell a never-asked permission apart from a blocked one, since neither reports a
 * rationale. Results come back through a listener on VRAbstractWearableActivity, which then runs
 * the allowed or denied callback.
 */
package com.normetia.viewranger.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;

import java.util.ArrayList;
import java.util.List;

/** Requests runtime permissions for a feature, showing a rationale dialog or the app settings when needed. */
public class FeatureNeedsPermissionDialog
{
	private Activity mActivity;
	private Runnable mRunAllowed;
	private Runnable mRunDenied;
	private boolean mForbidRationale;
	private AlertDialog alertDialog = null;

	boolean mHasShownRationale = false;

	/**
	 * Returns the helper when something is missing; otherwise runs runAllowed at once and returns
	 * null, so runAllowed must be non-null in that case.
	 */
	public static FeatureNeedsPermissionDialog showOrRun(Activity activity, String[] permissions, Runnable runAllowed, Runnable runDenied, boolean forbidRationale)
	{
		String[] missing = getPermissionDeniedList(activity, permissions);
		if (missing.length > 0) {
			FeatureNeedsPermissionDialog dialog = new FeatureNeedsPermissionDialog(activity, runAllowed, runDenied, forbidRationale);
			dialog.show(missing);
			return dialog;
		}
		else {
			runAllowed.run();
		}
		return null;
	}

	private FeatureNeedsPermissionDialog(Activity activity, Runnable runAllowed, Runnable runDenied, boolean forbidRationale) {
		mActivity = activity;
		mRunAllowed = runAllowed;
		mRunDenied = runDenied;
		mForbidRationale = forbidRationale;
	}

	/**
	 * Below API 23 nothing happens here and neither callback runs.
	 */
	private void show(String permissions[]) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The blocked case is checked first because a blocked permission also reports no
			// rationale, and it would otherwise fall through to a system request that never
			// prompts.
			if (shouldShowOpenSettingsDialog(permissions)) { // already asked once, deny, checkbox
				if (mForbidRationale) {
					openSettings(permissions);
				} else {
					showRationaleDialog(permissions, true);
				}
			} else if (!mForbidRationale && shouldShowPermissionRationale(mActivity, permissions)) { // asked already, but no checkbox
				showRationaleDialog(permissions, false);
			} else { // show default dialog
				showPermissionDialog(permissions);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void showPermissionDialog(final String[] permissions) {
		// Only activities of that type route results back here; with other activities the request
		// is made but no callback runs.
		if (mActivity instanceof VRAbstractWearableActivity) {
			((VRAbstractWearableActivity) mActivity).registerPermissionListener(new VRAbstractWearableActivity.PermissionListener() {
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
					FeatureNeedsPermissionDialog.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			});
		}
		// The count is raised before requesting so shouldShowOpenSettingsDialog can later
		// recognise a blocked permission.
		setAskedPermissionsOnce(permissions);
		mActivity.requestPermissions(permissions, 100);
	}

	private Dialog showRationaleDialog(final String[] permissions, final boolean openSettings) {
		if (permissions.length == 0)
			return null;

		mHasShownRationale = true;
		View view = LayoutInflater.from(mActivity).inflate(R.layout.feature_locked_alert, null);
		alertDialog = new AlertDialog.Builder(mActivity, R.style.dialogWithoutActionBarDefault).create();
		alertDialog.setView(view);

		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				// Done leads on to settings or to the system request; only cancelling the dialog
				// runs the denied callback.
				if (openSettings)
					openSettings(permissions);
				else
					showPermissionDialog(permissions);
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				alertDialog.dismiss();
				if (mRunDenied != null)
					mRunDenied.run();
			}
		});

		alertDialog.show();
		return alertDialog;
	}

	private void openSettings(String[] permissions) {
		try	{
			Intent proceedToSettings = new Intent();
			proceedToSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			proceedToSettings.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
			mActivity.startActivityForResult(proceedToSettings, 1241);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty results run neither callback. Example: two permissions with results GRANTED then
		// DENIED put the second one in denied, so runDenied runs.
		if (grantResults.length > 0) {
			List<String> denied = new ArrayList<>();
			int i = 0;
			for (String s : permissions) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED)
					denied.add(s);
				i++;
			}
			if (denied.isEmpty()) {
				if (mRunAllowed != null)
					mRunAllowed.run();
			} else {
				if (mRunDenied != null)
					mRunDenied.run();
			}
		}
	}

	/**
	 * Keeps the input order and returns an empty array when everything is granted.
	 */
	public  static String[] getPermissionDeniedList(Activity activity, String[] permissions) {
		List<String> missing = new ArrayList<>();
		for (String s : permissions) {
			if (ActivityCompat.checkSelfPermission(activity, s) == PackageManager.PERMISSION_DENIED)
				missing.add(s);
		}
		return missing.toArray(new String[missing.size()]);
	}

	/**
	 * True only if every permission wants a rationale; an empty array yields true.
	 */
	public static boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
		for (String s : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, s))
				return false;
		}
		return true;
	}

	private void setAskedPermissionsOnce(String[] permissions) {
		for (String s : permissions) {
			int wasAsked = AppConfig.getAskedPermission(s);
			AppConfig.setAskedPermission(s, wasAsked + 1);
		}
	}

	/**
	 * A permission asked at least once that no longer wants a rationale counts as blocked.
	 * Example: count 1 with rationale false gives true, while count 0 gives false whatever the
	 * rationale.
	 */
	private boolean shouldShowOpenSettingsDialog(String[] permissions) {
		for (String permission : permissions) {
			int hasAskedOnce = AppConfig.getAskedPermission(permission);
			if (hasAskedOnce >= 1 && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission))
				return true;
		}
		return false;
	}
}
