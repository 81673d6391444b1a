/*
 * Answers height queries by mapping a point to the 0.2-degree tile whose south-west corner
 * contains it, with the tile named from that corner. Each query checks the in-memory tile cache
 * first by coordinates and then by name. Only after both miss does it ask the request cache,
 * passing the container list built in the constructor together with the tile cache. Asynchronous
 * variants return Observables that turn a fetched tile into a height on the disk scheduler.
 * Blocking variants either give NaN on a miss or wait on the asynchronous path, while bulk methods
 * walk a rectangle's tiles to store them ahead of use.
 */
package com.normetia.viewranger.heightmap;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.heightmap.oldheightmap.OldHeighTilesContainer;
import com.normetia.viewranger.mapobjects.route_stats.IHeightProvider;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.tiles.DataTileStatus;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.tiles.TileRequestCache;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.functions.Func1;

/**
 * Facade for height lookups: height tiles are taken from an in-memory tile cache, missing
 * tiles are requested from a list of tile containers (large vrzh, protected, old and network).
 */
public class HeightProvider implements IHeightProvider {

    /**
     * All three are also in mContainers; the protected one is kept in its own field so
     * loadTilesProtected can store into it directly.
     */
    ProtectedHeightTilesContainer mProtectedHeightTilesContainer;
    LargeVrzhTilesContainer mLargeVrzhTilesContainer;
    HeightTilesNetworkContainer mNetworkHeightTilesContainer;

    /**
     * The list and its order are fixed in the constructor and handed to the request cache on every
     * fetch.
     */
    private List<ITilesContainer<HeightTile>> mContainers = null;
    private HeightTileCache mTileCache = new HeightTileCache();
    /**
     * Receives every fetch that misses mTileCache, together with the tile name, start corner,
     * containers and tile cache.
     */
    private TileRequestCache<HeightTile> mRequestCache = new TileRequestCache<HeightTile>();

    private static HeightProvider sInstance;

    // singleton
    private HeightProvider() {
        mContainers = new ArrayList<ITilesContainer<HeightTile>>();
        mProtectedHeightTilesContainer = new ProtectedHeightTilesContainer();
        mLargeVrzhTilesContainer = new LargeVrzhTilesContainer();
        mContainers.add(mLargeVrzhTilesContainer);
        mContainers.add(mProtectedHeightTilesContainer);
        mContainers.add(new OldHeighTilesContainer());
        mContainers.add(mNetworkHeightTilesContainer = new HeightTilesNetworkContainer());
    }

    /**
     * Created on first call, so the containers are only built when heights are first needed.
     */
    public static HeightProvider getInstance() {
        if (sInstance == null)
            sInstance = new HeightProvider();
        return sInstance;
    }


    ///////////////////////////////////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns the height for the given GPS coordinates, or NaN if no tile is available.
     * Tiles that are not cached are loaded on the disk scheduler.
     *
     * @param latitude WGS latitude
     * @param longitude WGS longitude
     */
    public Observable<Double> getHeightLatLon(final double latitude, final double longitude, final boolean interpolate, CancelIndicator cancel) {
        // Fast path: a cached tile that covers the point answers at once, with no scheduling.
        final HeightTile tile = mTileCache.getByGpsCoordinates(latitude, longitude);
        if (tile != null) {
            return Observable.just(tile.getHeightLatLon(latitude, longitude, interpolate));
        }
        // The second lookup uses the name from the snapped corner; for example, (54.27, -1.33)
        // snaps to corner (54.2, -1.4), which gives heighttile[54.20]x[-1.40].
        VRDoublePoint tileCoordinates = getStartCoordinates(latitude, longitude);
        final String tileName = getTileNameForLatLonStart(tileCoordinates);
        final HeightTile tile2 = mTileCache.getByName(tileName);
        if (tile2 != null) {
            return Observable.just(tile2.getHeightLatLon(latitude, longitude, interpolate));
        }
        Observable<HeightTile> o = getTile(tileName, tileCoordinates.x, tileCoordinates.y, cancel);
        // A null Observable means no fetch could be started; this is reported as NaN rather than
        // as an error.
        if (o == null)
            return Observable.just(Double.NaN);
        else
            return o
                    .map(new Func1<HeightTile, Double>() {
                        @Override
                        public Double call(HeightTile heightTile) {
                            // A tile that could not be produced gives NaN instead of failing the
                            // stream.
                            if (heightTile == null)
                                return Double.NaN;
                            else
                                return heightTile.getHeightLatLon(latitude, longitude, interpolate);
                        }
                    })
                    .subscribeOn(VRSchedulers.disk());

    }

