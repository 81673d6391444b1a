/*
 * Downloads height tiles through HeightProvider for one map, for one saved online map, or for
 * every map found by file name in a collection. The constructors only gather tile names. execute
 * then blocks on the provider's stream, counts each emitted item as one tile and reports that
 * count against the total number of names.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.heightmap.ProtectedHeightTilesContainer;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;

import java.util.Collection;
import java.util.HashSet;

import rx.Observable;
import rx.functions.Action1;

public class HeightTilesDownloadTask extends Task implements VRProgressHandler {
	/**
	 * In the file-name constructor this is a HashSet, so a tile shared by several maps is
	 * requested only once.
	 */
	Collection<String> mHeightTileNames = null;
	private int mProgressCount = 0;
	private boolean mForceOverwriteExisting = false;

	public HeightTilesDownloadTask(String arg_id, VRMapPart map) {
		super(arg_id, 1);
		title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_height);
		mHeightTileNames = ProtectedHeightTilesContainer.getTileNames(map, true);
		cancelIndicator = new CancelIndicator();
	}

    public HeightTilesDownloadTask(String arg_id, SavedOnlineMapInfo map) {
        super(arg_id, 1);
        title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_height);
        mHeightTileNames = ProtectedHeightTilesContainer.getTileNames(map, true);
        cancelIndicator = new CancelIndicator();
        // Only this constructor sets expTasksCount, to the number of tiles.
        expTasksCount = mHeightTileNames.size();
    }

	public HeightTilesDownloadTask(String arg_id, Collection<String> mapFilenames) {
		super(arg_id, mapFilenames.size());
		title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_height);
		mHeightTileNames = new HashSet<>();
		for (String mapFilename : mapFilenames) {
			// Looks up each map synchronously; file names with no matching map are skipped and add
			// no tiles.
			VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mapFilename);
			if (mapPart != null) {
				Collection<String> tileNames = ProtectedHeightTilesContainer.getTileNames(mapPart, true);
				mHeightTileNames.addAll(tileNames);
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
		// toBlocking().forEach holds execute until the stream ends and rethrows a stream error;
		// every item counts as progress, whether true or false.
		HeightProvider.getInstance().loadTilesProtected(mHeightTileNames, mForceOverwriteExisting, cancelIndicator).toBlocking().forEach(new Action1<Boolean>() {
			@Override
			public void call(Boolean onNext) {
				mProgressCount++;
				// For example, after 3 items out of 10 names, the limits become 0 to 10 and the
				// progress becomes 3.
				reportProgress(mProgressCount, mHeightTileNames.size());
			}
		});
		// Returns null; the outcome shows only in progress or in a thrown error.
		return null;
	}

	@Override
	public void reportProgress(int progress, int max) {
		setProgressLimits(0, max);
		updateProgress(this, progress, null);
	}
}
