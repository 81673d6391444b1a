/*
 * Runs one sync job off the main thread while a cancellable progress dialog is shown: type 1
 * uploads a route or track, type 2 downloads one, type 0 runs a full sync, and any other type
 * yields the communication-failure message. onPreExecute picks the dialog text and opens the
 * dialog, and doInBackground dispatches on mTaskType and returns a result string. onPostExecute
 * closes the dialog and passes the object and result to onSyncTaskComplete, an empty hook that
 * subclasses can override. During a full sync the task is its own progress listener, so
 * updateSyncProgress feeds per-object progress into the dialog.
 */
package com.normetia.viewranger.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.compatibility.http.HttpSyncService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;

@Deprecated
public class VRSyncTask extends AsyncTask<Object, Object, String> implements VRSyncManager.SyncProgressListener {

    private Activity mActivity;
    /**
     * Taken from the singleton when the task is built; if it is null, doInBackground returns the
     * communication-failure message before looking at the task type.
     */
    private HttpSyncService mHttp = null;
    private MaterialProgressDialog mDialog = null;
    /**
     * 0 means full sync, 1 upload and 2 download; any other value shows the generic sync text and
     * fails in doInBackground.
     */
    public int mTaskType = -1;
    /**
     * Kept so that onProgressUpdate can rebuild the dialog text as this message followed by the
     * current object's name and type.
     */
    String mTaskMessage = null;
    /**
     * Set only when an upload or download gets a VRBaseObject; stays null for a full sync or a
     * download by String id, and is what onSyncTaskComplete receives.
     */
    private VRBaseObject mObject;

    public VRSyncTask(Activity activity, int type) {
        mActivity = activity;
        mHttp = HttpSyncService.getInstance();
        mTaskType = type;
    }

    @Override
    protected void onPreExecute() {
        switch (mTaskType) {
            case 1: // upload
                mTaskMessage = mActivity.getString(R.string.notification_uploading);
                break;
            case 2: // download
                mTaskMessage = mActivity.getString(R.string.notification_downloading);
                break;
            default:
                mTaskMessage = mActivity.getString(R.string.prefs_sync_synchronising_popup);
                break;
        }
        mDialog = MaterialProgressDialog.show(mActivity, null, mTaskMessage, true);
        mDialog.getDialog().setCancelable(true);
        mDialog.getDialog().setCanceledOnTouchOutside(true);
        // Back or a touch outside cancels the task with interruption; AsyncTask then calls
        // onCancelled instead of onPostExecute, so onSyncTaskComplete is not reached.
        mDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        mDialog.setMax(100);
        // Starts the bar at 0 of 100; upload and download later jump straight to 50 before their
        // single blocking call.
        publishProgress(0);
    }

    @Override
    protected String doInBackground(Object... params) {
        if (null == mHttp) {
            return mActivity.getString(R.string.error_internet_communication_failed);
        }
        String result;
        switch (mTaskType) {
            case 1: // upload
                if (params[0] == null || !(params[0] instanceof VRBaseObject)) {
                    result = mActivity.getString(R.string.error_internet_communication_failed);
                } else {
                    mObject = (VRBaseObject) params[0];
                    // Type value 8 is treated as a route and 9 as a track, and the casts rely on
                    // that; any other value fails without contacting the server.
                    if (mObject.getTypeValue() == 8) { // route
                        publishProgress(50);
                        result = VRSyncManager.uploadRoute(mHttp, (VRRoute) mObject);
                    } else if (mObject.getTypeValue() == 9) { // track
                        publishProgress(50);
                        result = VRSyncManager.uploadTrack(mHttp, (VRTrack) mObject, false);
                    } else {
                        result = mActivity.getString(R.string.error_internet_communication_failed);
                    }
                }
                break;
            case 2: // download
                if (params[0] == null) {
                    result = mActivity.getString(R.string.error_internet_communication_failed);
                    break;
                }
                if (params[0] instanceof VRBaseObject) {
                    mObject = (VRBaseObject) params[0];
                    // If the object is the one being navigated, navigation is stopped before its
                    // data is downloaded.
                    if (mObject.equals(NavigatorController.getInstance().getCurrentNaviObject())) {
                        NavigatorController.getInstance().stop();
                    }
                    if (mObject instanceof VRRoute) {
                        publishProgress(50);
                        result = VRSyncManager.downloadRoute(mHttp, ((VRRoute) mObject).getServerId(), ((VRRoute) mObject), false);
                    } else if (mObject instanceof VRTrack) {
                        publishProgress(50);
                        result = VRSyncManager.downloadTrack(mHttp, ((VRTrack) mObject).getServerId(), ((VRTrack) mObject), false);
                    } else {
                        result = mActivity.getString(R.string.error_internet_communication_failed);
                    }
                } else if (params[0] instanceof String) {
                    publishProgress(50);
                    result = VRSyncManager.downloadRoute(mHttp, (String) params[0], false);
                } else {
                    result = mActivity.getString(R.string.error_internet_communication_failed);
                }
                break;
            case 0: // full sync
                // Passing this as the listener routes the sync's progress callbacks into
                // updateSyncProgress.
                result = VRSyncManager.doSync(mActivity, mHttp, BuddyManager.getInstance(), this);
                break;
            default:
                result = mActivity.getString(R.string.error_internet_communication_failed);
                break;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        if (null != mDialog) {
            // The array length decides what is updated: one value sets progress, two also set the
            // maximum, and four also replace the message; updateSyncProgress("Ridge", "Track", 3,
            // 10) shows 3 of 10 with the text mTaskMessage, then "Ridge:", then "Track".
            if (progress.length >= 1) {
                mDialog.setProgress((Integer) progress[0]);
            }
            if (progress.length >= 2) {
                mDialog.setMax((Integer) progress[1]);
            }
            if (progress.length >= 4) {
                mDialog.setMessage(mTaskMessage + "\n" + progress[2] + ":\n" + progress[3]);
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        publishProgress(100);
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                // Dismiss can throw this when the dialog's window is no longer attached to a live
                // activity; it is ignored so the completion hook still runs.
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                }
            }
        }
        onSyncTaskComplete(mObject, result);
    }

    protected void onSyncTaskComplete(VRBaseObject object, String response) {

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    public void updateSyncProgress(String objectName, String objectType, int part, int total) {
        // Reorders the arguments to match the indices onProgressUpdate reads: progress, maximum,
        // name, type.
        publishProgress(part, total, objectName, objectType);
    }

}
