/*
 * Consolidates a map part into a layer with VRMapMerger, using the app's map controller. When
 * startConsolidateLayer returns false, no merge runs and mNoMatchingTiles is raised for the caller
 * instead of an error. The merger reports progress back through reportProgress.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapMerger;
import com.normetia.viewranger.map.VRMapPart;

import rx.Observable;

public class MapMergerTask extends Task implements VRProgressHandler {

    VRMapPart mMapPart;
    /**
     * True only when startConsolidateLayer returned false. Callers read it after execute.
     */
    public boolean mNoMatchingTiles = false;
    public MapMergerTask(String id, VRMapPart mapPart) {
        super(id, 0);
        mMapPart = mapPart;

        title = VRApplication.getAppContext().getString(R.string.mapmerger_dialog_progress_message);
        cancelIndicator = new CancelIndicator();
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
        VRMapMerger merger = new VRMapMerger();
        boolean ok = merger.startConsolidateLayer(VRApplication.getApp().getMapController(), mMapPart);

        if (ok) {
            merger.doMerge(this);
        } else {
            mNoMatchingTiles = true;
        }

        // Forces the bar to full (10 of 10) whether or not a merge ran.
        reportProgress(10,10);
        return null;
    }

    @Override
    public void reportProgress(int progress, int maxProgress) {
        setProgressLimits(0, maxProgress);
        updateProgress(this, (float) progress, null);
    }
}
