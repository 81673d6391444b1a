/*
 * Saves a selection of online map areas and downloads the tiles it covers into local tile files,
 * step by step. execute first obtains a SavedOnlineMapInfo in one of two ways: by saving an
 * editor's current selection, where the editor is given directly or built from a route, or from a
 * map passed in. It then blocks while downloadMapSelection walks each step, selection and
 * sub-tile, fetching missing tiles one at a time under wake and Wi-Fi locks. If fewer bitmaps than
 * expected come back, one retry is made, and the saved count and the attempt counter are stored on
 * the map. Progress text comes from the three-argument reportProgress, which reads the retrying
 * flag set before the second pass.
 */
package com.normetia.viewranger.tasks;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.core.util.Pair;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRIJCoordinate;
import com.normetia.viewranger.heightmap.ProtectedHeightTilesContainer;
import com.normetia.viewranger.labels.LabelTilesProtectedContainer;
import com.normetia.viewranger.map.VROnlineMapTile;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.OnlineMapTile;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rx.Observable;

/**
 *
 * Downloads the online map tiles of a saved online map selection.
 *
 * Elevation and label tiles of the selection are added to the parent queue as expected tasks
 * after the map tiles, so they will not be removed automatically!
 *
 */

public class SOMRDownloadTask extends Task implements VRProgressHandler {
    // set while downloading an incomplete selection again
    private boolean retrying;
    /**
     * Used for system services and string resources during the download.
     */
    private Context mContext;
    /**
     * When set, tiles are fetched even if their file already exists.
     */
    private boolean mForceredownload;

    /**
     * Source of the editor whose selection is saved; set by the editor and route constructors.
     */
    private Observable<SOMREditor> mGetSomrEditor = null;
    /**
     * Map given directly; used only when no editor source is set, and execute returns null when
     * neither is set.
     */
    private SavedOnlineMapInfo mSOMR = null;

    /**
     * Shared setup for the public constructors: sets the progress title, the weight and a fresh
     * cancel indicator, which downloadMapSelection polls before each tile.
     */
    private SOMRDownloadTask(String uniqueKey, Context context, String title, boolean forceRedownload) {
        super(uniqueKey, 2);

        this.title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_map);
        mContext = context;
        mForceredownload = forceRedownload;

        progressWeight = 8;

