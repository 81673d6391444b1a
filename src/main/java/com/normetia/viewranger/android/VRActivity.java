/*
 * Base activity that gives its subclasses shared services: progress and message dialogs, bottom
 * message bars shown through a transparent activity, map navigation intents, sync start, an
 * orientation lock, and a bitmap cache made on first use. onResume and onPause report to the
 * application, and onDestroy releases the cache and notifies any FinishInterface. An
 * activity-result handler gets the first look at the next result and is cleared before it runs, so
 * each handler fires once; the permission results go to the single registered listener.
 */
package com.normetia.viewranger.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.controls.VRMessageViewFromBottom;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;
import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
abstract public class VRActivity extends AppCompatActivity implements VRActivityResultClasses.VRHasActivityResultHandlers {

    private VRBitmapCache mBitmapCache = null;
    /**
     * Package-visible hook. If it is set, onDestroy calls its onClosing just before the superclass
     * teardown.
     */
    FinishInterface finishInterface;
    /**
     * Holds at most one listener; a later registerPermissionListener call replaces the earlier
     * one.
     */
    private BaseActivity.PermissionListener mPermissionListener = null;

    /**
     * The progress dialog currently showing, if any. showProgressDialog dismisses it before making
     * a new one, so a new dialog replaces the old one instead of stacking on top of it.
     */
    private ProgressDialog pdCurrent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Releases in order: cancel the background task, recycle every cached bitmap, then call
        // the finish hook, all before super.onDestroy.
        if (mRunnableTask != null) {
            mRunnableTask.cancel(true);
        }
        if (mBitmapCache != null) {
            mBitmapCache.clearAndRecycle();
        }

