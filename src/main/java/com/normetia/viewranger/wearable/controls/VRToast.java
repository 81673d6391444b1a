/*
 * Shows full-screen success and failure toasts from custom layouts, and wraps them in
 * DelayedToast, which reports failure by itself if the caller does not finish an operation within
 * a set delay. A DelayedToast is configured with chained setters, then start posts the timeout on
 * the activity's main looper. success, fail or deactivate clears the active flag, so a later
 * timeout does nothing. After every toast it shows, and on deactivate, the optional finish
 * runnable runs.
 */
package com.normetia.viewranger.wearable.controls;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;

public class VRToast {
    public static void showSuccessToast(Activity mActivity, String mActivatedMessage) {
        Toast toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        View view = mActivity.getLayoutInflater().inflate(R.layout.toast_success,null);
        TextView text = null;
        // With a null message the layout's own text is left as inflated.
        if (mActivatedMessage != null) {
            text = (TextView) view.findViewById(R.id.text);
            text.setText(mActivatedMessage);
        }
        toast.setView(view);
        toast.setGravity(Gravity.FILL,0,0);
        toast.show();
    }

    public static void showFailedToast(Activity mActivity) {
        Toast toast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        View view = mActivity.getLayoutInflater().inflate(R.layout.toast_fail,null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText("failed");
        toast.setView(view);
        toast.setGravity(Gravity.FILL,0,0);
        toast.show();
    }

    public static class DelayedToast {
        Activity mActivity;
        /**
         * Timeout in milliseconds, passed straight to postDelayed; the default is -1, so
         * setDelayTillFail is meant to be set before start.
         */
        long mDelayTillFail = -1;
        String mSuccessMessage = "success";
        boolean mActive = false;
        /**
         * Caller-chosen identifier; this class only stores and returns it.
         */
        String mId = null;

        public DelayedToast(Activity activity) {
            mActivity = activity;
        }

        public DelayedToast setDelayTillFail(long delay) {
            mDelayTillFail = delay;
            return this;
        }

        public DelayedToast setSuccessMessage(String message) {
            mSuccessMessage = message;
            return this;
        }

        Runnable mFinishRunnable = null;

        public DelayedToast setId(String id) {
            mId = id;
            return this;
        }

        public DelayedToast setFinishRunnable(Runnable runnable) {
            mFinishRunnable = runnable;
            return this;
        }

        /**
         * Each call makes a new Handler and posts another timeout; timeouts already posted are not
         * removed.
         */
        public DelayedToast start() {
            mActive=true;
            Handler mHandler = new Handler(mActivity.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag check makes the timeout do nothing once success, fail or deactivate
                    // has run first.
                    if (mActive) {
                        mActive = false;
                        showFailed();
                    }
                }
            }, mDelayTillFail);
            return this;
        }

        //when the operation is done you should call one of these
        public void success() {
            mActive=false;
            showSuccess();
        }
        public void fail() {
            mActive=false;
            showFailed();
        }

        /**
         * Ends the operation silently: no toast is shown, but the finish runnable still runs.
         */
        public void deactivate() {
            mActive=false;
            if (mFinishRunnable != null) {
                mFinishRunnable.run();
            }
        }

        private void showFailed() {
            showFailedToast(mActivity);
            if (mFinishRunnable != null) {
                mFinishRunnable.run();
            }
        }
        private void showSuccess() {
            showSuccessToast(mActivity, mSuccessMessage);
            if (mFinishRunnable != null) {
                mFinishRunnable.run();
            }
        }

        public boolean isActive() {
            return mActive;
        }

        public String getId() {
            return mId;
        }
    }
}
