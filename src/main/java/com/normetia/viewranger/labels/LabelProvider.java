/*
 * Turns a map rectangle into one-degree label tiles and drives their loading through a shared
 * request cache. Each rectangle is floored to whole-degree tile starts, and each start is
 * formatted into a tile name such as labelTile51.00x-3.00. The name and coordinates go to
 * TileRequestCache together with the protected and network containers. Label queries, protected
 * downloads, cache reloads and storage progress are all RxJava 1 observables, and the
 * CancelIndicator is checked before each per-tile step so cancelled work short-circuits.
 */
package com.normetia.viewranger.labels;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.tiles.DataTileStatus;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.tiles.TileRequestCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.functions.Func1;

public class LabelProvider {

    /**
     * Containers passed to the request cache on every lookup, filled in the constructor with the
     * protected container first and the network container second.
     */
    private List<ITilesContainer<LabelTile>> mContainers = null;
    private TileRequestCache<LabelTile> mRequestCache;

    private static LabelProvider sInstance;
    /**
     * Kept as fields as well as in mContainers so the load, reload and list methods can reach each
     * container directly.
     */
    LabelTilesProtectedContainer mLabelTilesProtectedContainer;
    LabelTilesNetworkContainer mLabelTilesNetworkContainer;

    public LabelProvider() {
        mRequestCache = new TileRequestCache<>();
        mContainers = new ArrayList<>();
        mContainers.add(mLabelTilesProtectedContainer = new LabelTilesProtectedContainer());
        mContainers.add(mLabelTilesNetworkContainer = new LabelTilesNetworkContainer());
    }

    public static LabelProvider getInstance() {
        if (sInstance == null) sInstance = new LabelProvider();
        return sInstance;
    }

    /**
     * addLabels, getSingleItem and ensureTilesAreStored reach the containers only through the
     * request cache here.
     */
    private Observable<LabelTile> getTile(final String tileName, double lat, double longit, final CancelIndicator cancel) {
        return mRequestCache.getTile(tileName, lat, longit, mContainers, null, cancel);
    }

    /**
     * Adds labels from every tile overlapping bounds into the caller's labels collection and emits
     * that collection. Each tile writes into the same collection, so last() yields the accumulated
     * result once all tiles finish. A rectangle with no tile starts makes last() fail with
     * NoSuchElementException.
     */
    public Observable<Collection<VRBaseObject>> addLabels(final Collection<VRBaseObject> labels, final VRCoordinateRect bounds, final HashMap<Integer, Boolean> loadTypes, final CancelIndicator cancel) {
        return Observable.from(getTileStartCoordinatesForRectangle(bounds))
                .flatMap(new Func1<VRLatLonCoordinate, Observable<LabelTile>>() {
                    @Override
                    public Observable<LabelTile> call(VRLatLonCoordinate latLonCoordinate) {
                        // A null item marks a skipped tile; the next step turns it into the
                        // unchanged labels collection.
                        if ((cancel != null) && cancel.isCancelled())
                            return Observable.just(null);
                        if (latLonCoordinate == null) return Observable.just(null);
                        String tileName = getTileNameForLatLonStart(latLonCoordinate);
                        return getTile(tileName, latLonCoordinate.getLatitude(), latLonCoordinate.getLongitude(), cancel);
                    }
                }).flatMap(new Func1<LabelTile, Observable<Collection<VRBaseObject>>>() {
                    @Override
                    public Observable<Collection<VRBaseObject>> call(LabelTile labelTile) {
                        // Missing tiles and cancellation still emit the collection, so this step
                        // produces an item for each tile even when nothing is queried.
                        if (labelTile == null) return Observable.just(labels);
                        if ((cancel != null) && cancel.isCancelled()) return Observable.just(labels);
                        return labelTile.addLabelsInBounds(labels, bounds, loadTypes, cancel);
                    }
                })
                .last()
                ;
    }

    /**
     * No position is known here, so NaN goes in for both coordinates; a null tile yields a single
     * null item.
     */
    public Observable<VRMapAnnotation> getSingleItem(String tileName, final String itemId, final CancelIndicator cancel) {
        return getTile(tileName, Double.NaN, Double.NaN, cancel).flatMap(new Func1<LabelTile, Observable<VRMapAnnotation>>() {
            @Override
            public Observable<VRMapAnnotation> call(LabelTile labelTile) {
                if (labelTile == null) return Observable.just(null);
                return labelTile.getLabelById(itemId, cancel);

            }
        });
    }