        cancelIndicator = new CancelIndicator();
    }

    public SOMRDownloadTask(String uniqueKey, Context context, SOMREditor editor, String name, boolean forceRedownload) {
        this(uniqueKey, context, name, forceRedownload);
        mGetSomrEditor = Observable.just(editor);
    }

    public SOMRDownloadTask(String uniqueKey, Context context, SavedOnlineMapInfo somr, boolean forceRedownload) {
        this(uniqueKey, context, somr.getName(), forceRedownload);

        mSOMR = somr;
    }

    public SOMRDownloadTask(String uniqueKey, Context context, OnlineMapInfo map, RouteWaypoints waypoints, String name, boolean forceredownload) {
        this(uniqueKey, context, name, forceredownload);

        // The editor comes from this observable, which execute subscribes to.
        mGetSomrEditor = SOMRUtils.getSOMRforRoute(map, name, waypoints);
    }

    @Override
    public Observable<Boolean> execute() throws Exception {

        Observable<Pair<Boolean, SavedOnlineMapInfo>> obs;

        if (mGetSomrEditor != null) {

            // Each branch produces a pair of whether saving started and the map to download.
            obs = mGetSomrEditor.flatMap( editor -> {

                // we have to get a hold of the map reference as it will go out of scope before we
                // reach the map in our innermost call
                final SavedOnlineMapInfo somr = editor.getSavedMap();

                // The save result becomes the first value of the pair; a false result stops the
                // download below.
                return editor.saveAndFinishCurrentSelection().map( saveResult -> new Pair<>(saveResult, somr));
            });

        } else if (mSOMR != null) {

            // A map passed in is treated as already saved, so the flag is true here.
            obs = Observable.just(mSOMR).map( mapToCreate -> new Pair<>(true, mapToCreate));

        } else {
            return null;
        }

        // Blocks until the selection is saved and downloaded. Errors are printed and reported as
        // a failure of this task.
        obs.toBlocking().subscribe(pair -> {
            final boolean savingMapManagedToStart = pair.first;
            final SavedOnlineMapInfo mapToCreate = pair.second;

            if (!savingMapManagedToStart)
                return; // could not start creating

            if (VRApplication.getApp().getMapController() == null)
                return; // early startup, don't crash

            boolean success = false;

            // The expected count drives both the progress limits and the success checks below.
            int totalBitmaps = mapToCreate.getTotalBitmapCount();

            setProgressLimits(0, totalBitmaps);
            int bitmapssaved;

            // Returns the tiles visited minus the errors counted, or -1 when the map for the saved
            // layer can't be found.
            bitmapssaved = downloadMapSelection(mapToCreate);
            // Read before the counter is updated, so the stored value grows by one from this
            // reading.
            int attemptedCount = mapToCreate.getAttemptedDownloads();

            // When the count is short there are three outcomes: a second pass if the first one ran
            // and was not cancelled, storing the partial count if it was cancelled, and failure if
            // the map was not found.
            if (bitmapssaved < totalBitmaps) {

                // Either we were cancelled and missed some, or some tiles failed to download

                if (bitmapssaved != -1 && !isCancelled()) {

                    // try again - shows retry message automatically
                    retrying = true;
                    // Tiles already on disk are skipped on this pass unless a redownload is
                    // forced, but they still count towards the returned number.
                    bitmapssaved = downloadMapSelection(mapToCreate);

                    if (bitmapssaved == -1) {
                        // didn't change the map
                    } else {
                        mapToCreate.setDownloadedBitmapCount(bitmapssaved);
                        mapToCreate.save(false);

                        // Accepts a count within the 1.2 margin; e.g. with 1000 expected, 834
                        // saved gives 1000.8 and passes, while 833 gives 999.6 and fails.
                        if (bitmapssaved * 1.2 >= totalBitmaps) {
                            // close enough to the expected count - it's good enough!
                            success = true;
                        }
                    }

                } else if (bitmapssaved >= 0 && isCancelled()) {

                    // A cancelled download keeps what it fetched.
                    mapToCreate.setDownloadedBitmapCount(bitmapssaved);
                    mapToCreate.save(false);

                    success = true; // map is usable but incomplete
                }
            } else {
                mapToCreate.setDownloadedBitmapCount(bitmapssaved);
                mapToCreate.save(false);
                success = true;
            }

            // An attempt counts unless the cancel indicator was triggered; a cancel through the
            // task alone still counts.
            if ((cancelIndicator == null) || (!cancelIndicator.isCancelled())) {
                mapToCreate.setAttemptedDownloads(attemptedCount + 1);
            }

            // Saved again so that the attempt count persists on each path that reaches here,
            // failure included.
            mapToCreate.save(false);

            // Failure is reported through the task's error and not thrown, so execute still
            // returns normally.
            if (!success) {
                error(mContext.getString(R.string.downloadDialog_error_map));
            }
        }, throwable -> {
            // Errors from saving or downloading end here, so the blocking subscribe does not
            // rethrow them.
            throwable.printStackTrace();
            error(mContext.getString(R.string.downloadDialog_error_map));
        });


        return null;
    }

    /**
     * Fetches each tile of the selection one by one, blocking on every request, and returns the
     * tiles visited minus the errors counted.
     */
    private int downloadMapSelection(SavedOnlineMapInfo somr) {

        // Blocks for the map definition of the saved layer; a null map yields -1, which execute
        // treats as no change to the map.
        OnlineMapInfo map = OnlineMaps.getOnlineMap(somr.getLayerId()).toBlocking().first();

        if (map == null)
            return -1;

        // make sure the CPU and Wifi will not go to sleep during the data transfer
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Both locks are acquired before the try and released in its finally, so every return path
        // below frees them.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");
        mWakeLock.acquire();

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncWifiLock");
        mWifiLock.acquire();

        try {
            int tileNum = 0;
            int errors = 0;

            Collection<SavedOnlineMapInfo.Selection> selections = somr.getSelections();

            // A non-null name list makes a follow-up elevation task get queued after the map
            // tiles.
            Collection<String> elevationTileNames = ProtectedHeightTilesContainer.getTileNames(somr, true);
            if (elevationTileNames != null) {
                int tiles = elevationTileNames.size();
            }

            // Likewise, a non-null list here queues a follow-up label task.
            Collection<String> labelTileNames = LabelTilesProtectedContainer.getTileNames(somr, true);
            if (labelTileNames != null) {
                int tiles = labelTileNames.size();
            }

            int totalTiles = 0;
            for (int step = somr.getMinStep(); step <= somr.getMaxStep(); step++) {
                if (step < map.getMinLayer() || step > map.getMaxLayer()) continue;
                // Estimates the count as four times the previous step per selection; e.g. steps 10
                // to 12 with 2 selections, all inside the map's range, give (1 + 4 + 16) × 2 = 42.
                totalTiles += (int) Math.pow(4, step - somr.getMinStep()) * selections.size();
            }

            // e.g. 42 tiles allow 100 errors, and 50000 tiles allow 500.
            int maxErrors = Math.max(100, totalTiles / 100); // allow 1% of the tiles, but at least 100, to fail downloading
            VRCoordinateRect coordinateRect = map.getCoordinateBounds();

            for (int step = somr.getMinStep(); step <= somr.getMaxStep(); step++) {

                // skip any layers outside the map's layer range
                if (step < map.getMinLayer() || step > map.getMaxLayer()) continue;

                // we have too many errors!
                if (errors >= maxErrors) break;

                // Without map bounds no tile can be checked, so every step is skipped.
                if (coordinateRect == null)
                    continue;

                for (SavedOnlineMapInfo.Selection selection : selections) {

                    for (VRIJCoordinate ij : selection.getSubIJTiles(step)) {

                        // Checks both the task and its cancel indicator; the partial count
                        // returned lets execute store an incomplete but usable map.
                        if (isCancelled() || cancelIndicator.isCancelled()) {
                            return tileNum - errors;
                        }

                        // coordinates outside bounds for this layer are counted but not downloaded
                        if (coordinateRect.contains(ij)) {

                            // The file name is built from the map id, the step, the tile's column
                            // and its OpenStreetMap-style row.
                            File file = new File(VROnlineMapTile.createFileName(map.getIdAsInt(), step, ij.getI(), ij.getYforOpenStreetMap()));

                            if (mForceredownload || !file.exists()) {

                                HttpDownloadService ds = HttpDownloadService.getInstance();

                                VRCoordinate tileCentre = ij.getTileBounds().center();

                                String downloadURL = OnlineMapTile.getTileUrl(map.getURL(), ij.getI(), ij.getYforOpenStreetMap(), step, tileCentre.getLatitude(), tileCentre.getLongitude(), map.getTileSize());
                                String filename = file.getAbsolutePath();
                                // Creates the tile's parent directories so the download can write
                                // the file.
                                int i = filename.lastIndexOf("/");
                                if (i > 0) {
                                    File path = new File(filename.substring(0, i + 1));
                                    path.mkdirs();
                                }
                                // Downloads straight into the tile's file path.
                                Future<VRWebServiceResponse> response = ds.makeDownloadGetRequest(downloadURL, filename, 0, false, null, null);

                                VRWebServiceResponse apiResponse = null;
                                try {
                                    // Blocks until the request finishes; each exception below
                                    // counts one error and leaves the response null.
                                    apiResponse = response.get();
                                } catch (InterruptedException e) {
                                    errors++;
                                } catch (ExecutionException e) {
                                    errors++;
                                    VRDebug.logWarning("Execution error prefetching online map tile: " + e.toString());
                                } catch (CancellationException e) {
                                    errors++;
                                }

                                if (apiResponse != null && apiResponse.isError()) {
                                    errors++;
                                    VRDebug.logWarning("Error prefetching online map tile: " + apiResponse.getErrorText() + "; code: " + apiResponse.getErrorCode() + "; details: " + apiResponse.getErrorDetails());

                                    if (apiResponse.getErrorDetails() != null) {
                                        if ((apiResponse.getErrorDetails().equals("http status 404")) && map.treatError404asNoError()) {
                                            // a missing tile is not counted as an error for this map
                                            errors--;
                                        }
                                    }
                                }

                            }
                        }


                        // Counts every tile, including those skipped because they exist or lie
                        // outside the bounds, so progress advances for them too.
                        reportProgress(tileNum + 1, totalTiles, errors); // errors just for display, not tasks
                        tileNum++;

                    } //for-tiles
                } //for-selections
            } //for-layers

            if (elevationTileNames != null) {
                // The follow-up task is keyed by this task's id and is forced to overwrite
                // existing elevation tiles.
                HeightTilesDownloadTask mdTask = new HeightTilesDownloadTask(getId(), somr);
                mdTask.setForceOverwriteExisting(true);
                ((TaskQueue) parent).addExpectedTask(mdTask);
            }

            if (labelTileNames != null) {
                LabelTilesDownloadTask mdTask = new LabelTilesDownloadTask(getId(), somr);
                mdTask.setForceOverwriteExisting(true);
                ((TaskQueue) parent).addExpectedTask(mdTask);
            }

            // Failed tiles count against the result, so a partly failed pass returns less than the
            // number of tiles visited.
            return tileNum - errors;

        } finally {
            mWakeLock.release();
            mWifiLock.release();
        }
    }

    /**
     * Only delegates; the download loop checks both this and the cancel indicator.
     */
    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    /**
     * Plain progress with no text; the limits are reset to the given total on each call.
     */
    @Override
    public void reportProgress(int progress, int total) {

        setProgressLimits(0, total);
        updateProgress(this, progress, null);
    }

    /**
     * Builds the tile label with "progress / total", prefixes the retry label during the second
     * pass, and appends the missed label and count when any tile failed.
     */
    public void reportProgress(int progress, int total, int missed) {
        setProgressLimits(0, total);

        // With nothing done and nothing missed yet, the bar updates without text.
        if (progress <= 0 && missed <= 0) {
			updateProgress(this, progress, null);
			return;
		}

        StringBuilder str = new StringBuilder();

        if (retrying) {
            str.append(mContext.getString(R.string.mapSave_retry));
            str.append(" ");
		}

        str.append(mContext.getString(R.string.tile_purchase_downloadTile));
        str.append(" ");
        str.append(progress);
        str.append(" / ");
        str.append(total);

        if (missed > 0) {
            str.append("  ");
            str.append(mContext.getString(R.string.mapSave_download_missed));
            str.append(": ");
            str.append(missed);
        }

        updateProgress(this, progress, str.toString());
    }

}