    public Observable<Double> getHeightLatLon(final double latitude, final double longitude, CancelIndicator cancel) {
        // Interpolation defaults to on.
        return getHeightLatLon(latitude, longitude, true, cancel);
    }

    public Observable<Double> getHeightEastingNorthing(final double easting, final double northing, final short country, final boolean interpolate, final CancelIndicator cancel) {
        // The cache can answer directly in easting/northing for the given country.
        final HeightTile tile = mTileCache.getByENCoordinates(easting, northing, country);
        if (tile != null) {
            return Observable.just(tile.getHeightEastingNorthing(easting, northing, country, interpolate));
        }

        // Easting and northing are truncated to int for the bounds test; points outside the
        // country return NaN before any conversion or fetch.
        boolean isPointInsideCountry = CoordConvertor.isPointInsideCountry(new VRIntegerPoint((int) easting, (int) northing), country);
        // if outside country we cannot retrieve height
        if (!isPointInsideCountry) {
            return Observable.just(Double.NaN);
        }
        final CoordSystem cs = VRCoordConvertor.getConvertor().getCoordSystem(country);
        // Tile names are always derived from latitude/longitude corners, so the point is converted
        // from the country's system first.
        final VRDoublePoint latLon = VRCoordConvertor.getConvertor().convertENtoLatLong(easting, northing, cs);
        VRDoublePoint tileCoordinates = getStartCoordinates(latLon.x, latLon.y);
        final String tileName = getTileNameForLatLonStart(tileCoordinates);
        final HeightTile tile2 = mTileCache.getByName(tileName);
        if (tile2 != null) {
            // Unlike the freshly loaded case below, a tile found by name is read by
            // latitude/longitude only.
            return Observable.just(tile2.getHeightLatLon(latLon.x, latLon.y, interpolate));
        }
        Observable<HeightTile> o = getTile(tileName, tileCoordinates.x, tileCoordinates.y, cancel);
        if (o == null)
            return Observable.just(Double.NaN);
        else
            return o
                    .map(new Func1<HeightTile, Double>() {
                        @Override
                        public Double call(HeightTile heightTile) {
                            if (heightTile == null)
                                return Double.NaN;
                            else
                                return heightTile.getHeightBestMatchingCoordinate(latLon.x, latLon.y, easting, northing, country, interpolate);
                        }
                    })
                    .subscribeOn(VRSchedulers.disk());
    }

    public Observable<Double> getHeightEastingNorthing(final double easting, final double northing, final short country, final CancelIndicator cancel) {
        return getHeightEastingNorthing(easting, northing, country, true, cancel);
    }

    public Observable<Double> getHeight(VRCoordinate crd, boolean interpolate, CancelIndicator cancel) {
        // An EN coordinate keeps its own country and takes the easting/northing path; any other
        // coordinate is looked up by latitude/longitude.
        if (crd instanceof VRENCoordinate) {
            short country = ((VRENCoordinate) crd).getCountry();
            VRDoublePoint en = crd.getEN(country);
            return getHeightEastingNorthing(en.x, en.y, country, interpolate, cancel);
        } else {
            VRDoublePoint latLon = crd.getLatLon();
            return getHeightLatLon(latLon.x, latLon.y, interpolate, cancel);
        }
    }

    /**
     * Returns the height for the given GPS coordinates, or NaN if no tile is available or an error occurs.
     * Missing tiles are only loaded (blocking) if loadAsIsMissing is set.
     *
     * @param latitude WGS latitude
     * @param longitude WGS longitude
     */
    public double getHeightLatLonBlocking(double latitude, double longitude, boolean loadAsIsMissing, boolean interpolate) {
        final HeightTile tile = mTileCache.getByGpsCoordinates(latitude, longitude);
        if (tile != null) {
            return tile.getHeightLatLon(latitude, longitude, interpolate);
        }
        // Same name derivation as the asynchronous path, starting from the raw coordinates.
        String tileName = getTileNameForLatLon(latitude, longitude);
        final HeightTile tile2 = mTileCache.getByName(tileName);
        if (tile2 != null) {
            return tile2.getHeightLatLon(latitude, longitude, interpolate);
        }
        // Without loading, a point whose tile is not in memory gives NaN at once.
        if (loadAsIsMissing == false) {
            return Double.NaN;
        }
        // Falls back to the asynchronous lookup with no cancel indicator and waits for its first
        // value, blocking the calling thread while the tile is fetched.
        Observable<Double> o = getHeightLatLon(latitude, longitude, null);
        try {
            // Errors are mapped to null, and an empty stream makes first() throw, which is caught
            // below; both cases end in NaN.
            Double res = o.onErrorReturn(new Func1<Throwable, Double>() {

                @Override
                public Double call(Throwable throwable) {
                    return null;
                }
            }).toBlocking().first();
            if (res != null) {
                return res.doubleValue();
            }
        } catch (Exception e) {
        }
        return Double.NaN;
    }