    protected static Collection<String> getTileNamesForRectangle(VRCoordinateRect bounds) {
        return getTileNamesForLatLonRect(bounds.getSouthLatitude(),
                bounds.getWestLongitude(),
                bounds.getNorthLatitude(),
                bounds.getEastLongitude());
    }

    protected static Collection<String> getTileNamesForLatLonRect(double fromLatitude,
                                                                  double fromLongitude,
                                                                  double toLatitude,
                                                                  double toLongitude) {
        VRCoordinate llStart = getStartCoordinates(fromLatitude, fromLongitude);

        Set<String> result = new HashSet<String>();
        // Latitude rows include toLatitude while longitude columns stop before toLongitude.
        // Example: south 51.2, west -0.5, north 52.0, east 0.3 starts at (51,-1) and yields rows
        // 51 and 52 and columns -1 and 0, four names in all. The HashSet drops duplicate names and
        // gives no iteration order.
        for (double lat = llStart.getLatitude();
             lat <= toLatitude;
             lat += 1.0) {
            for (double lon = llStart.getLongitude();
                 lon < toLongitude;
                 lon += 1.0) {
                String name = getTileNameForLatLonStart(new VRLatLonCoordinate(lat, lon));
                result.add(name);
            }
        }
        return result;
    }

    protected static Collection<VRLatLonCoordinate> getTileStartCoordinatesForRectangle(VRCoordinateRect bounds) {
        return getTileStartCoordinatesForLatLonRect(bounds.getSouthLatitude(),
                bounds.getWestLongitude(),
                bounds.getNorthLatitude(),
                bounds.getEastLongitude());
    }

    protected static Collection<VRLatLonCoordinate> getTileStartCoordinatesForLatLonRect(double fromLatitude,
                                                                  double fromLongitude,
                                                                  double toLatitude,
                                                                  double toLongitude) {
        VRCoordinate llStart = getStartCoordinates(fromLatitude, fromLongitude);

        Set<VRLatLonCoordinate> result = new HashSet<VRLatLonCoordinate>();
        // Same bounds rule as getTileNamesForLatLonRect, so an east edge of exactly 0.0 leaves out
        // the tile starting at longitude 0.
        for (double lat = llStart.getLatitude();
             lat <= toLatitude;
             lat += 1.0) {
            for (double lon = llStart.getLongitude();
                 lon < toLongitude;
                 lon += 1.0) {
                VRLatLonCoordinate coord = new VRLatLonCoordinate(lat, lon);
                result.add(coord);
            }
        }
        return result;
    }

    /**
     * Floors each value to a whole degree, the south-west corner of its tile: -2.3 becomes -3.0
     * and 51.9 becomes 51.0.
     */
    public static VRLatLonCoordinate getStartCoordinates(double fromLatitude, double fromLongitude) {
        double lat = Math.floor(fromLatitude / 1.0) * 1.0;
        double lon = Math.floor(fromLongitude / 1.0) * 1.0;
        return new VRLatLonCoordinate(lat, lon);
    }

    /**
     * Builds the tile key from its start corner; for example, (51,-3) gives labelTile51.00x-3.00.
     */
    private static String getTileNameForLatLonStart(VRLatLonCoordinate coordinate) {
        StringBuilder sb = new StringBuilder(16);
        sb.append("labelTile");
        formatDouble(sb, coordinate.getLatitude(), 2);
        sb.append("x");
        formatDouble(sb, coordinate.getLongitude() , 2);
        return sb.toString();
    }

    /**
     * Appends value with exactly fraction decimal places, without String.format. The magnitude is
     * rounded at six decimal places, then digits are written from the highest down. Digits past
     * fraction are dropped, not rounded.
     */
    public static void formatDouble(StringBuilder sb, double value, int fraction)
    {
        if (value < 0) {
            sb.append('-');
            value = -value;
        }

        // Fixed point with six decimals: 51.0 becomes 51000000 and 0.5 becomes 500000.
        long lng = (long)(value * 1000000 + 0.5);

        // start at the units digit and move up to the highest digit of the value
        long pow10 = 1000000L;
        // ndigitsZone counts digits still to write, starting with the units digit plus the
        // fraction digits; each larger power of ten adds one leading digit. For 51000000 the loop
        // stops at pow10 10000000 with ndigitsZone 4.
        int ndigitsZone = fraction + 1;
        while (pow10 * 10 <= lng) {
            pow10 *= 10;
            ndigitsZone++;
        }

        // Trace for 51.0 with fraction 2: digits 5 and 1, then the dot, then 0 and 0, giving
        // 51.00. Zero gives 0.00 because the units digit is always written.
        while (ndigitsZone > 0) {
            if (ndigitsZone == fraction)
                sb.append('.');

            long tmp = lng / pow10 % 10;
            pow10 /= 10;
            sb.append((char)((int)tmp + '0'));
            ndigitsZone--;
        }
    }

