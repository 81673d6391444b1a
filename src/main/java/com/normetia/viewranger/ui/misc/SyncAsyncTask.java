/*
 * Runs one server sync job off the main thread while a cancellable progress dialog covers the
 * activity. onPreExecute picks a title from the task type and opens the dialog. doInBackground
 * chooses download (2), upload (1) or full sync (0) from the task type and its first parameter,
 * and returns an error message or null on success. Progress values reach onProgressUpdate by
 * position through publishProgress. onPostExecute closes the dialog and passes the object and
 * result to onSyncTaskComplete; cancelling or dismissing the dialog cancels the task instead.
 */
package com.normetia.viewranger.ui.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.network.compatibility.http.HttpSyncService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.tasks.MediaTagDownloadTask;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;

/***
 * Async task which performs one of these tasks on the server:
 * synchronise everything (0), upload (1), download (2).
 */
public class SyncAsyncTask extends 
	AsyncTask<Object, Object, String> implements VRSyncManager.SyncProgressListener {

	private Activity mActivity;
	private HttpSyncService mHttp = null;
	private MaterialProgressDialog mDialog = null;
	private VRBaseObject mObject;
	private VRSyncManager.SyncOptions mSyncOptions = null;
	/**
	 * When set, this replaces the result dialog and also runs on cancellation.
	 */
	private Runnable mRunOnFinish = null;
	/**
	 * Only 0, 1 and 2 are handled; any other value shows the synchronising title and returns the
	 * communication-failed message.
	 */
	private int mTaskType = -1;
	private String mTaskMessage = null;
	
	public SyncAsyncTask(Activity activity, int taskType) {
		this(activity, taskType, null);
	}
	
	/**
	 * syncOptions may be null; downloads then skip media and doSync receives null.
	 */
	public SyncAsyncTask(Activity activity, int taskType, VRSyncManager.SyncOptions syncOptions) {
		mActivity = activity;
		// If the singleton is null, doInBackground returns the communication-failed message
		// without contacting the server.
		mHttp = HttpSyncService.getInstance();
		mTaskType = taskType;
		mSyncOptions = syncOptions;
	}
	
	public void setRunOnFinish(Runnable runOnFinish) {
		mRunOnFinish = runOnFinish;
	}
	
	@Override
	protected void onPreExecute() {
		switch (mTaskType) {
		case 2:
			mTaskMessage = mActivity.getString(R.string.notification_downloading);
			break;
		case 1:
			mTaskMessage = mActivity.getString(R.string.notification_uploading);
			break;
		default:
			mTaskMessage = mActivity.getString(R.string.prefs_sync_synchronising_popup);
			break;
		}
		mDialog = MaterialProgressDialog.show(
				mActivity, 
				mTaskMessage, "",
				false, true, false, null);
		mDialog.getDialog().setCanceledOnTouchOutside(false);
		// A maximum of 100 makes the fixed publishProgress values read as percentages, e.g. 50
		// fills half the bar.
		mDialog.setMax(100);
		// cancel(false) does not interrupt a request already running; the task then ends in
		// onCancelled rather than onPostExecute.
		mDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SyncAsyncTask.this.cancel(false);
			}
		});
		mDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SyncAsyncTask.this.cancel(false);
			}
		});
		
		publishProgress(0);
	}

	@Override
	protected String doInBackground(Object... params) {
		if (mHttp == null) {
			return mActivity.getString(R.string.error_internet_communication_failed);
		}
		String errorMessage = null;
		switch (mTaskType) {
		case 2:
			// Callers must pass at least one parameter for types 1 and 2, because params[0] is
			// read directly.
			if (params[0] != null) {
				if (params[0] instanceof VRBaseObject) {
					mObject = (VRBaseObject) params[0];
					// type value 8 is a route, 9 is a track
					if (mObject.getTypeValue() == 8) {
						publishProgress(50);
						errorMessage = VRSyncManager.downloadRoute(mHttp, ((VRRoute) mObject).getServerId(), false);
						
						// Each tag that needs media starts its own MediaTagDownloadTask, which is
						// not awaited; progress is 65 plus the tags seen so far, so the third tag
						// reports 68.
						if(mSyncOptions != null && mSyncOptions.downloadMedia) {
							publishProgress(60);
							int i = 0;
							for(VRTagField tag: ((VRRoute) mObject).getDownloadableTags()) {
								i++;
								if(tag.needsDownload()){
									new MediaTagDownloadTask(null,tag).execute();
								}
								publishProgress(65 + i);
							}
						}
						
					} else if (mObject.getTypeValue() == 9) {
						publishProgress(50);
						errorMessage = VRSyncManager.downloadTrack(mHttp, ((VRTrack) mObject).getServerId(), null, false);
					} else {
						errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
					}
				} else if (params[0] instanceof String) {
					publishProgress(50);
					errorMessage = VRSyncManager.downloadRoute(mHttp, (String) params[0], false);
				} else {
					errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
				}
			} else {
				errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
			}
			break;
		case 1:
			if (params[0] != null && (params[0] instanceof VRBaseObject)) {
				mObject = (VRBaseObject) params[0];
				if (mObject.getTypeValue() == 8) {
					publishProgress(50);
					errorMessage = VRSyncManager.uploadRoute(mHttp, (VRRoute) mObject);
				} else if (mObject.getTypeValue() == 9) {
					publishProgress(50);
					errorMessage = VRSyncManager.uploadTrack(mHttp, (VRTrack) mObject, false);
				} else {
					errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
				}
			} else {
				errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
			}
			break;
		case 0:
			// Passing this as listener routes the sync manager's progress into updateSyncProgress
			// and the dialog.
			errorMessage = VRSyncManager.doSync(mActivity, mHttp, BuddyManager.getInstance(), this, mSyncOptions);
			break;
		default:
			errorMessage = mActivity.getString(R.string.error_internet_communication_failed);
		}
		return errorMessage;
	}
	
	@Override
	protected void onProgressUpdate (Object... values) {
		if (mDialog != null) {
			if (values.length >= 1) {
				mDialog.setProgress((Integer) values[0]);
			}
			if (values.length >= 2) {
				mDialog.setMax((Integer) values[1]);
			}
			if (values.length >= 4) {
				mDialog.setMessage(values[2]+": "+values[3]);
			}
		}
	}
	
	@Override
	protected void onPostExecute(final String result) {
		publishProgress(100);
		if (mDialog != null && mDialog.getDialog().isShowing()) {
			// Dismissing can throw IllegalArgumentException when the dialog's window is no longer
			// attached; mDialog then keeps its reference.
			try {
				mDialog.getDialog().dismiss();
				mDialog = null;
			} catch (IllegalArgumentException e) {
				// Ignored.
			}
		}
		// mObject is null for a full sync or a download by String id.
		onSyncTaskComplete(mObject,result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mRunOnFinish != null) {
			mRunOnFinish.run();
		}
	}
	
	@Override
	public void updateSyncProgress(String title, String msg, int progress, int max) {
		publishProgress(progress, max, title, msg);
	}
	
	/**
	 * Called when the sync task is complete. 
	 * If a Runnable to run when the task has finished is set, it is run
	 * and nothing else happens. Otherwise, if the activity is still active
	 * and the result is not null, shows a dialog with the result message.
	 * @param object The base object that was synced (e.g. route or track), or null
	 * @param result The result message (null if no error) 
	 */
	protected void onSyncTaskComplete(VRBaseObject object, String result) {
		if (mRunOnFinish != null) {
			mRunOnFinish.run();
			return;
		}
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		if (result == null) return;
		MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
		builder.content(result);
		builder.positiveText(R.string.dialog_button_close);
		builder.show();
	}
}