        if (finishInterface != null) {
            finishInterface.onClosing();
        }
        super.onDestroy();
    }


    /**
     * Id 2 gives the store no-connection message and id 4 gives the connection-failed dialog. Any
     * other id falls through to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2 :
                return createMessageDialog(R.string.stores_GooglePlay_noConnection_title
                        , R.string.stores_GooglePlay_noConnection_text);
            case 4 :
                return createConnectionFailedDialog();
        }
        return super.onCreateDialog(id);
    }

    /**
     * The dismiss listener calls finish. Closing this dialog, including with the Close button
     * whose own handler is empty, therefore ends the activity.
     */
    public Dialog createConnectionFailedDialog() {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setTitle(R.string.notification_warning);
        builder.setMessage(R.string.error_networkUnreachable);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * The dialog is not cancelable, so the user can only close it with the OK button. That button
     * has no listener and just dismisses the dialog.
     */
    private Dialog createMessageDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setIcon(android.R.drawable.stat_sys_warning).setMessage(message)
                .setCancelable(false).setPositiveButton(R.string.dialog_button_ok,
                null);
        return builder.create();
    }

    private VRRunnableTask mRunnableTask;
    /**
     * One-shot handler; onActivityResult clears it before calling it.
     */
    private VRActivityResultClasses.VRActivityResultHandler mActivityResultHandler = null;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivityResultHandler != null) {
            // The field is cleared before the call, so a handler that sets a new handler while
            // running keeps that new one. If the handler returns true, the result is consumed and
            // the code below is skipped.
            VRActivityResultClasses.VRActivityResultHandler handler = mActivityResultHandler;
            mActivityResultHandler = null;
            if (handler.handleActivityResult(requestCode, resultCode, data))
                return;
        }

        // Request code 8 with RESULT_OK turns on periodic buddy position reporting and GPS
        // auto-start on the UI thread. The superclass still receives the result afterwards.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    BuddyManager.getInstance().setPeriodicPositionReporting(true);
                    VRLocationProvider.getGpsInstance().doAutoStart();
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is indeterminate and not cancelable. It stays up until hideProgressDialog runs or
     * the next showProgressDialog call replaces it, and any failure is swallowed.
     */
    public synchronized void showProgressDialog(String message) {
        try {
            hideProgressDialog();
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(message);
            pd.setIndeterminate(true);
            pd.setCancelable(false);

            // The dialog is stored before show, so hideProgressDialog can still reach it if show
            // throws.
            pdCurrent = pd;
            pd.show();
        } catch (Exception exception) {
            // swallow the error, best not to crash
        }
    }

    public void hideProgressDialog() {
        try {
            // Safe to call repeatedly: after one dismissal the field is null, so later calls do
            // nothing.
            if (pdCurrent != null) {
                pdCurrent.dismiss();
                pdCurrent = null;
            }
        } catch (Exception exception) {
            // swallow the error, best not to crash
        }

    }


    /**
     * Shows the message in a bar from the bottom, over this activity. Nothing is shown for a null
     * or empty message. Exceptions are logged, not thrown.
     */
    public void showMessage(final String msg, final boolean warning) {
        try {
            if (msg != null && msg.length() != 0) {
                // The view is built later, from whatever activity VRTransparentActivity passes to
                // getView; the builder captures only msg and warning.
                VRViewsTempStorage.VRInitAndGetView viewInit = new VRViewsTempStorage.VRInitAndGetView() {
                    public View getView(VRActivity activity) {
                        final VRMessageViewFromBottom view = new VRMessageViewFromBottom(activity);
                        // Warnings get warning colours and the exclamation image. Other messages
                        // keep the default colours and get the info image.
                        if (warning) {
                            view.colorsWarning();
                            view.setImage(R.drawable.ic_exclamation);
                        } else {
                            view.setImage(R.drawable.ic_info_msg);
                        }
                        view.setText(msg);
                        return view;
                    }
                };
                VRTransparentActivity.showView(this, viewInit);
            }
        } catch (final Exception e) {
            VRDebug.logException(e);
        }
    }

    /**
     * Stays SCREEN_ORIENTATION_UNSPECIFIED until the first lock, so a restore without a lock
     * passes that value on.
     */
    private int mOrientationBeforeLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Keeps the screen in its current orientation until restoreScreenOrientation.
     */
    public void lockScreenOrientation() {
        // The requested orientation is saved before rotation is disabled, so
        // restoreScreenOrientation can hand back the orientation that was in force before the
        // lock.
        mOrientationBeforeLock = getRequestedOrientation();
        MiscUtils.disableRotation(this);
    }

    public void restoreScreenOrientation() {
        MiscUtils.enableRotation(this, mOrientationBeforeLock);
    }

    /**
     * Opens the map with the object selected.
     */
    public void viewObjectOnMap(VRBaseObject object) {
        Intent i = MainActivity.createIntent(this);
        // One intent carries both the tab switch and the selection, so the main screen opens on
        // the map with the object already picked.
        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
        MainMap.IntentBuilder.select(i, object);
        startActivity(i);
    }

    /**
     * Made on first use; onDestroy recycles it.
     */
    public VRBitmapCache getBitmapCache() {
        if (mBitmapCache == null) {
            mBitmapCache = new VRBitmapCache();
        }
        return mBitmapCache;
    }

    /**
     * Opens the map and navigates along the route.
     */
    public void navigateAlongRoute(VRRoute route) {
        // A null route does nothing. Otherwise only the route's POI id goes into the intent.
        if (route == null) return;
        Intent i = MainActivity.createIntent(this);
        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
        MainMap.IntentBuilder.navigateAlongRoute(i, route.getPOIID());
        startActivity(i);
    }

    /**
     * The map screen takes no cursor mode from an intent, so cursorMode is not passed on.
     */
    public void viewObjectOnMap(VRBaseObject object, int cursorMode) {
        viewObjectOnMap(object);
    }

    /**
     * Same as notifyWarning: both show the message with warning styling.
     */
    public void showMessageError(String msg) {
        showMessage(msg, true);
    }

    public void notifyWarning(String msg) {
        showMessage(msg, true);
    }

    /**
     * Pending completion action; the next doSyncStart takes it and clears it.
     */
    private Runnable mOnSyncTaskCompleteRun = null;

    /**
     * The runnable replaces the result dialog of the next sync started here.
     */
    public void setOnSyncTaskCompleteRun(Runnable onSyncTaskCompleteRun) {
        mOnSyncTaskCompleteRun = onSyncTaskCompleteRun;
    }

    public void doSyncStart() {
        doSyncStart(null);
    }

    /**
     * Starts a full sync behind a progress dialog.
     */
    public void doSyncStart(VRSyncManager.SyncOptions options) {
        SyncAsyncTask task = new SyncAsyncTask(this, 0, options);
        // The pending runnable goes to this task only and the field is cleared, so it serves
        // exactly one sync. A null runnable is passed on as it is.
        task.setRunOnFinish(mOnSyncTaskCompleteRun);
        mOnSyncTaskCompleteRun = null;
        task.execute();
    }

    /**
     * Replaces any handler still waiting. The new handler sees only the next result that reaches
     * onActivityResult.
     */
    public void setResultHandler(
            VRActivityResultClasses.VRActivityResultHandler handler) {
        mActivityResultHandler = handler;
    }

    /**
     * Passes straight through to startActivityForResult; the result comes back through
     * onActivityResult above.
     */
    public void startActivityForResultMy(Intent intent, int resultId) {
        startActivityForResult(intent, resultId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity to the application as resumed; onPause reports the matching pause.
        VRApplication.activityResumed(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        VRApplication.activityPaused();
    }

    private class VRRunnableTask extends AsyncTask<Runnable, Integer, Runnable> {

        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        protected Runnable doInBackground(Runnable... params) {
            throw new AbstractMethodError();
        }

    }

    /**
     *
     * Callback for the result from requesting permissions.
     * Forwards the result to the listener set by registerPermissionListener(), if any.
     *
     * @param requestCode
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers a permission listener which receives the results of onRequestPermissionsResult().
     */
    @Deprecated public void registerPermissionListener(BaseActivity.PermissionListener permissionListener) {
        mPermissionListener = permissionListener;
    }

    /**
     * Callback that onDestroy runs; subclasses set it through the package-visible finishInterface
     * field.
     */
    abstract public static class FinishInterface {
        abstract public void onClosing();
    }

}
