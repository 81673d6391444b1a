package com.normetia.viewranger.map;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Base for tile sources. Holds the country, coordinate conversion, drawer and loading scheduler
 * shared by subclasses.
 */
public abstract class ITileProvider {

    protected MapDrawer mMapDrawer;
    protected String mLicense;
    protected int mTileSize = 256;
    protected int mBaseZoom = 1;
    protected CoordSystem coordSystem;
    protected CoordConvertor coordConvertor;
    protected short mCountry;
    protected Scheduler mScheduler;


    /**
     * @param coordinate coordinate in WGS84
     * @return tile coordinates in double point (with decimal places)
     */
    public abstract VRDoublePoint toTileCoordinates(VRCoordinate coordinate, int step);

    public abstract double getTileSizeMeters(double latitude, int step);

    /**
     * Convert tile coordinate to WGS84 coordinate.
     *
     * @param step current zoom level as the inner step level
     */
    public abstract VRCoordinate coordinateFromTileCoordinate(double x, double y, int step);

    public abstract int getStepForZoom(int zoom);

    public abstract int getZoomForStep(int step);


    public abstract float getXTiles(int step);

    public abstract float getYTiles(int step);

    public abstract VRDoubleRectangle getTileBounds(int step);

    public abstract int getOuterStep();

    public abstract int getLowerStep(int step);

    public abstract int getUpperStep(int step);

    /**
     * Is map ready to draw sections?
     */
    public abstract boolean isReady();


    /**
     * @param tiles Use tile coordinates!!!
     * @param step full tiles step
     * @param cancelIndicator
     */
    public abstract Observable<Boolean> loadTiles (ArrayList<MapTile> tiles, int step, CancelIndicator cancelIndicator);

    /**
     * For load in area defined by start and end tile coordinates.
     *
     * @param cancelIndicator
     */
    public abstract Observable<Boolean> loadTiles (int startTileX, int startTileY, int endTileX, int endTileY, int step, CancelIndicator cancelIndicator);

    public abstract int getTileSizePx(int step);

    /**
     * Convert tile coordinate to easting/northing in the grid of the current country.
     */
    public VRDoublePoint mapCoordinateFromTileCoordinate(double x, double y, int step) {
        VRCoordinate coord = coordinateFromTileCoordinate(x, y, step);
        return coord.getEN(mCountry);
    }

    public float getDipScale() {
        return 1;
    }

    /**
     * The converter and coordinate system are rebuilt together, so they always match mCountry.
     */
    public void setCountry(short country) {
        mCountry = country;

        coordConvertor = new CoordConvertor(country);
        coordSystem = coordConvertor.getCoordSystem(country);
    }

    public short getCountry() {
        return mCountry;
    }

    /**
     * Only drops the reference; the next getScheduler call builds a fresh pool.
     */
    public void stop() {
        mScheduler = null;
    }

    public Scheduler getScheduler() {
        if (mScheduler == null) {
            // Five fixed threads with an unbounded queue, so extra load requests wait in the queue
            // instead of being rejected.
            // Idle threads end after the keep-alive, so a pool dropped by stop does not keep them.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5,
                    5, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            mScheduler = Schedulers.from(executor);
        }
        return mScheduler;
    }

    public void setMapDrawer (MapDrawer mapDrawer) {
        mMapDrawer = mapDrawer;
    }

    public void requestRedraw() {
        if (mMapDrawer != null) mMapDrawer.requestRedraw();
    }

    public String getLicense() {
        return mLicense;
    }

    /**
     * The distance is truncated to an int, so tiles at the same whole distance compare equal.
     * Example: a tile at (3,4) from centre (0,0) gives 5.
     */
    private Integer dist(MapTile tile, int centerX, int centerY){
        double a = centerX - tile.getX();
        a*=a;
        double b = centerY - tile.getY();
        b*=b;

        return (int)Math.sqrt(a+b);
    }

    /**
     * Used to sort tile array to load more closest to center tiles first.
     * @param downloadTiles
     * @param tlX top left tile X
     * @param tlY top left tile Y
     * @param xTiles number of tiles on X axis
     * @param yTiles number of tiles on Y axis
     */
    protected void sortTilesForLoading(List<? extends MapTile> downloadTiles, int tlX, int tlY, int xTiles, int yTiles) {
        // Integer division: tlX 10 and xTiles 5 give centerX 12. Collections.sort is stable, so
        // equal distances keep their incoming order.
        final int centerX = tlX + xTiles / 2;
        final int centerY = tlY + yTiles / 2;

        Collections.sort(downloadTiles, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return dist((MapTile)lhs,centerX,centerY).compareTo(dist((MapTile)rhs, centerX, centerY));
            }
        });
    }
}