    /**
     * Stores each named tile in the protected container, at most two at a time. Null or empty
     * input completes with no items, and a tile reached after cancellation emits true without
     * loading.
     */
    public Observable<Boolean> loadTilesProtected(Collection<String> tiles, final boolean forceReload, final CancelIndicator cancel) {

        if ((tiles == null) || (tiles.isEmpty())) return Observable.empty();

        return Observable.from(tiles).flatMap(new Func1<String, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(String tileName) {
                if ((cancel != null) && cancel.isCancelled()) return Observable.just(true);
                return mLabelTilesProtectedContainer.loadAndStore(tileName, forceReload, cancel);
            }
        }, 2);

    }

    /**
     * Forces a fresh network load of each named tile, two at a time; cancelled tiles emit true and
     * nothing is fetched.
     */
    public Observable<Boolean> reloadTilesInCache(Collection<String> tiles, final CancelIndicator cancel) {

        if ((tiles == null) || (tiles.isEmpty())) return Observable.empty();

        return Observable.from(tiles).flatMap(new Func1<String, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(String tileName) {
                if ((cancel != null) && cancel.isCancelled()) return Observable.just(true);
                return mLabelTilesNetworkContainer.reloadTile(tileName, cancel);
            }
        }, 2);

    }

    public Observable<Pair<DataTileStatus, Double>> ensureTilesAreStored(VRCoordinateRect bounds, final CancelIndicator cancel) {
        Collection<VRLatLonCoordinate> tileCoordinates = getTileStartCoordinatesForRectangle(bounds);
        return ensureTilesAreStored(tileCoordinates, cancel);
    }

    /**
     * Fetches tiles through the request cache three at a time and pairs each status with overall
     * progress. The shared counter rises once per finished tile, so four tiles give 0.25, 0.5,
     * 0.75 and 1.0 in completion order. An empty collection completes without items, so the
     * division never runs.
     */
    public Observable<Pair<DataTileStatus, Double>> ensureTilesAreStored(final Collection<VRLatLonCoordinate> startCoodinates, final CancelIndicator cancel) {
        final AtomicInteger count = new AtomicInteger();
        return Observable.from(startCoodinates)
                .flatMap(new Func1<VRLatLonCoordinate, Observable<Pair<DataTileStatus, Double>>>() {
                    @Override
                    public Observable<Pair<DataTileStatus, Double>> call(VRLatLonCoordinate latLonCoordinate) {
                        // A cancelled tile is still counted so progress reaches 1.0, but it is
                        // reported as error.
                        if ((cancel != null) && cancel.isCancelled())
                            return Observable.just(new Pair<DataTileStatus, Double>(DataTileStatus.error, count.incrementAndGet() / (double) startCoodinates.size()));
                        String tileName = getTileNameForLatLonStart(latLonCoordinate);
                        return getTile(tileName, latLonCoordinate.getLatitude(), latLonCoordinate.getLongitude(), cancel)
                                .map(new Func1<LabelTile, Pair<DataTileStatus, Double>>() {
                                    @Override
                                    public Pair<DataTileStatus, Double> call(LabelTile dataTile) {
                                        // A null tile from the cache counts as error; anything
                                        // else counts as stored.
                                        return new Pair<DataTileStatus, Double>((dataTile == null) ? DataTileStatus.error : DataTileStatus.stored, count.incrementAndGet() / (double) startCoodinates.size());
                                    }
                                });
                    }
                }, 3)
                ;
    }

    public Observable<List<String>> getListOfProtectedTiles() {
        return mLabelTilesProtectedContainer.getStoredTiles();
    }
    public Observable<List<String>> getListOfCachedTiles() {
        return mLabelTilesNetworkContainer.getStoredTiles();
    }
}
