/*
 * Refreshes the data a map uses for virtual eye by running one ProtectHeightAndLabelsTask in a
 * progress dialog. show picks the task constructor from the map's runtime type, queues the task
 * and hands the queue to a TaskRunnerProgressDialog, returning without waiting.
 */
package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;
import android.widget.Toast;

import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.tasks.ProtectHeightAndLabelsTask;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * This dialog handles loading/refreshing the data used by virtual eye on the outside of a map.
 */
public class LoadMissingVirtualEyeDataDialog {

    private Activity mActivity;
    private MapInfo mMap;

    public LoadMissingVirtualEyeDataDialog(Activity activity, MapInfo map) {
        mActivity = activity;
        mMap = map;
    }

    /**
     * Show the refresh virtualeye dialog. This function will return prior to the task
     * completing.
     * @param runOnComplete not used
     */
    public void show(final Runnable runOnComplete) {

        TaskQueue taskQueue = new TaskQueue("refreshvirtualeye");

        ProtectHeightAndLabelsTask task;
        // Only three map types are handled; the checks run in this order, so an object that
        // matches several uses the first.
        if (mMap instanceof SavedOnlineMapInfo) {
            task = new ProtectHeightAndLabelsTask("refreshvirtualeye", (SavedOnlineMapInfo) mMap, false);
        } else if (mMap instanceof VRMapPart) {
            task = new ProtectHeightAndLabelsTask("refreshvirtualeye", (VRMapPart) mMap, false);
        } else if (mMap instanceof PremiumMapApiModel.MapTilesInfo) {
            task = new ProtectHeightAndLabelsTask("refreshvirtualeye", (PremiumMapApiModel.MapTilesInfo) mMap, false);
        } else {
            // Any other type gets a short toast and returns before any queue or dialog is started.
            String error = "Error: map type not supported";
            Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
            return;
        }
        taskQueue.add(task);

        TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(mActivity, VRApplication.getAppContext().getString(R.string.virtualeye_refresh_title));
        // The dialog stays open after the task finishes instead of closing itself.
        dialog.setDismissWhenFinished(false);

        taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(TaskProgress taskProgress) {};

        });

        // run starts the queue and shows its progress; show returns at once.
        dialog.run(taskQueue);

    }


}
