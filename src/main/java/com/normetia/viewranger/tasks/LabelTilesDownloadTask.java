/*
 * Downloads label tiles through LabelProvider for one map, for one saved online map, or for every
 * map found by file name in a collection. The constructors collect tile names. execute then waits
 * on the provider's stream and advances progress by one tile for each item it emits, measured
 * against the total number of names.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.labels.LabelTilesProtectedContainer;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;

import java.util.Collection;
import java.util.HashSet;

import rx.Observable;
import rx.functions.Action1;

public class LabelTilesDownloadTask extends Task implements VRProgressHandler {
	/**
	 * Filled from all the given maps by the file-name constructor; being a HashSet, it drops names
	 * that appear for more than one map.
	 */
	Collection<String> mLabelTileNames = null;
	private int mProgressCount = 0;
	private boolean mForceOverwriteExisting = false;

	public LabelTilesDownloadTask(String arg_id, VRMapPart map) {
		super(arg_id, 1);
		title = VRApplication.getAppContext().getResources().getString(R.string.virtualeye_data_tile_download_progress);
		mLabelTileNames = LabelTilesProtectedContainer.getTileNames(map, true);
		cancelIndicator = new CancelIndicator();
	}

    public LabelTilesDownloadTask(String arg_id, SavedOnlineMapInfo map) {
        super(arg_id, 1);
        title = VRApplication.getAppContext().getResources().getString(R.string.virtualeye_data_tile_download_progress);
        mLabelTileNames = LabelTilesProtectedContainer.getTileNames(map, true);
        cancelIndicator = new CancelIndicator();
        // expTasksCount is set to the tile count only when the task is built from a saved online
        // map.
        expTasksCount = mLabelTileNames.size();
    }

	public LabelTilesDownloadTask(String arg_id, Collection<String> mapFilenames) {
		super(arg_id, mapFilenames.size());
		title = VRApplication.getAppContext().getResources().getString(R.string.virtualeye_data_tile_download_progress);
		mLabelTileNames = new HashSet<>();
		for (String mapFilename : mapFilenames) {
			// A blocking lookup; a file name that matches no map contributes no tiles.
			VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mapFilename);
			if (mapPart != null) {
				Collection<String> tileNames = LabelTilesProtectedContainer.getTileNames(mapPart, true);
				mLabelTileNames.addAll(tileNames);
			}
		}
		cancelIndicator = new CancelIndicator();
	}

	/**
	 * Normally, tiles that exist already on disk will not be downloaded. If this is set, existing tiles will be overwritten.
	 */
	public void setForceOverwriteExisting(boolean forceOverwrite) {
		mForceOverwriteExisting = forceOverwrite;
	}

	@Override
	public Observable<Boolean> execute() throws Exception {
		// The blocking forEach keeps execute running until the provider completes, and throws if
		// the stream fails; each item counts, whatever its Boolean value.
		LabelProvider.getInstance().loadTilesProtected(mLabelTileNames, mForceOverwriteExisting, cancelIndicator).toBlocking().forEach(new Action1<Boolean>() {
			@Override
			public void call(Boolean onNext) {
				mProgressCount++;
				// For example, with 8 names, the fifth item sets the limits to 0 to 8 and the
				// progress to 5.
				reportProgress(mProgressCount, mLabelTileNames.size());
			}
		});
		return null;
	}

	@Override
	public void reportProgress(int progress, int max) {
		// The limits are reset on every call, from the size of the name collection.
		setProgressLimits(0, max);
		updateProgress(this, progress, null);
	}
}
