/*
 * Reloads label tiles in two passes, both blocking: first the protected tiles through
 * loadTilesProtected, then the cached ones through reloadTilesInCache. A shared counter advances
 * once per emitted item, so the progress bar runs across both lists against their combined size.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.labels.LabelProvider;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public class ReloadLabelTilesTask extends Task implements VRProgressHandler {

    List<String> protectedTiles = null;
    List<String> cachedTiles = null;

    int mProgressCount = 0;
    int mTotalCount = 0;

    public ReloadLabelTilesTask(String id, List<String> protectedTiles, List<String> cachedTiles) {
        super(id, 0);

        this.title = VRApplication.getAppContext().getResources().getString(R.string.virtualeye_data_tile_download_progress);
        this.protectedTiles = protectedTiles;
        this.cachedTiles = cachedTiles;
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
        // The total is the sum of the non-null list sizes; for example, 3 protected and 2 cached
        // give 5.
        mTotalCount = 0;

        if (protectedTiles != null) mTotalCount+= protectedTiles.size();
        if (cachedTiles != null)    mTotalCount+= cachedTiles.size();

        if (protectedTiles != null) {
            LabelProvider.getInstance().loadTilesProtected(protectedTiles, true, cancelIndicator).toBlocking().forEach(new Action1<Boolean>(){
                @Override
                public void call(Boolean aBoolean) {
                    // Each emitted item advances the count by one, whatever its Boolean value.
                    reportProgress(++mProgressCount, mTotalCount);
                }
            });
        }

        if (cachedTiles != null) {
            // Runs only after the protected pass has finished, since toBlocking waits for
            // completion.
            LabelProvider.getInstance().reloadTilesInCache(cachedTiles, cancelIndicator).toBlocking().forEach(new Action1<Boolean>(){
                @Override
                public void call(Boolean aBoolean) {
                    reportProgress(++mProgressCount, mTotalCount);
                }
            });
        }


        return null;
    }

    @Override
    public void reportProgress(int progress, int maxProgress) {
        setProgressLimits(0, maxProgress);
        updateProgress(this, (float) progress, null);
    }

}
