/*
 * Serves map tiles for an online layer whose URL template, tile size, step range, projection grid
 * and download concurrency come from OnlineMaps, looked up once, blocking, in the constructor.
 * Requests arrive as a column/row window or as an explicit tile list. Tiles already in
 * mMapDrawer's cache are handed over at once, and the rest go through the shared protected
 * loadTiles. That method tries each tile's own cache on the network scheduler, downloads the rest
 * on the IO scheduler with at most mParallelRequests running, and passes each result to addTile.
 * The other methods convert between steps and zoom values, and between lat/lon and tile
 * coordinates, using spherical Web Mercator with tile rows counted up from the south.
 */
package com.normetia.viewranger.map_new.providers;

import android.text.Html;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map_new.OnlineMapTile;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OnlineTileProvider extends ITileProvider
{
    /**
     * Template with {z}, {x} and {y} placeholders; it is replaced by the map info URL whenever the
     * constructor finds map info for the layer.
     */
    public String baseUrl = "http://bulk.tile.thunderforest.com/cycle/{z}/{x}/{y}.png";
    public int layerId = -1;

    /**
     * Step at which getZoomForStep returns 1; getStepForZoom and getZoomForStep both count down
     * from it.
     */
    private int max_zoom = 20;

    /**
     * Upper and lower step limits, taken from the map info's max and min layer; both stay 0 when
     * no map info is found.
     */
    private int mInnerStep;
    private int mOuterStep;

    /**
     * Passed as the concurrency limit of the download flatMap, so at most this many network loads
     * run at once; stays 1 without map info.
     */
    private int mParallelRequests = 1;

    public OnlineTileProvider(int layerId)
    {
        super();
        this.layerId = layerId;
        mCountry = 17;

        Observable<?> maps = OnlineMaps.getOnlineMap(layerId);

        // Blocks the constructing thread until OnlineMaps emits; firstOrDefault(null) yields null
        // if the observable completes empty, and the field defaults above are then kept.
        OnlineMapInfo mapInfo = (OnlineMapInfo) maps.toBlocking().firstOrDefault(null);

        if (mapInfo != null)
        {
            mCountry = mapInfo.getCountry();
            baseUrl = mapInfo.getURL();
            mTileSize = mapInfo.getTileSize();

            mInnerStep = mapInfo.getMaxLayer();
            mOuterStep = mapInfo.getMinLayer();
            mParallelRequests = mapInfo.getMaximumThreads();
            if (mapInfo.getCopyright() == null)
                mLicense = null;
            else
                mLicense = Html.fromHtml(mapInfo.getCopyright()).toString();
        }

        // Set after the branch, so it applies whether or not map info was found.
        mBaseZoom = 500000;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public Observable<Boolean> loadTiles(int column, int row, int byX, int byY, int step, CancelIndicator indicator)
    {
        List<OnlineMapTile> tilesToLoad = new LinkedList<>();
        // Both bounds are inclusive, so column 5 with byX 2 visits x = 5, 6 and 7, giving (byX +
        // 1) by (byY + 1) tiles.
        for (int y = row; y <= row + byY; y++)
        {
            for (int x = column; x <= column + byX; x++)
            {
                // Tiles already held by the drawer's cache are added straight away and never reach
                // the loading pipeline.
                MapTile cachedTile = mMapDrawer.getCachedTile(x, y, step);
                if (cachedTile != null)
                {
                    mMapDrawer.addTile(cachedTile);
                }
                else
                {
                    tilesToLoad.add(new OnlineMapTile(x, y, step, 1, indicator));
                }
            }
        }

        // Put the tiles into loading order.
        sortTilesForLoading(tilesToLoad, column, row, byX, byY);

        return loadTiles(tilesToLoad, indicator);
    }

    @Override
    public Observable<Boolean> loadTiles(ArrayList<MapTile> tilesToLoad, int step, CancelIndicator indicator)
    {
        List<OnlineMapTile> finalTilesToLoad = new LinkedList<>();
        for (MapTile tile : tilesToLoad)
        {
            // Only x and y are taken from each incoming tile; the step argument overrides the
            // tile's own step.
            MapTile cachedTile = mMapDrawer.getCachedTile(tile.getX(), tile.getY(), step);
            if (cachedTile != null)
                mMapDrawer.addTile(cachedTile);
            else
                finalTilesToLoad.add(new OnlineMapTile(tile.getX(), tile.getY(), step, 1, indicator));
        }
        return loadTiles(finalTilesToLoad, indicator);
    }

    protected Observable<Boolean> loadTiles(final List<OnlineMapTile> tilesToLoad, final CancelIndicator cancelIndicator)
    {
        // Cancelled before any work starts: emits a single FALSE without touching the scheduler.
        if (cancelIndicator.isCancelled())
        {
            return Observable.just(Boolean.FALSE);
        }

        Observable<Boolean> loadTilesObservable = Observable.just(tilesToLoad)
            .flatMap(new Func1<List<OnlineMapTile>, Observable<OnlineMapTile>>()
            {
                @Override
                public Observable<OnlineMapTile> call(List<OnlineMapTile> onlineMapTiles)
                {
                    // Removes tiles served by their own cache from this same list, so the size
                    // check at the end counts only tiles left for the network.
                    for (Iterator<OnlineMapTile> iterator = onlineMapTiles.iterator(); iterator.hasNext();)
                    {
                        if (cancelIndicator.isCancelled())
                        {
                            // Cancelled mid-scan: the count below becomes 0, so the result is
                            // FALSE unless the list is empty.
                            return Observable.empty();
                        }
                        OnlineMapTile tile = iterator.next();
                        //if the tile is loaded from cache, we don't need to load it from the network
                        if (tile.loadFromCache(OnlineTileProvider.this))
                        {
                            addTile(tile);
                            iterator.remove();
                        }
                    }

                    return Observable.from(onlineMapTiles);
                }
            })
            .subscribeOn(getScheduler())
            .flatMap(new Func1<OnlineMapTile, Observable<OnlineMapTile>>()
            {
                @Override
                public Observable<OnlineMapTile> call(OnlineMapTile mapTile)
                {
                    if (cancelIndicator.isCancelled())
                        return Observable.just(null);

                    return mapTile.loadFromNetwork(OnlineTileProvider.this, cancelIndicator)
                        .subscribeOn(Schedulers.io());
                }
            }, mParallelRequests)
            .map(new Func1<OnlineMapTile, Boolean>()
            {
                @Override
                public Boolean call(OnlineMapTile mapTile)
                {
                    // Every emission, tile or null, maps to TRUE so count() sees one item per tile
                    // that finished.
                    if (mapTile != null)
                        addTile(mapTile);
                    else
                        mMapDrawer.tileError(mapTile);

                    return Boolean.TRUE;
                }
            })
            .count()
            .map(new Func1<Integer, Boolean>()
            {
                @Override
                public Boolean call(Integer integer)
                {
                    // TRUE only when every tile left after the cache pass emitted; with 4 tiles
                    // left and 3 emissions the result is FALSE.
                    return integer >= tilesToLoad.size() ? Boolean.TRUE : Boolean.FALSE;
                }
            });



        return loadTilesObservable;
    }

    protected void addTile(OnlineMapTile mapTile)
    {
        mMapDrawer.addTile(mapTile);
    }

    @Override
    public int getTileSizePx(int step)
    {
        return mTileSize;
    }

    @Override
    public double getTileSizeMeters(double latitude, int step)
    {
        // 156543.03 is the Web Mercator metres per pixel at step 0 on the equator; it halves per
        // step and shrinks by cos(latitude). At latitude 0 and step 1 with 256 px tiles this gives
        // about 78271.5 × 256 ≈ 20.04 million metres.
        double mpp = (156543.03 * Math.cos(latitude * (Math.PI / 180))) / (Math.pow(2, step));
        return mpp * getTileSizePx(step);
    }

    @Override
    public VRDoubleRectangle getTileBounds(int step)
    {
        // The float tile counts are truncated, so a fractional count such as 0.5 becomes 0.
        return new VRDoubleRectangle(0, 0, (int) getXTiles(step), (int) getYTiles(step));
    }

    @Override
    public float getYTiles(int step)
    {
        // The world is 256 × 2^step pixels wide; dividing by the tile size gives tiles per side,
        // e.g. step 3 with 512 px tiles gives 2048 / 512 = 4.
        double result = 256 * (Math.pow(2, step));
        result /= (double) mTileSize;
        return (float) result;
    }

    @Override
    public float getXTiles(int step)
    {
        double result = 256 * (Math.pow(2, step));
        result /= (double) mTileSize;
        return (float) result;
    }

    @Override
    public VRLatLonCoordinate coordinateFromTileCoordinate(double x, double y, int currentStep)
    {
        double xtiles = getXTiles(currentStep);
        double ytiles = getYTiles(currentStep);
        // Inverse Mercator with y counted from the south; y = ytiles/2 gives n = 0 and latitude 0,
        // and y = 0 gives about −85.05°.
        double n = (1.0 - y * 2.0 / ytiles) * Math.PI;
        double lon = (x / xtiles * 360.0 - 180.0);
        double lat = -Math.toDegrees(Math.atan(Math.sinh(n)));
        return new VRLatLonCoordinate(lat, lon);
    }

    @Override
    public VRDoublePoint mapCoordinateFromTileCoordinate(double x, double y, int step)
    {
        // Converts through lat/lon into easting/northing in the grid selected by mCountry.
        return coordinateFromTileCoordinate(x, y, step).getEN(mCountry);
    }

    @Override
    public VRDoublePoint toTileCoordinates(VRCoordinate coordinate, int step)
    {
        double latAtRad = Math.toRadians(coordinate.getLatitude());
        double xTiles = getXTiles(step);
        double yTiles = getYTiles(step);
        double px = ((coordinate.getLongitude() + 180.0) / 360.0) * xTiles;
        // Standard Mercator row measured from the north edge; the next line flips it so rows count
        // up from the south, matching coordinateFromTileCoordinate.
        double py = (1.0 - (Math.log(Math.tan(latAtRad) + 1.0 / Math.cos(latAtRad))) / Math.PI) / 2.0 * yTiles;
        py = yTiles - py;
        return new VRDoublePoint(px, py);
    }

    @Override
    public int getStepForZoom(int zoom)
    {
        // Clamped with min to mInnerStep, then max to mOuterStep, so the outer limit wins if the
        // two cross; an integer log of 10 gives step 10 before clamping.
        int step = Math.max(Math.min(max_zoom - VRMath.intLogBase2(zoom), mInnerStep), mOuterStep);
        return step;
    }

    @Override
    public int getZoomForStep(int step)
    {
        // Inverse of getStepForZoom before clamping: step 10 gives pow2(10).
        return VRMath.pow2(max_zoom - step);
    }

    @Override
    public int getUpperStep(int step)
    {
        // One step outward, never below mOuterStep.
        return Math.max(mOuterStep, step - 1);
    }

    @Override
    public int getLowerStep(int step)
    {
        // One step inward, never above mInnerStep.
        return Math.min(mInnerStep, step + 1);
    }

    @Override
    public float getDipScale()
    {
        return ScreenUtils.getDensity();
    }

    @Override
    public int getOuterStep()
    {
        return mOuterStep;
    }

    public int getInnerStep()
    {
        return mInnerStep;
    }

    @Override
    public Scheduler getScheduler()
    {
        return VRSchedulers.network();
    }

    public MapDetails getMapDetails()
    {
        // Bundles the layer id, tile size and both step limits into a MapDetails value.
        return new MapDetails(layerId, mTileSize, mInnerStep, mOuterStep);
    }
}
