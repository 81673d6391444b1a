package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.tasks.MapMergerTask;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * This dialog handles finding similar maps and merging them together
 */
public class MergeMapsDialog {

    private Activity mActivity;
    private VRMapPart mMap;

    public MergeMapsDialog(Activity activity, VRMapPart map) {
        mActivity = activity;
        mMap = map;
    }

    /**
     * Show the merge maps dialog. This function will return prior to the task
     * completing. Use the runOnComplete callback to get notified once the task has finished.
     * @param runOnComplete Optionally run some code once the task has finished and matching tiles were found.
     */
    public void show(final Runnable runOnComplete) {

        // The task is run on its own, not wrapped in a TaskQueue.
        final MapMergerTask task = new MapMergerTask("mapmerge", mMap);

        TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(mActivity, VRApplication.getAppContext().getString(R.string.mapmerger_dialog_title));
        // This is subscribed before dialog.run starts the task. It is observed on the main thread
        // because it builds a dialog from mActivity.
        task.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(TaskProgress taskProgress) {

                // Handle finished state here
                if (taskProgress.finished) {
                    // mNoMatchingTiles is read only after the finished event. When there is no
                    // match, only the notice is shown and runOnComplete is not called.
                    if (task.mNoMatchingTiles) {
                        // No tiles, we will just show a dialog
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
                        builder.content(R.string.mapmerger_dialog_notpossible);
                        builder.positiveText(R.string.dialog_button_ok);
                        builder.show();

                    } else if (runOnComplete != null) {
                        // Run the completion callback if it exists
                        runOnComplete.run();
                    }
                }

            }
        });

        dialog.run(task);
    }

}
