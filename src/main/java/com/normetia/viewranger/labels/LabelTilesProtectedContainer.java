/*
 * Keeps label tiles as ".VRDT" files in a protected folder and exposes lookups and downloads as
 * RxJava observables. loadTile emits a LabelTile that points at the local file, or null when it is
 * missing. loadAndStore checks isSaved on the disk scheduler, unless forced, and then hands the
 * tile to LabelTileService to download and save into the same FileStorage. The static getTileNames
 * methods build sets of tile names from a map part or from saved online map selections, each
 * expanded by VEMainActivity.RADIUS. getStoredTiles lists the stored files as bare tile names.
 */
package com.normetia.viewranger.labels;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.network.api.LabelTileService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileStorage;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LabelTilesProtectedContainer implements ITilesContainer {
    /**
     * Created lazily by getStorage and reused for every later lookup, existence check and
     * download.
     */
    FileStorage mStorage = null;

    @Override
    public Observable<LabelTile> loadTile(final String tileName, double requiredLatitude, double requiredLongitude, final CancelIndicator cancelIndicator) {
        return Observable.create(new Observable.OnSubscribe<LabelTile>() {
            @Override
            public void call(Subscriber<? super LabelTile> subscriber) {
                // A cancelled request, a missing storage or a missing file all fall through to
                // emitting null, so each subscriber gets one item and then completion.
                if (cancelIndicator == null || !cancelIndicator.isCancelled()) {
                    String fileName = tileName + ".VRDT";

                    FileStorage storage = getStorage();

                    File file = null;

                    if (storage != null) {
                        file = storage.getFile(fileName);
                    }
                    if (file != null && file.exists()) {
                        subscriber.onNext(new LabelTile(tileName, file.getAbsolutePath()));
                        subscriber.onCompleted();
                        return;
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    protected Observable<Boolean> loadAndStore(final String tileName, boolean forceNetwork, final CancelIndicator cancelIndicator) {
        Observable<Boolean> observable;

        // Forcing the network pretends the tile is unsaved, which skips the disk check so the
        // download runs unless the request is cancelled.
        if (forceNetwork) {
            observable = Observable.just(false);
        } else {
            observable = isSaved(tileName);
        }

        return observable.flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean isSaved) {
                if (isSaved) {
                    return Observable.just(true);
                }

                // Cancellation is checked only once the tile is known to be unsaved, so an already
                // saved tile still reports true after cancellation.
                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    return Observable.just(false);
                }

                return LabelTileService.getService().loadFromNetworkAndSaveToFileStorage(tileName, getStorage(), cancelIndicator);
            }
        });
    }

    /**
     * @param ignoreUnstoredOnlineMapPart     when true loading large parts of unstored online maps is ignored
     */
    public static Collection<String> getTileNames(VRMapPart part, boolean ignoreUnstoredOnlineMapPart)
    {
        // Country 17 uses a scale threshold of 28800 and every other country uses 200; when
        // ignoring is requested, a part at or above the threshold yields null rather than an empty
        // set, so callers must handle null.
        if (part.getCountry() == 17)
        {
            if (ignoreUnstoredOnlineMapPart && part.getScale() >= 28800) {
                return null;
            }
        }
        else
        {
            if (ignoreUnstoredOnlineMapPart && part.getScale() >= 200) {
                return null;
            }
        }

        // The HashSet removes names that overlap between expanded rectangles.
        Set<String> result = new HashSet<String>();
        result.addAll(LabelProvider.getTileNamesForRectangle(part.getCoordinateBounds().expandMeters(VEMainActivity.RADIUS)));

        return result;
    }

    /**
     * @param ignoreUnstoredOnlineMapPart     when true loading large parts of unstored online maps is ignored
     */
    public static Collection<String> getTileNames(SavedOnlineMapInfo onlineMapInfo, boolean ignoreUnstoredOnlineMapPart) {
        // Returns null only when ignoring is requested and the max step is 12 or less; otherwise
        // it returns the union over all selections, which is empty when selections is null.
        if (onlineMapInfo.getMaxStep() > 12 || !ignoreUnstoredOnlineMapPart) {
            Collection<String> result = new HashSet<String>();

            Collection<SavedOnlineMapInfo.Selection> selections = onlineMapInfo.getSelections();

            if (selections != null) {
                for (SavedOnlineMapInfo.Selection selection : selections) {
                    result.addAll(LabelProvider.getTileNamesForRectangle(selection.getTileBounds().expandMeters(VEMainActivity.RADIUS)));
                }
            }

            return result;
        }
        return null;
    }


    protected Observable<Boolean> isSaved(final String tileName) {
        // Runs on the disk scheduler, so the file existence check does not block the subscribing
        // thread.
        return Observable.<Boolean>create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscriber.onNext(getStorage().exists(tileName + ".VRDT"));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    private FileStorage getStorage() {
        if (mStorage == null) {
            mStorage = new FileStorage(VRAppFolderManager.getProtectedLabelTilesFolder());
        }
        return mStorage;
    }

    @Override
    public void reset() {
    }

    public Observable<List<String>> getStoredTiles() {
        return Observable.<List<String>>create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                List<String> list =  getStorage().getListOfAllFiles("VRDT");

                List<String> result = new ArrayList<>();
                for (String tileName : list) {
                    // Removes the five-character ".VRDT" suffix and then keeps only the text after
                    // the last "/"; for example "/x/labels/abc.VRDT" becomes "abc", and entries
                    // with no "/" past index 0 are dropped.
                    if (tileName.length() > 5) {
                        tileName = tileName.substring(0, tileName.length() - 5);
                        int index = tileName.lastIndexOf("/");
                        if (index > 0) {
                            tileName = tileName.substring(index + 1);
                            result.add(tileName);
                        }
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }
}
