/*
 * Serves height tiles stored as ".vrzh" files in the protected height-tiles folder, and fetches
 * missing ones over the network. loadTile opens a tile's file through the lazily created
 * FileStorage and decodes it with HeightTileBitmap. loadAndStore first asks isSaved whether the
 * file exists and downloads through HeightTileService only when it does not. The two static
 * getTileNames overloads work out which tile names cover a saved map or a map part.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.network.api.HeightTileService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileStorage;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class ProtectedHeightTilesContainer implements ITilesContainer {
    /**
     * Built on first use by getStorage, and stays null while the protected folder is unavailable.
     */
    FileStorage mStorage = null;

    @Override
    public Observable<HeightTile> loadTile(final String tileName, final double lat, final double lng, final CancelIndicator cancelIndicator) {
        // Every path emits exactly one value and then completes, so a cancelled, missing or
        // undecodable tile arrives as null rather than as an error. No scheduler is set here, so
        // the file is read on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<HeightTile>() {
            @Override
            public void call(Subscriber<? super HeightTile> subscriber) {
                if (cancelIndicator == null || !cancelIndicator.isCancelled()) {
                    if (getStorage() == null) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }
                    // The tile name plus ".vrzh" is the same file name that isSaved checks for.
                    InputStream inputStream = getStorage().loadStream(tileName + ".vrzh");
                    if (inputStream != null) {
                        HeightTileBitmap bitmap = HeightTileBitmap.createFromZip(inputStream, tileName, lat, lng);
                        if (bitmap != null) {
                            subscriber.onNext(bitmap);
                            subscriber.onCompleted();
                            return;
                        }
                    }
                }
                // cancelled, missing or unreadable tile
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void reset() {
    }

    /**
     * Returns null when the saved map's maxStep is 12 or below and only medium or higher density
     * is wanted; otherwise it returns a set, which is empty when there are no selections. Each
     * selection's tile bounds are widened by 1.1 times VEMainActivity.RADIUS meters before naming
     * tiles, and the HashSet drops names shared by overlapping selections.
     */
    public static Collection<String> getTileNames(SavedOnlineMapInfo info, boolean onlyMediumAndHigherDensity) {
        Collection<String> tileNames = null;

        if (info.getMaxStep() <= 12 && onlyMediumAndHigherDensity) {
            return null;
        } else {
            tileNames = new HashSet<>();
        }

        Collection<SavedOnlineMapInfo.Selection> selections = info.getSelections();
        if (selections != null) {
            for (SavedOnlineMapInfo.Selection s : selections) {
                VRCoordinateRect coordinateBounds = s.getTileBounds();
                tileNames.addAll(HeightProvider.getTileNamesForRectangle(coordinateBounds.expandMeters(VEMainActivity.RADIUS * 1.1)));
            }
        }
        return tileNames;
    }

    /**
     * The cut-off depends on the part when onlyMediumAndHigherDensity is set: a part in country 17
     * returns null at scale 28800 or more, and any other part returns null at scale 200 or more.
     * For example, scale 200 gives names in country 17 but null in country 3.
     */
    public static Collection<String> getTileNames(VRMapPart mapPart, boolean onlyMediumAndHigherDensity) {
        Collection<String> tileNames = null;

        if (mapPart.getCountry() == 17) {
            if (onlyMediumAndHigherDensity && mapPart.getScale() >= 28800) {
                return null;
            }
        } else {
            if (onlyMediumAndHigherDensity && mapPart.getScale() >= 200) {
                return null;
            }
        }

        tileNames = new HashSet<>();

        VRCoordinateRect coordinateBounds = mapPart.getCoordinateBounds();
        tileNames.addAll(HeightProvider.getTileNamesForRectangle(coordinateBounds.expandMeters(VEMainActivity.RADIUS * 1.1)));
        return tileNames;
    }


    /**
     * When skipSavedCheck is set, just(!skipSavedCheck) emits false, so the saved check is
     * bypassed and the download runs unless cancelled. A cancel seen before downloading emits
     * false. Otherwise the result is true for a stored tile, or whatever
     * loadFromNetworkAndSaveToFileStorage emits.
     */
    protected Observable<Boolean> loadAndStore(final String tileName, boolean skipSavedCheck, final CancelIndicator cancelIndicator) {
        Observable<Boolean> checkSaved = (skipSavedCheck ? Observable.just(!skipSavedCheck) : isSaved(tileName));
        Observable<Boolean> checkSavedAndLoadIfNeeded = checkSaved.flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean isSaved) {
                if (isSaved) {
                    return Observable.just(true);
                }
                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    return Observable.just(isSaved);
                }

                return HeightTileService.getService().loadFromNetworkAndSaveToFileStorage(tileName, getStorage(), cancelIndicator);
            }
        });

        return checkSavedAndLoadIfNeeded;
    }

    protected Observable<Boolean> isSaved(final String tileName) {
        Observable<Boolean> isSaved = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                FileStorage fileStorage = getStorage();
                // Storage that cannot be created counts as not saved, so loadAndStore goes on to
                // the download; the check itself runs on the disk scheduler.
                boolean exists = fileStorage == null ? false : fileStorage.exists(tileName + ".vrzh");
                subscriber.onNext(exists);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
        return isSaved;
    }

    /**
     * The folder lookup is retried on each call until it returns a folder; after that, the same
     * FileStorage is reused.
     */
    private FileStorage getStorage() {
        if (mStorage == null) {
            String folder = VRAppFolderManager.getProtectedHeightTilesFolder();
            if (folder != null) {
                mStorage = new FileStorage(folder);
            }
        }
        return mStorage;
    }
}