    /**
     * Same as {@link #getHeightLatLonBlocking(double, double, boolean, boolean)} with interpolation.
     *
     * @param latitude WGS latitude
     * @param longitude WGS longitude
     */
    public double getHeightLatLonBlocking(double latitude, double longitude, boolean loadAsIsMissing) {
        return getHeightLatLonBlocking(latitude, longitude, loadAsIsMissing, true);
    }

    public double getHeightEastingNorthingBlocking(double easting, double northing, short country, boolean loadAsIsMissing, boolean interpolate) {
        final HeightTile heightTile = mTileCache.getByENCoordinates(easting, northing, country);
        if (heightTile != null) {
            return heightTile.getHeightEastingNorthing(easting, northing, country, interpolate);
        }
        // Uses the same country bounds check as the asynchronous variant, returning before any
        // conversion.
        boolean isPointInsideCountry = CoordConvertor.isPointInsideCountry(new VRIntegerPoint((int) easting, (int) northing), country);
        // if outside country we cannot retrieve height
        if (!isPointInsideCountry) {
            return Double.NaN;
        }
        final CoordSystem cs = VRCoordConvertor.getConvertor().getCoordSystem(country);
        final VRDoublePoint latLon = VRCoordConvertor.getConvertor().convertENtoLatLong(easting, northing, cs);
        // A failed conversion also gives NaN; otherwise the work continues on the
        // latitude/longitude blocking path, where loadAsIsMissing still decides whether to fetch.
        if (latLon == null) {
            return Double.NaN;
        }
        return getHeightLatLonBlocking(latLon.x, latLon.y, loadAsIsMissing, interpolate);
    }

    public double getHeightEastingNorthingBlocking(double easting, double northing, boolean loadAsIsMissing) {
        // Uses the country currently set in MapSettings, with interpolation on.
        return getHeightEastingNorthingBlocking(easting, northing, MapSettings.getInstance().getCountry(), loadAsIsMissing, true);
    }

    @Override
    public double getHeightBlocking(VRCoordinate coordinate, boolean loadAsIsMissing, boolean interpolate) {
        // Dispatches on coordinate type in the same way as getHeight.
        if (coordinate instanceof VRENCoordinate) {
            short country = ((VRENCoordinate) coordinate).getCountry();
            VRDoublePoint en = coordinate.getEN(country);
            return getHeightEastingNorthingBlocking(en.x, en.y, country, loadAsIsMissing, interpolate);
        } else {
            VRDoublePoint latLon = coordinate.getLatLon();
            return getHeightLatLonBlocking(latLon.x, latLon.y, loadAsIsMissing, interpolate);
        }
    }

    @Override
    public double getHeightBlocking(VRCoordinate coordinate, boolean loadAsIsMissing) {
        return getHeightBlocking(coordinate, loadAsIsMissing, true);
    }

