/*
 * Downloads a saved online map after checking it against a tile selection limit, and reports the
 * outcome as a Boolean observable. download looks up the map's online layer and asks SOMREditor
 * for the remaining allowance. It then either shows a limit-exceeded dialog, which yields false,
 * or saves the map and hands it to doDownload. doDownload runs a download task with progress UI
 * and returns the shared mSubject, which emits once the download is cancelled or its completion
 * dialog closes. mSubject is replaced on each doDownload call, so
 * showOnlineMapDownloadCompleteDialog relies on doDownload having set it first.
 */
package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

@Deprecated
public class DownloadSavedOnlineMapDialog {

    /**
     * Result stream for the current download. It is completed on cancellation, when the completion
     * dialog is dismissed, or when that dialog cannot be shown.
     */
    private PublishSubject<Boolean> mSubject = null;
    private Activity mActivity;

    public DownloadSavedOnlineMapDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Wraps a single SOMRDownloadTask in a queue, shows a cancellable progress dialog and a
     * notification, then starts the queue. The outcome is decided from the last TaskProgress seen
     * when the progress stream completes.
     */
    private Observable<Boolean> doDownload(final SavedOnlineMapInfo onlineMapInfo, final boolean forceRefresh) {
        // A fresh subject per call keeps the returned observable tied to this download only.
        mSubject = PublishSubject.create();

        TaskQueue mDownloadTaskQueue = new TaskQueue(mActivity.getString(R.string.map_download_title));
        TaskUiHints hints = new TaskUiHints();
        hints.showCancelButton = true;
        mDownloadTaskQueue.setUiHints(hints);

        mDownloadTaskQueue.add(new SOMRDownloadTask(mActivity.getString(R.string.map_download_title), mActivity, onlineMapInfo, forceRefresh));

        TaskRunnerProgressDialog progressDialog = new TaskRunnerProgressDialog(mActivity, mActivity.getString(R.string.map_download_title));
        progressDialog.setDismissWhenFinished(true);
        progressDialog.setShowCancelButton(true);
        progressDialog.setCancelOnTouchOutside(false);
        progressDialog.show(mDownloadTaskQueue);
        TaskNotificationService.showForTask(mActivity, mDownloadTaskQueue);
        TaskRunner.getInstance().run(mDownloadTaskQueue);

        mDownloadTaskQueue.getProgressObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TaskProgress>() {

                    // Latest progress seen. If the stream completes without emitting, this stays
                    // null and the failure dialog is shown.
                    TaskProgress progress = null;

                    @Override
                    public void onCompleted() {
                        // A cancelled download emits false straight away with no dialog. A
                        // finished download whose current task has no error shows the success
                        // dialog, and any other state shows the failure dialog.
                        if (progress != null && progress.cancelled) {
                            mSubject.onNext(false);
                            mSubject.onCompleted();
                        } else if (progress != null && progress.finished && !progress.currentTask.isError()) {
                            showOnlineMapDownloadCompleteDialog(true);
                        } else {
                            showOnlineMapDownloadCompleteDialog(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error in the progress stream counts as a failed download.
                        showOnlineMapDownloadCompleteDialog(false);
                    }

                    @Override
                    public void onNext(TaskProgress taskProgress) {
                        this.progress = taskProgress;
                    }
                });

        return mSubject;
    }

    /**
     * Resolves the online layer for savedMap, then gets the global selection limit at the map's
     * minimum step, treating a null count as 0. The sign of the count picks the branch: a negative
     * count means the limit is exceeded, and a non-negative one saves the map and starts the
     * download.
     */
    public Observable<Boolean> download(final SavedOnlineMapInfo savedMap, final boolean forceRefresh, final boolean wholeMap) {
        return OnlineMaps.getOnlineMap(savedMap.getLayerId())
                .flatMap(new Func1<OnlineMapInfo, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(OnlineMapInfo onlineMapInfo) {
                        if (onlineMapInfo == null) return null;
                        return SOMREditor.getGlobalSelectionLimit(savedMap, onlineMapInfo, savedMap.getMinStep(), false)
                                .map(new Func1<Integer, Integer>() {
                                    @Override
                                    public Integer call(Integer integer) {
                                        if (integer == null) integer = 0;
                                        return integer;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Integer, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Integer integer) {
                        if (integer == null) {
                            return Observable.just(false);
                        }

                        // The magnitude is the number of excess tiles. For example, -120 shows the
                        // dialog with 120, and its result is mapped to false, so the caller sees
                        // no download.
                        if (integer < 0) {
                            return showTileLimitExceededDialog(-integer, wholeMap).map(new Func1<Boolean, Boolean>() {
                                @Override
                                public Boolean call(Boolean aBoolean) {
                                    return false;
                                }
                            });
                        } else {
                            // doDownload runs for each value save emits, whether true or false.
                            return savedMap.save(false)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                        @Override
                                        public Observable<Boolean> call(Boolean aBoolean) {
                                            return doDownload(savedMap, forceRefresh);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Shows a message to the user that informs them that the selection limit has been exceeded.
     *
     * @param amountExceededBy The number of tiles by which the limit was exceeded
     * @param wholeMap         If true, select whole map selection limit was exceeded
     * @return Observable that executes when the dialog is dismissed, and returns false
     */
    public Observable<Boolean> showTileLimitExceededDialog(int amountExceededBy, boolean wholeMap) {
        // Emits false exactly when the dialog is dismissed, however that happens, so callers wait
        // for the user to close it.
        final PublishSubject<Boolean> subject = PublishSubject.create();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
        builder.neutralText(R.string.dialog_button_close)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        subject.onNext(false);
                        subject.onCompleted();
                    }
                });
        // The whole-map case gets a title and its own message. Otherwise, the description and the
        // recovery suggestion are joined by a blank line into one content block.
        if (wholeMap) {
            builder.title(R.string.my_maps_global_saved_limit_exceeded_header);
            builder.content(mActivity
                    .getString(R.string.my_maps_global_saved_limit_exceeded_description));
        } else {
            builder.content(mActivity
                            .getString(R.string.my_maps_download_not_within_limits_error_description)
                            + "\n\n"
                            + mActivity.getString(
                            R.string.my_maps_download_not_within_limits_error_recovery_suggestion
                    )
            );
        }
        builder.show();
        return subject.asObservable();
    }

    public void showOnlineMapDownloadCompleteDialog(final boolean success) {
        // When the activity is finishing, the method returns without showing a dialog or emitting
        // on mSubject.
        if (mActivity.isFinishing()) return;
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(mActivity);
        builder.setMessage(success ?
                R.string.mapSave_saved_map_download_complete :
                R.string.downloadDialog_error_map);
        builder.setPositiveButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // Ignore failures while dismissing
                }
            }
        });
        // Back-press cannot cancel the dialog, so it is closed through its Close button.
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // The result is delivered on dismissal rather than on the button click, so subscribers
        // continue only once the dialog has gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSubject.onNext(success);
                mSubject.onCompleted();
            }
        });
        // If show throws, the result is emitted directly so subscribers still receive success or
        // failure.
        try {
            dialog.show();
        } catch (Exception e) {
            // The dialog could not be shown, so report the result directly
            mSubject.onNext(success);
            mSubject.onCompleted();
        }
    }
}
