/*
 * Extracts an archive file into the app's map controller, reporting extraction progress through
 * this task. When the archive yields a map part, it hands that part to a creating MapDownloadTask.
 * If the extracted file also exists on disk, it queues height-tile downloads on the parent queue,
 * plus label-tile downloads when the virtual-eye compatibility check passes. Afterwards it can
 * delete the archive and, if a map part was produced, re-reads licenses; execute always returns
 * null.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRArchiveExtractor;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.io.File;

import rx.Observable;

public class UnzipTask extends Task implements VRProgressHandler {
    private File file;
    private Task creator;
    private boolean deleteAfterUnzip;

    public UnzipTask(String name, File file, boolean deleteAfterUnzip, Task creator) {
        super(name, 1);
        this.file = file;
        this.title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_checking);
        this.creator = creator;
        this.deleteAfterUnzip = deleteAfterUnzip;
    }
    @Override
    public Observable<Boolean> execute() throws Exception {
        VRArchiveExtractor.VRFileNameOut out = new VRArchiveExtractor.VRFileNameOut();
        VRArchiveExtractor.extractArchive(this.file, ((VRApplication) VRApplication.getAppContext()).getMapController(), this, out, true, false);
        if (out.filename != null) {
            VRMapPart mapPart = out.mapPart;
            if (mapPart != null) {
                // Only a MapDownloadTask creator receives the map part; any other creator, or
                // null, is left untouched.
                if (creator instanceof MapDownloadTask) {
                    ((MapDownloadTask) creator).mapPart = mapPart;
                }
                // Follow-up downloads are queued only when the extracted file exists, and the cast
                // assumes this task's parent is a TaskQueue.
                if (new File(out.filename).exists()) {
                    ((TaskQueue) this.parent).addExpectedTask(new HeightTilesDownloadTask(null, out.mapPart));
                    if(VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext())) {
                        ((TaskQueue) this.parent).addExpectedTask(new LabelTilesDownloadTask(null, out.mapPart));
                    }
                }
            }
        }
        // Deletion runs whether or not extraction produced a map part.
        if (this.deleteAfterUnzip && this.file != null && this.file.exists()) {
            this.file.delete();
        }
        // Checks out.mapPart directly, so licenses are re-read even when out.filename is null.
        if (out.mapPart != null) {
            VRApplication.getApp().getMapController().readAndApplyLicenses();
        }
        return null;
    }

    /**
     * The limits are reset on every call, so a changing total is followed; for example (3, 10)
     * shows 3 of 0..10.
     */
    public void reportProgress(int current, int total) {
        setProgressLimits(0, total);
        updateProgress(this, current, null);
    }
}
