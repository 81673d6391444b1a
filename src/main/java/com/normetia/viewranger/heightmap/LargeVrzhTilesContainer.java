/*
 * Finds height tiles inside local .vrzh archives. The first load scans the app folders for .vrzh
 * files, reads each archive's all.info bounding box and caches the list until reset. Each request
 * then takes the first archive whose box contains the point and that yields the named tile through
 * HeightTileBitmap.fromZip. Each request emits one value, null when nothing was found or the
 * request was cancelled.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LargeVrzhTilesContainer implements ITilesContainer {

    /**
     * Null until the headers are scanned, and again after reset, which forces a rescan on the next
     * load.
     */
    private ArrayList<LargeVrzhInfo> mLargeFiles = null;

    @Override
    public Observable<HeightTile> loadTile(String name, double lat, double lon, CancelIndicator cancelIndicator) {
        return load(name, lat, lon, cancelIndicator);
    }

    @Override
    public void reset() {
        mLargeFiles = null;
    }

    private Observable<HeightTile> load(final String name, final double lat, final double lon, final CancelIndicator cancelIndicator) {
        return getHeaders().flatMap(new Func1<List<LargeVrzhInfo>, Observable<HeightTile>>() {
            @Override
            public Observable<HeightTile> call(List<LargeVrzhInfo> list) {
                // Cancellation is only checked here, before any archive is opened.
                if (list == null || list.size() == 0 || (cancelIndicator != null && cancelIndicator.isCancelled())) {
                    return Observable.just(null);
                }

                for (LargeVrzhInfo largeVrzhInfo : list) {
                    if (largeVrzhInfo.isIn(lat, lon)) {
                        // Blocks until the archive has been read, and the query point becomes the
                        // tile's minimum latitude/longitude for isInGps; an archive whose bounds
                        // match but which lacks the named entries is skipped and the next one is
                        // tried.
                        HeightTileBitmap tile = HeightTileBitmap.fromZip(new File(largeVrzhInfo.fileName), name, lat, lon).toBlocking().first();
                        if (tile != null) {
                            return Observable.just((HeightTile) tile);
                        }
                    }
                }

                return Observable.just(null);
            }
        });
    }

    private Observable<List<LargeVrzhInfo>> getHeaders() {
        // Read into a local so a reset between the check and the use cannot yield null; with a
        // cached list the value is emitted on the subscriber's thread, so load's blocking archive
        // read runs there too, otherwise both run on the disk scheduler.
        ArrayList<LargeVrzhInfo> largeFiles = mLargeFiles;
        if (largeFiles != null) {
            return Observable.just((List<LargeVrzhInfo>) largeFiles);
        }
        return Observable.create(new Observable.OnSubscribe<List<LargeVrzhInfo>>() {
            @Override
            public void call(Subscriber<? super List<LargeVrzhInfo>> subscriber) {
                subscriber.onNext(loadHeaders());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    private List<LargeVrzhInfo> loadHeaders() {
        ArrayList<LargeVrzhInfo> res = new ArrayList<>();
        File[] largeZipFiles = VRAppFolderManager.getInstance().findAllFilesOfType(".vrzh", VRAppFolder.subpathsToExcludeForPremiumMapFiles());
        if (largeZipFiles != null) {
            for (File largeZipFile : largeZipFiles) {
                byte[] buffer = new byte[1024];
                InputStream inputStream = ZipUtils.getInputStreamFromZip(largeZipFile, "all.info");
                // Archives without an all.info entry are skipped, and any read or parse failure
                // skips only that archive.
                if (inputStream == null) {
                    continue;
                }
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    inputStream.close(); // also closes the archive
                    JSONObject jsonObject = new JSONObject(new String(byteArrayOutputStream.toByteArray()));

                    res.add(new LargeVrzhInfo(largeZipFile.getAbsolutePath(), jsonObject.getDouble("latitude_start"),
                            jsonObject.getDouble("latitude_end"), jsonObject.getDouble("longitude_start"),
                            jsonObject.getDouble("longitude_end")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cached even when empty, so with no usable archives later loads emit null without
        // rescanning until reset.
        mLargeFiles = res;
        return res;
    }

    private static class LargeVrzhInfo {
        double latMin;
        double latMax;
        double lonMin;
        double lonMax;
        String fileName;

        /**
         * Bounds are normalised so start and end may come in either order; isIn tests them
         * inclusively.
         */
        public LargeVrzhInfo(String fileName, double latStart, double latEnd, double lonStart, double lonEnd) {
            this.latMin = Math.min(latStart, latEnd);
            this.latMax = Math.max(latStart, latEnd);
            this.lonMin = Math.min(lonStart, lonEnd);
            this.lonMax = Math.max(lonStart, lonEnd);
            this.fileName = fileName;
        }

        public boolean isIn(double lat, double lon) {
            return lat >= latMin && lat <= latMax && lon >= lonMin && lon <= lonMax;
        }
    }
}
