/*
 * Shows a dialog with its own buttons for a running task queue: cancel everything, close the
 * dialog, or skip media downloads. The dialog also closes itself when the queue's progress stream
 * reports that it has finished, and that stream is observed on the main thread. The buttons are
 * wired after show returns, so each handler can dismiss that dialog instance.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.tasks.RouteDownloadTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class CancelDownloadDialog {

    public static void show(Context context, TaskQueue taskQueue)
    {
        // The context is cast to Activity to get its inflater, so callers must pass an Activity.
        LayoutInflater inflater = (( Activity ) context).getLayoutInflater();
        View rootView = inflater.inflate( R.layout.dialog_cancel_route_download, null);
        final MaterialDialog.Builder b = new MaterialDialog.Builder(context);
        b.title(R.string.dialog_cancel_download_title);
        b.customView(rootView, true);

        //we are choosing not to attach callbacks to any buttons and
        //handle everything by ourselves
        final MaterialDialog dialog = b.show();

        taskQueue.getProgressObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TaskProgress>() {
                    @Override
                    public void call(TaskProgress progress) {
                        // The first progress event marked finished closes the dialog, so it does
                        // not stay open after the queue ends.
                        if (progress.finished) {
                            dialog.dismiss();
                        }
                    }
                });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the whole queue and then closes the dialog.
                taskQueue.cancel();
                dialog.dismiss();
            }
        });
        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog, and the queue keeps running.
                dialog.dismiss();
            }
        });
        rootView.findViewById(R.id.btn_cancel_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nested queues among the tasks are cancelled outright, and route download tasks
                // are told to skip their media. Any other task continues unchanged.
                for (Task task : taskQueue.tasks()) {
                    if (task instanceof TaskQueue) {
                        task.cancel();
                    }

                    if (task instanceof RouteDownloadTask) {
                        RouteDownloadTask routeDownloadTask = (RouteDownloadTask)task;
                        routeDownloadTask.doNotDownloadMedia();
                    }
                }

                dialog.dismiss();
            }
        });
    }
}
