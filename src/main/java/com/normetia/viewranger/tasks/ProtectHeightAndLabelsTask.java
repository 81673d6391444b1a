/*
 * Queues height-tile downloads and, where VirtualEye is supported, label-tile downloads onto the
 * parent TaskQueue, for either a saved online map or a list of local premium filenames. Each
 * constructor picks the source: a map part's filename, a saved online map, or premium tile info.
 * forceOverwrite is passed to every queued task. The task downloads nothing itself and must run
 * inside a TaskQueue.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class ProtectHeightAndLabelsTask extends Task implements VRProgressHandler {

    /**
     * Each constructor sets at most one of these two sources. If both were set, execute would
     * queue tasks for each.
     */
    SavedOnlineMapInfo savedOnlineMap = null;
    List<String> premiumFiles = null;
    boolean forceOverwrite = false;

    public ProtectHeightAndLabelsTask(String id, VRMapPart mapPart, boolean forceOverwrite) {
        super(id, 1);
        this.title = VRApplication.getAppContext().getResources().getString(R.string.dialog_message_pleaseWait);

        this.forceOverwrite = forceOverwrite;
        premiumFiles = new ArrayList<>();
        // A single-entry list holding the map part's own filename.
        premiumFiles.add(mapPart.getFilename());
    }

    public ProtectHeightAndLabelsTask(String id, SavedOnlineMapInfo savedOnlineMap, boolean forceOverwrite) {
        super(id, 1);
        this.title = VRApplication.getAppContext().getResources().getString(R.string.dialog_message_pleaseWait);

        this.forceOverwrite = forceOverwrite;
        this.savedOnlineMap = savedOnlineMap;
    }

    /**
     * The file list comes from getLocalFilenames; if that is null, execute queues nothing for
     * premium files.
     */
    public ProtectHeightAndLabelsTask(String id, PremiumMapApiModel.MapTilesInfo premiumFiles, boolean forceOverwrite) {
        super(id, 1);
        this.title = VRApplication.getAppContext().getResources().getString(R.string.dialog_message_pleaseWait);

        this.forceOverwrite = forceOverwrite;
        this.premiumFiles = premiumFiles.getLocalFilenames();
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
        if (savedOnlineMap != null) {

            // The label task is added before the height task, so the parent receives it first.
            if (VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext())) {
                LabelTilesDownloadTask labelTilesDownloadTask = new LabelTilesDownloadTask(null, savedOnlineMap);
                labelTilesDownloadTask.setForceOverwriteExisting(forceOverwrite);
                ((TaskQueue) parent).addExpectedTask(labelTilesDownloadTask);
            }

            HeightTilesDownloadTask heightTilesDownloadTask = new HeightTilesDownloadTask(null, savedOnlineMap);
            heightTilesDownloadTask.setForceOverwriteExisting(forceOverwrite);

            ((TaskQueue) parent).addExpectedTask(heightTilesDownloadTask);
        }

        if (premiumFiles != null) {
            if (VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext())) {
                LabelTilesDownloadTask task = new LabelTilesDownloadTask(null, premiumFiles);
                task.setForceOverwriteExisting(forceOverwrite);
                ((TaskQueue) parent).addExpectedTask(task);
            }

            HeightTilesDownloadTask task = new HeightTilesDownloadTask(null, premiumFiles);
            task.setForceOverwriteExisting(forceOverwrite);

            ((TaskQueue) parent).addExpectedTask(task);
        }
        // Returns null; the queued tasks do the work.
        return null;
    }

    @Override
    public void reportProgress(int progress, int maxProgress) {
        setProgressLimits(0, maxProgress);
        updateProgress(this, (float) progress, null);
    }
}
