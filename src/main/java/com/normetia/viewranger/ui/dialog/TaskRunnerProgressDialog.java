/*
 * Shows a progress dialog tied to an rxrunner Task and reports when the task finishes. Call the
 * setters before show or run: createDialog reads the title, cancel-button and touch-outside
 * settings once, and later calls reuse that dialog. run wraps one task in a new TaskQueue,
 * subscribes through show, then hands the queue to TaskRunner. show follows the task's progress on
 * the main thread and drives a bar or a wheel. On the finished event it shows the error, dismisses
 * the dialog, or turns Cancel into OK. It then runs the finish callback and emits the task once.
 * Cancelling the dialog cancels the task.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.android.R;
import com.pnikosis.materialishprogress.ProgressWheel;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class TaskRunnerProgressDialog {
    private Context mContext;
    private TextView mMessageText;
    private ProgressWheel mProgressWheel;
    private ProgressBar mProgressBar;
    /**
     * Set by show and cancelled from the dialog's cancel listener. In run it holds the whole
     * TaskQueue.
     */
    private Task mRunningTaskQueue = null;
    private Runnable mRunOnFinish = null;
    private String mTitle = null;
    private String mMessageOverride = null;
    private boolean mIndeterminate = false;
    private boolean mShowCancelButton = true;
    private boolean mDismissWhenFinished = true;
    /**
     * When set, this replaces the task's own hints when show decides whether to display errors.
     */
    private TaskUiHints mOverrideHints = null;
    /**
     * Built once by createDialog and never cleared, so a second show on the same instance updates
     * this same dialog.
     */
    private MaterialDialog mDialog = null;
    private boolean mCancelOnTouchOutside = true;

    public TaskRunnerProgressDialog(Context context, String title) {
        mContext = context;
        mTitle = title;
    }

    public void setOnFinish(Runnable runnable) {
        mRunOnFinish = runnable;
    }

    public void setUiHints(TaskUiHints hints) {
        mOverrideHints = hints;
    }

    public void setMessage(String message) {
        mMessageOverride = message;
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        mCancelOnTouchOutside = cancelOnTouchOutside;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
    }

    /**
     * Set to false to keep dialog open when task is finished
     */
    public void setDismissWhenFinished(boolean dismissWhenFinished) {
        mDismissWhenFinished = dismissWhenFinished;
    }

    /**
     * show subscribes before TaskRunner runs the queue, so the returned observable is already
     * wired up when work starts.
     */
    public Observable<Task> run(Task taskToRun) {
        TaskQueue q = new TaskQueue("TaskRunnerProgressDialog");
        q.add(taskToRun);
        Observable<Task> observable = show(q);
        TaskRunner.getInstance().run(q);
        return observable;
    }

    /**
     * Returns a PublishSubject that emits the task once, then completes, on the finished progress
     * event. A PublishSubject does not replay, so subscribe before the task can finish.
     */
    public Observable<Task> show(final Task task) {
        mRunningTaskQueue = task;
        final PublishSubject<Task> finishSubject = PublishSubject.create();

        createDialog();
        // Starts as an empty message and a bar at 0 of 100 until the first progress event arrives.
        dialogShowMessage("");
        dialogShowProgress(0, 100, "");

        final TaskUiHints uiHints = mOverrideHints != null ? mOverrideHints : task.getUiHints();

        task.getProgressObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<TaskProgress>() {
                @Override public void call(TaskProgress p) {
                    // progress is a fraction turned into a percent; for example, 0.425 becomes 42
                    // of 100 because the int cast truncates. The subtitle is shown when it is
                    // non-empty, otherwise the title.
                    dialogShowProgress((int)(p.progress * 100), 100, p.subTitle != null && p.subTitle.length() > 0 ? p.subTitle : p.title);
                    if (p.finished) {
                        if (mDialog != null) {
                            // UI changes are skipped if the dialog is no longer showing or the
                            // Activity is finishing, but onFinish and the finished event below
                            // still fire.
                            if (mDialog.isShowing() && (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())) {
                                // Null hints count as allowing errors. An error keeps the dialog
                                // open with a Close button even when mDismissWhenFinished is true.
                                if ((uiHints == null || uiHints.showErrorMessages) && task.isError()) {
                                    // Task finished with error
                                    dialogShowMessage(task.getErrorMessage());

                                    TextView negativeButton = mDialog.getActionButton(DialogAction.NEGATIVE);
                                    if (negativeButton != null) {
                                        negativeButton.setText(R.string.dialog_button_close);
                                    }
                                } else if (mDismissWhenFinished) {
                                    mDialog.dismiss();
                                } else {
                                    // Change cancel button to OK and delete text
                                    TextView negativeButton = mDialog.getActionButton(DialogAction.NEGATIVE);
                                    if (negativeButton != null) {
                                        negativeButton.setText(R.string.dialog_button_ok);
                                    }
                                    mMessageText.setText("");
                                }
                            }
                        }

                        if (mRunOnFinish != null) {
                            mRunOnFinish.run();
                        }

                        finishSubject.onNext(task);
                        finishSubject.onCompleted();
                    }
                }
            });

        return finishSubject;
    }

    /**
     * Does nothing if a dialog already exists, so settings changed after the first show have no
     * effect on it.
     */
    private void createDialog() {
        if (mDialog != null) {
            return;
        }

        View progressDialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null, false);
        mMessageText = (TextView) progressDialogView.findViewById(R.id.text);
        mProgressWheel = (ProgressWheel) progressDialogView.findViewById(R.id.progress_round);
        mProgressBar = (ProgressBar) progressDialogView.findViewById(R.id.progress_bar);

        // set default progress bar style
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.progressbar_default_style);
        mProgressBar.setProgressDrawable(drawable);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(progressDialogView, false)
                .cancelable(true);

        if (mTitle != null) {
            builder.title(mTitle);
        }

        if (mShowCancelButton) {
            builder.negativeText(R.string.dialog_button_cancel);
        }

        builder.canceledOnTouchOutside(mCancelOnTouchOutside)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.cancel();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mRunningTaskQueue != null) {
                            mRunningTaskQueue.cancel();
                        }
                    }
                });

        mDialog = builder.show();
    }

    /**
     * Hides both progress views and shows only text. Used for the empty first state and for error
     * messages.
     */
    private void dialogShowMessage(final String text) {
        mProgressBar.setVisibility(View.GONE);
        mProgressWheel.stopSpinning();
        mProgressWheel.setVisibility(View.GONE);
        mMessageText.setVisibility(View.VISIBLE);
        mMessageText.setText(text);
    }

    /**
     * mIndeterminate chooses between the spinning wheel and the bar. When set, the message
     * override replaces every progress text, but not the error text.
     */
    private void dialogShowProgress(int progress, int max, String text) {
        mProgressBar.setVisibility(View.VISIBLE);

        if (mIndeterminate) {
            mProgressWheel.setVisibility(View.VISIBLE);
            mProgressWheel.spin();
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressWheel.stopSpinning();
            mProgressWheel.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mMessageText.setVisibility(View.VISIBLE);
        mMessageText.setText(mMessageOverride != null ? mMessageOverride : text);

        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);
    }
}