    /**
     * Loads tiles and saves them in the protected storage.
     *
     * @param tileNames
     *    tiles to process
     * @param overwriteIfExists
     *    if a tile already exists then replace it
     */
    public Observable<Boolean> loadTilesProtected(final Collection<String> tileNames, final boolean overwriteIfExists, final CancelIndicator cancel) {
        // Null or empty input completes without emitting anything.
        if (tileNames == null || tileNames.isEmpty()) {
            return Observable.empty();
        }
        return Observable.from(tileNames).flatMap(
                new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String tileName) {
                        // Once cancelled, each remaining name emits true without touching storage.
                        if (cancel != null && cancel.isCancelled()) {
                            return Observable.just(true);
                        } else {
                            return mProtectedHeightTilesContainer.loadAndStore(tileName, overwriteIfExists, cancel);
                        }
                    }
                },
                // at most 2 tiles are processed concurrently
                2
        );
    }

    /**
     * Go through all tiles and make sure they are loaded.
     */
    public Observable<Pair<DataTileStatus, Double>> ensureTilesAreStored(VRCoordinateRect rect, final CancelIndicator cancel) {
        // Works on start corners rather than names, so each tile is fetched through getTile(lat,
        // lon).
        Collection<VRDoublePoint> tiles = getStartCoordinatesForRectangle(rect);
        return ensureTilesAreStored(tiles, cancel);
    }

    public Observable<Pair<DataTileStatus, Double>> ensureTilesAreStored(final Collection<VRDoublePoint> startCoodinates, final CancelIndicator cancel) {
        // The counter is shared across concurrent inner streams, and AtomicInteger keeps
        // increments consistent when results arrive on different threads.
        final AtomicInteger count = new AtomicInteger();

        return Observable.from(startCoodinates)
                .flatMap(new Func1<VRDoublePoint, Observable<Pair<DataTileStatus, Double>>>() {
                    @Override
                    public Observable<Pair<DataTileStatus, Double>> call(final VRDoublePoint tile) {
                        // Cancellation is handled like a tile that cannot be requested: it reports
                        // an error and still advances progress.
                        Observable<HeightTile> o = cancel != null && cancel.isCancelled() ? null : getTile(tile.x, tile.y, cancel);
                        if (o == null) {
                            // Progress is completed tiles over total, counted in completion order;
                            // for example, the 3rd finished of 12 gives 0.25.
                            double progress = ((double) count.incrementAndGet()) / (double) startCoodinates.size();
                            return Observable.just(new Pair<DataTileStatus, Double>(DataTileStatus.error, progress));
                        }
                        return o.map(new Func1<HeightTile, Pair<DataTileStatus, Double>>() {
                            @Override
                            public Pair<DataTileStatus, Double> call(HeightTile t) {
                                // Counts only when the tile Observable emits, and a null tile is
                                // reported as an error.
                                double progress = ((double) count.incrementAndGet()) / (double) startCoodinates.size();
                                return new Pair<DataTileStatus, Double>(t == null ? DataTileStatus.error : DataTileStatus.stored, progress);
                            }
                        });
                    }
                },
                // at most 3 tiles are requested concurrently
                3
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns the cached tile or requests it from the tile containers.
     *
     * @param tileName tile name like heighttile[54.20]x[-1.40]
     */
    private Observable<HeightTile> getTile(final String tileName, final double startLat, final double startLong, final CancelIndicator cancel) {
        // Checks the cache again, so callers that skipped it, such as ensureTilesAreStored, get a
        // cached tile without a request.
        HeightTile tile = mTileCache.getByName(tileName);
        if (tile != null) {
            return Observable.just(tile);
        }
        // On a miss, delegates with the containers and the tile cache so the request cache can
        // fetch the tile.
        return mRequestCache.getTile(tileName, startLat, startLong, mContainers, mTileCache, cancel);
    }

    /**
     * @param latitude latitude in GPS coordinates
     * @param longitude longitude in GPS coordinates
     * @param cancel can be null
     */
    public Observable<HeightTile> getTile(double latitude, double longitude, CancelIndicator cancel) {
        VRDoublePoint coords = getStartCoordinates(latitude, longitude);
        // The name and the corner are derived from the same snapped point, so they always agree.
        return getTile(getTileNameForLatLonStart(coords), coords.x, coords.y, cancel);
    }

    /**
     * This method returns the south-west corner of the 0.2 degree tile that contains the given coordinates.
     *
     * @param latitude GPS latitude
     * @param longitude GPS longitude
     * @return south-west corner in GPS coordinates (x = latitude, y = longitude)
     */
    public static VRDoublePoint getStartCoordinates(double latitude, double longitude) {
        // Multiplying by 5 and flooring snaps down to the 0.2 grid, including for negatives; for
        // example, 54.39 gives 271.95, then 271, then 54.2, and -0.1 gives -0.5, then -1, then
        // -0.2.
        final double y = Math.floor(latitude * 5.0) / 5.0;
        final double x = Math.floor(longitude * 5.0) / 5.0;
        return new VRDoublePoint(y, x);
    }

    /**
     * AUXILIARY
     */
    private static String getTileNameForLatLonStart(final VRDoublePoint coords) {
        StringBuilder sb = new StringBuilder();
        // Names carry two decimals, enough for a 0.2 grid.
        int dec = 2;
        sb.append("heighttile[");
        formatDouble(sb, coords.x, dec);
        sb.append("]x[");
        formatDouble(sb, coords.y, dec);
        sb.append("]");
        return sb.toString();
    }

    /**
     * AUXILIARY
     */
    public static void formatDouble(StringBuilder association, double d, int dec) {
        // The sign is written separately, and the digits are built from the absolute value.
        if (d < 0.0) {
            association.append('-');
            d = -d;
        }

        long factor = 1000000; // six decimals
        // The value is rounded to six decimals as an integer; 54.2 gives 54200000.
        long frac = (long) (d * factor + 0.5);
        // Starts with one integer digit plus dec decimals.
        int places = dec + 1;
        long ten = 10;
        // Adds a place for each extra integer digit; for 54200000 the factor ends at 10^7 and
        // places at 4.
        while (((ten * factor) <= frac)) {
            ++places;
            factor = (ten * factor);
        }

        while (places > 0) {
            // The point is written before the first decimal digit; 54.2 emits 5, 4, '.', 2, 0,
            // giving 54.20. Digits past dec are cut, not rounded.
            if (places == dec) {
                association.append('.');
            }
            // Takes the digit under the current factor, from most to least significant.
            long dig = (frac / factor) % ten;
            factor /= ten;
            association.append((char) ('0' + dig));
            --places;
        }
    }

    /**
     * AUXILIARY
     *
     * @param latitude WGS latitude
     * @param longitude WGS longitude
     * @return a tile name like heighttile[54.20]x[-1.40]
     */
    private static String getTileNameForLatLon(final double latitude, final double longitude) {
        VRDoublePoint tileCoordinates = getStartCoordinates(latitude, longitude);
        return getTileNameForLatLonStart(tileCoordinates);
    }

    /**
     * AUXILIARY
     *
     * WGS CS.
     *
     * @param topY latitude south
     * @param leftX longitude west
     * @param bottomY latitude north
     * @param rightX longitude east
     * @return a list of tile names
     */
    protected static Collection<String> getTileNamesForLatLonRect(final double topY, final double leftX, final double bottomY, final double rightX) {
        // Snaps the south-west corner to the grid and steps by 0.2. Latitude uses <=, so a north
        // edge on a grid line adds one more row, while longitude uses <, so an east edge on a grid
        // line adds none.
        VRDoublePoint cs = getStartCoordinates(topY, leftX);
        Set<String> names = new HashSet<String>();
        for (double y = cs.x; y <= bottomY; y += 0.2) {
            for (double x = cs.y; x < rightX; x += 0.2) {
                VRDoublePoint tileStart = new VRDoublePoint(y, x);
                String tileName = getTileNameForLatLonStart(tileStart);
                // The set keeps each name only once.
                names.add(tileName);
            }
        }
        return names;
    }


    /**
     * AUXILIARY
     *
     * WGS CS.
     *
     * @param rect GPS rectangle
     * @return a list of tile names
     */
    protected static Collection<String> getTileNamesForRectangle(final VRCoordinateRect rect) {

        // Passes the south latitude as topY and the north latitude as bottomY, matching the
        // parameter docs above.
        return getTileNamesForLatLonRect(rect.getSouthLatitude(), rect.getWestLongitude(), rect.getNorthLatitude(), rect.getEastLongitude());
    }

    /**
     * AUXILIARY
     *
     * WGS CS.
     *
     * @param rect rectangle to cover with data
     * @return a list of start coordinates
     */
    protected static Collection<VRDoublePoint> getStartCoordinatesForRectangle(final VRCoordinateRect rect) {
        // nw holds the south-west corner and se the north-east corner; the loops run north and
        // east from the snapped south-west corner.
        VRCoordinate nw = rect.getSouthWest();
        VRCoordinate se = rect.getNorthEast();

        VRDoublePoint cs = getStartCoordinates(nw.getLatitude(), nw.getLongitude());
        Set<VRDoublePoint> coords = new HashSet<VRDoublePoint>();
        for (double y = cs.x; y <= se.getLatitude(); y += 0.2) {
            for (double x = cs.y; x < se.getLongitude(); x += 0.2) {
                // Rounding times 5 snaps each summed value back to the 0.2 grid, so repeated
                // additions give exact corners, for example 54.400000000000006 becomes 54.4.
                coords.add(new VRDoublePoint(Math.round(y * 5.0) / 5.0, Math.round(x * 5.0) / 5.0));
            }
        }
        return coords;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Memory management
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Resets all tile containers.
     *
     * @param clearCompeletelly
     *   also clears the tile cache in case of true
     */
    public void reset(boolean clearCompeletelly) {
        // Dropping cached tiles is optional; the containers are reset in every case.
        if (clearCompeletelly) {
            mTileCache.clear();
        }
        //reset all height tile containers
        for (ITilesContainer<HeightTile> c : mContainers) {
            c.reset();
        }
    }

    public void clear() {
        // Clears both the tile cache and every container.
        reset(true);
    }

    /**
     * Asks the tile cache to free memory.
     */
    public void saveMemory() {
        // Passes true to the cache's saveMemory; the containers are left untouched.
        mTileCache.saveMemory(true);
    }

}
