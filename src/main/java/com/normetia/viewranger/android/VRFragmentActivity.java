package com.normetia.viewranger.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.normetia.viewranger.android.VRActivityResultClasses.VRActivityResultHandler;
import com.normetia.viewranger.android.VRActivityResultClasses.VRHasActivityResultHandlers;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * Lets one registered handler take the next activity result before the default handling.
 * It also gives the old map screens the dialog, message and background-work helpers they call.
 */
@Deprecated
public abstract class VRFragmentActivity extends AppCompatActivity implements VRHasActivityResultHandlers {

    private VRActivityResultHandler mActivityResultHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The finish runnable of a task still running must not run on a destroyed activity.
        if (mRunnableTask != null) {
            mRunnableTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void setResultHandler(VRActivityResultHandler handler) {
        this.mActivityResultHandler = handler;

    }

    @Override
    public void startActivityForResultMy(Intent intent, int resultCode) {
        // The int is passed as the request code that later arrives in onActivityResult.
        startActivityForResult(intent, resultCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (mActivityResultHandler != null) {
            // A handler that consumes the result is cleared and super is skipped. One that returns
            // false stays registered.
            if (mActivityResultHandler.handleActivityResult(requestCode, resultCode, data)) {
                mActivityResultHandler = null;
                return;
            }
        }
        // An OK result for request 8 (the beacon start screen) turns on periodic position
        // reporting and GPS auto-start, as in VRActivity.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            BuddyManager.getInstance().setPeriodicPositionReporting(true);
            VRLocationProvider.getGpsInstance().doAutoStart();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Opens the beacon start screen; reporting starts when it returns OK (request 8).
     */
    public void startBeaconReporting() {
        startActivityForResult(VRIntentBuilder.getBeaconStartIntent(this), 8);
    }

    protected void viewObjectDetails(VRBaseObject obj, VRIntegerPoint pos) {
        if (obj == null) {
            return;
        }
        Intent intent = IntentHelper.getDetailsIntentForBaseObject(this, obj);
        if (intent != null) {
            startActivityForResultMy(intent, 0);
        }
    }

    /**
     * Uploads a route or track behind a progress dialog; onSyncTaskComplete gets the result.
     */
    public void doSyncObjectUpload(VRBaseObject object) {
        new VRSyncTask(this, 1) {
            @Override
            protected void onSyncTaskComplete(VRBaseObject loadedObject, String errorMessage) {
                VRFragmentActivity.this.onSyncTaskComplete(loadedObject, errorMessage);
            }
        }.execute(object);
    }

    /**
     * Runs on the UI thread when a sync task of this activity ends; a result text is the error.
     */
    protected void onSyncTaskComplete(VRBaseObject object, String resultText) {
        if (resultText != null) {
            showMessageError(resultText);
        }
    }

    private MaterialProgressDialog mCurrentDialog = null;
    private VRRunnableTask mRunnableTask = null;
    private int mOrientationBeforeDialog = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Shows a managed dialog (onCreateDialog) and keeps the screen in its current orientation
     * until dismissDialogAndRestoreScreenOrientation, so a rotation does not recreate it.
     */
    public void showDialogAndLockScreenOrientation(int dialogId) {
        mOrientationBeforeDialog = getRequestedOrientation();
        MiscUtils.disableRotation(this);
        doShowDialog(dialogId);
    }

    protected void doShowDialog(int dialogId) {
        showDialog(dialogId);
    }

    public void dismissDialogAndRestoreScreenOrientation(int dialogId) {
        try {
            dismissDialog(dialogId);
        } catch (IllegalArgumentException e) {
            // the dialog was not showing
        }
        MiscUtils.enableRotation(this, mOrientationBeforeDialog);
    }

    /**
     * Shows a message with a Close button. It can be called from any thread; nothing is shown once
     * the activity is finishing.
     */
    public void showMessage(final String messageText, boolean isError) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing())
                    return;
                new MaterialDialog.Builder(VRFragmentActivity.this)
                        .content(messageText)
                        .positiveText(R.string.dialog_button_close)
                        .show();
            }
        });
    }

    public void showMessageError(String messageText) {
        showMessage(messageText, true);
    }

    public synchronized void showProgressDialog(String messageText) {
        hideProgressDialog();
        mCurrentDialog = MaterialProgressDialog.show(this, messageText, null, true, true, false);
    }

    public void hideProgressDialog() {
        MaterialProgressDialog dialog = mCurrentDialog;
        mCurrentDialog = null;
        if (dialog != null) {
            dialog.getDialog().dismiss();
        }
    }

    /**
     * backgroundTask runs off the UI thread behind a progress dialog; onFinish runs on the UI
     * thread after the dialog is dismissed.
     */
    public void doAsyncRunnable(Runnable backgroundTask, Runnable onFinish) {
        mRunnableTask = new VRRunnableTask();
        mRunnableTask.execute(backgroundTask, onFinish);
    }

    private class VRRunnableTask extends AsyncTask<Runnable, Integer, Runnable> {

        private ProgressDialog mDialog = null;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(VRFragmentActivity.this);
            mDialog.setMessage(getString(R.string.maps_working_popup));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Runnable doInBackground(Runnable... params) {
            if (params != null && params.length > 0 && params[0] != null) {
                params[0].run();
            }
            return (params != null && params.length > 1) ? params[1] : null;
        }

        @Override
        protected void onPostExecute(Runnable onFinish) {
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the dialog's window is already gone
                }
            }
            if (onFinish != null) {
                onFinish.run();
            }
        }
    }
}
