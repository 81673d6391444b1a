/*
 * Checks runtime permissions before a feature runs and, when some are missing, leads the user
 * through an explanation dialog, the system request or the app's settings page. The static
 * showOrRun entry narrows the requested permissions to the denied ones, and an instance holding
 * the two callbacks then picks one route in show. Results come back through a listener registered
 * on the activity or through an activity-result handler, and both end by running either the
 * allowed or the denied callback. A per-permission counter in AppSettings records that a request
 * was made, which later lets show tell a permanent refusal from a first request.
 */
package com.normetia.viewranger.ui.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeatureNeedsPermissionDialog {

    /**
     * Runs once every missing permission is granted, while mRunDenied runs on refusal, on cancel
     * or when settings cannot be opened; the instance methods null-check both before use.
     */
    private Runnable mRunAllowed;
    private Runnable mRunDenied;
    private Activity mActivity;
    /*
    0: Default
    1: VirtualEye
     */
    private int mReason;
    /**
     * When true, show skips the explanation dialog: a permanently refused permission goes straight
     * to settings, and otherwise the system request is made directly.
     */
    private boolean mForbidRationale;
    /**
     * Request code passed with every system permission request made here.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 100;

    public static FeatureNeedsPermissionDialog showOrRun(Activity activity, String permission, final Runnable runAllowed, final Runnable runDenied) {
        return showOrRun(activity, new String[]{permission}, runAllowed, runDenied, 0, false);
    }

    /**
     * Returns the instance driving the request when something is missing. When every permission is
     * already held it runs runAllowed synchronously and returns null, and that call has no null
     * check, so callers must pass a runnable. Only the denied subset is carried forward: with
     * CAMERA held and ACCESS_FINE_LOCATION denied, the flow asks for location alone.
     */
    public static FeatureNeedsPermissionDialog showOrRun(Activity activity, String[] permissions, final Runnable runAllowed, final Runnable runDenied, int reason, boolean forbidRationale) {
        String[] missingPermissions = getPermissionDeniedList(activity, permissions);

        if (missingPermissions.length > 0) {
            FeatureNeedsPermissionDialog dialog = new FeatureNeedsPermissionDialog(activity, runAllowed, runDenied, reason, forbidRationale);
            dialog.show(missingPermissions);

            return dialog;
        } else { // We have required permission- Let's run the runnable
            runAllowed.run();
        }

        return null;
    }

    private FeatureNeedsPermissionDialog(Activity activity, Runnable runAllowed, Runnable runDenied, int reason, boolean forbidRationale) {
        mActivity = activity;
        mRunAllowed = runAllowed;
        mRunDenied = runDenied;
        mReason = reason;
        mForbidRationale = forbidRationale;
    }

    /**
     * Picks one route in priority order. A permission refused before with no rationale left sends
     * the set to settings, with or without an explaining dialog. Next comes the explanation dialog
     * when the system wants a rationale for every permission, and otherwise the plain system
     * request.
     */
    private void show(String[] permissions) {
        if (shouldShowOpenSettingsDialog(permissions)) {
            if (mForbidRationale) {
                openSettings(permissions);
            } else {
                showRationaleDialog(permissions, true);
            }
        } else if (!mForbidRationale && shouldShowPermissionRationale(mActivity, permissions)) {
            showRationaleDialog(permissions, false);
        } else {
            // Show the permission system dialog
            showPermissionDialog(permissions);
        }
    }

    /**
     * The listener is registered before the request so that the activity's result callback reaches
     * onRequestPermissionsResult here. An activity that is neither BaseActivity nor VRActivity
     * gets no listener, so neither callback runs after the system dialog. The asked counter is set
     * first so that a later show can detect a permanent refusal.
     */
    @TargetApi(23)
    private void showPermissionDialog(String[] permissions) {
        // Route the permission result of the activity back to this dialog
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).registerPermissionListener(new BaseActivity.PermissionListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    FeatureNeedsPermissionDialog.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        } else if (mActivity instanceof VRActivity) {
            ((VRActivity) mActivity).registerPermissionListener(new BaseActivity.PermissionListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    FeatureNeedsPermissionDialog.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }

        setAskedPermissionsOnce(permissions);
        mActivity.requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
    }

        /**
         * The text comes from mReason. OK goes on to settings when openSettings is true and to the
         * system request otherwise, while Cancel or dismissing the dialog runs mRunDenied. An
         * empty array shows nothing and returns null.
         */
        private Dialog showRationaleDialog(final String[] permissions, final boolean openSettings) {
        if (permissions.length == 0) {
            return null;
        }

        String message = getOpenSettingsMessage(mReason, permissions);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
        builder.content(message);
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mRunDenied != null) {
                    mRunDenied.run();
                }
            }
        });

        builder.positiveText(R.string.dialog_button_ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @TargetApi(23)
            @Override   
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (openSettings) {
                    openSettings(permissions);
                } else {
                    showPermissionDialog(permissions);
                }
            }
        });
        builder.negativeText(R.string.dialog_button_cancel);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (mRunDenied != null) {
                    mRunDenied.run();
                }
            }
        });

        return builder.show();
    }

    /**
     * Opens this app's details page in system settings. Under a BaseActivity, the returned result
     * rechecks the same permissions, because the user may have changed them there; for other
     * activities no callback runs afterwards.
     */
    private void openSettings(final String[] permissions) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
            intent.setData(uri);

            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        String[] missingPermissions = getPermissionDeniedList(mActivity, permissions);

                        if (missingPermissions.length == 0) { // User enabled permission in settings
                            if (mRunAllowed != null) {
                                mRunAllowed.run();
                            }

                        } else {
                            if (mRunDenied != null) {
                                mRunDenied.run();
                            }
                        }

                        return true;
                    }
                });
            } else { // Unhandled feedback for other activities
                mActivity.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            // No activity could handle the settings intent, so the feature is treated as refused.
            ex.printStackTrace();

            if (mRunDenied != null) {
                mRunDenied.run();
            }
        }
    }

    /**
     * grantResults is read by the same index as permissions, so the two arrays must match in
     * length. An empty result array runs neither callback. Otherwise a single denial runs
     * mRunDenied: [GRANTED, DENIED] counts as refused.
     */
    private void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            List<String> deniedPermissions = new ArrayList<>();
            int permissionIndex = 0;

            for (String permission : permissions) {
                if (grantResults[permissionIndex] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permission);
                }

                permissionIndex++;
            }

            if (deniedPermissions.isEmpty()) { // All permissions are allowed- Let's run the runnable
                if (mRunAllowed != null) {
                    mRunAllowed.run();
                }
            } else {
                if (mRunDenied != null) {
                    mRunDenied.run();
                }
            }
        }
    }

    /**
     * Keeps the denied permissions in input order; an empty input gives an empty array, which
     * showOrRun treats as all granted.
     */
    public static String[] getPermissionDeniedList(Activity activity, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }

        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * True only when the system wants a rationale for every permission; one exception makes it
     * false, and an empty array gives true.
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A permission counts as permanently refused when it was requested at least once and the
     * system no longer asks for a rationale. One such permission sends the whole set to settings.
     * A permission never requested also reports no rationale, which is why the counter is checked
     * first.
     */
    private boolean shouldShowOpenSettingsDialog(String[] permissions) {
        for (String permission : permissions) {
            if (AppSettings.getInstance().getAskedPermission(permission) >= 1) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only moves a counter from 0 to 1; a stored value of 1 or more is left as it is.
     */
    private void setAskedPermissionsOnce(String[] permissions) {
        for (String permission : permissions) {
            if (AppSettings.getInstance().getAskedPermission(permission) == 0) {
                AppSettings.getInstance().setAskedPermission(permission, 1);
            }
        }
    }

    /**
     * Collects the distinct groups, skipping names the package manager doesn't know, so the set
     * can be smaller than the input.
     */
    private Collection<String> getPermissionGroups(String[] permissions) {
        Set<String> groups = new HashSet<>();

        for (String permissionTmp: permissions) {
            try {
                PackageManager pm = mActivity.getPackageManager();
                PermissionInfo pe = pm.getPermissionInfo(permissionTmp, PackageManager.GET_META_DATA);

                groups.add(pe.group);

            } catch (PackageManager.NameNotFoundException e) {}
        }

        return groups;
    }

    /**
     * Reasons 1 and 2 first get fixed texts for specific permission sets. After that, a single
     * location or storage group gets its own text, and anything else lists each group's label.
     * With groups {LOCATION, CAMERA}, the token '%@' in the multiple-groups text is replaced by
     * two lines, each a newline, then '- ' and the group's label.
     */
    private String getOpenSettingsMessage(int reason, String[] permissions) {
        List<String> listPermissions = Arrays.asList(permissions);
        Collection<String> groups = getPermissionGroups(permissions);

        if (reason == 0) {

        } else if (reason == 1) {
            // A lone storage permission gets the photo-storage text, any set containing fine
            // location gets the camera-and-GPS text, and every other set gets the camera-only
            // text.
            if ((listPermissions.size() == 1) && (listPermissions.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                return mActivity.getString(R.string.permission_rationale_photo_storage);
            } else if (listPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) { // In GPS case we have also camera!
                return mActivity.getString(R.string.virtualeye_no_camera_and_gps_permission_description);
            } else {
                return mActivity.getString(R.string.virtualeye_no_camera_permission_description);
            }
        } else if (reason == 2) {
            // Reason 2 overrides only the lone storage case; other sets fall through to the
            // group-based texts.
            if ((listPermissions.size() == 1) && (listPermissions.get(0).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                return mActivity.getString(R.string.permission_rationale_photo_storage);
            }
        }

        if (groups.size() == 1) {
            String groupId = groups.iterator().next();

            // The location text is also chosen when any permission name contains 'location', even
            // if its group is another one.
            if (groupId.equals(Manifest.permission_group.LOCATION) || (missingPermissionsAboutLocation(listPermissions))) {
                return mActivity.getString(R.string.permission_rationale_generic_location);
            } else if (groupId.equals(Manifest.permission_group.STORAGE)) {
                return mActivity.getString(R.string.permission_rationale_generic_storage);
            }
        }

        String message = mActivity.getString(R.string.permission_rationale_generic_multiple);
        StringBuilder values = new StringBuilder();

        for (String groupId : groups) {
            try {
                PackageManager pm = mActivity.getPackageManager();
                PermissionGroupInfo pe = pm.getPermissionGroupInfo(groupId, PackageManager.GET_META_DATA);
                values.append("\n");
                String groupIdShort = pe.loadLabel(mActivity.getPackageManager()).toString();
                values.append("- " + groupIdShort);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // When no group label could be loaded, a fixed fallback sentence is returned instead of
        // the template.
        if (values.length() > 0) {
            return message.replace("%@", values.toString());
        }

        return "ViewRanger needs permissions";
    }


    /**
     * Case-insensitive substring test on the raw permission names; the first match returns true.
     */
    private boolean missingPermissionsAboutLocation(List<String> listPermissions) {
        for (String permission : listPermissions) {
            if (permission.toLowerCase().contains("location")) {
                return true;
            }
        }

        return false;
    }
}
