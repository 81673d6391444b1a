/*
 * Supplies tiles for the map described by MapDetails and hands them to mMapDrawer. A load first
 * reuses tiles the drawer still holds. It then tries the inherited disk cache and untethered route
 * files, and only sends TileRequests through the application's request handler for what is left.
 * Downloaded bytes are written back to the disk cache under the key the cache lookup reads. The
 * remaining methods convert between latitude/longitude, Web Mercator tile coordinates, zooms and
 * steps.
 */
package com.normetia.viewranger.android.fragments.map;

import android.graphics.Bitmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.android.utils.TilesDiskLruCache;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.payloads.BitmapPayload;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AsyncOnlineTileProvider extends AsyncTileProvider {

    private int max_zoom = 20;
    private final int layerId;
    private MapDetails mapDetails;

    public AsyncOnlineTileProvider(MapDetails mapDetails) {
        // Tile size, layer and step limits all come from mapDetails, and every instance uses a
        // disk cache named "map-tiles".
        super(mapDetails.id, mapDetails.version, new TilesDiskLruCache("map-tiles", 20), mapDetails.innerStep, mapDetails.outerStep);
        mCountry = 17;
        this.mapDetails = mapDetails;
        mTileSize = mapDetails.tileSize;
        layerId = mapDetails.layerId;
    }

    public void loadTile(final MapTile tile) {
        int x = tile.getX();
        int y = tile.getY();
        int step = tile.getStep();
        VRLogger.logw("AOP", "load tile " + tile);

        final TileRequest request = new TileRequest(new TileDetails(mapDetails, x, y, step));
        request.setTimeout(60);
        VRApplication.getApp().getRequestHandler().sendRequest(request);
        // The tile goes to the drawer right after sending, before it has a bitmap; on success
        // addTile passes the same object again and requests a redraw.
        mMapDrawer.addTile(tile, true);

        // Replies arrive on the Android main thread, so getImageBlocking, the cache write and the
        // drawer calls all run there.
        request.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BitmapPayload>() {
            @Override
            public void call(BitmapPayload payload) {
                Bitmap imageBlocking = payload.getImageBlocking();
                // With no bitmap the tile is neither cached nor redrawn, and tileError is not
                // called.
                if( imageBlocking == null ){
                    VRLogger.logw("ALP", "got not bitmap for tile " + tile);
                    return;
                }
                tile.setBitmap(imageBlocking);
                VRLogger.logw("AOP", "load tile " + tile);

                // The raw payload bytes are cached rather than the bitmap, so loadFromCache
                // decodes them later under the same filename.
                saveToCache(tile, payload.getImageData() );
                addTile(tile);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Any error, not only a timeout, ends here. The tile is dropped, so the next load
                // asks for it again.
                VRLogger.logw("AOP", "timeout load tile " + tile);
                mMapDrawer.tileError(tile);
            }
        });
    }

    public void addTile(MapTile tile) {
        mMapDrawer.addTile(tile);
        mMapDrawer.requestRedraw();
    }

    @Override
    public Observable<Boolean> loadTiles(int initialXTile, int initialYTile, int totalXTiles, int totalYTiles, int step, CancelIndicator cancelled) {
        if (totalXTiles <= 0 || totalYTiles <= 0) {
            return Observable.just(true);
        }
        // Negative starts are clamped to 0 without shrinking the counts, so the area shifts rather
        // than being cut.
        initialXTile = Math.max(0, initialXTile);
        initialYTile = Math.max(0, initialYTile);
        VRLogger.logw("AOP", "loadTiles " + initialXTile + " " + initialYTile + " " + totalXTiles + " " + totalYTiles + " " + step);

        final List<MapTile> tilesToLoad = new LinkedList<>();
        // Both bounds are inclusive: a start of 3 with a total of 2 visits columns 3, 4 and 5.
        for (int j = initialYTile; j <= initialYTile + totalYTiles; j++) {
            for (int i = initialXTile; i <= initialXTile + totalXTiles; i++) {
                // Tiles the drawer still holds are re-added directly; only the rest are created
                // empty and queued.
                MapTile tile = mMapDrawer.getCachedTile(i, j, step);
                if (tile != null) {
                    mMapDrawer.addTile(tile);
                } else {
                    tile = new MapTile(null, i, j, step, 1);
                    VRLogger.logw("AOP", "tile to load " + tile);
                    tilesToLoad.add(tile);
                }
            }
        }
        return loadTiles(tilesToLoad, cancelled);
    }

    /**
     * The map engine's form: the tiles are loaded as the list form does (the step is already
     * applied in the list).
     */
    @Override
    public Observable<Boolean> loadTiles(java.util.ArrayList<MapTile> tiles, int step, CancelIndicator cancelIndicator) {
        // The cast keeps the same ArrayList, so the cache pass below shortens the caller's list.
        return loadTiles((List<MapTile>) tiles, cancelIndicator);
    }

    /**
     * Nothing runs until subscription. Then, on getScheduler(), tiles found in the disk cache, or
     * else in the route files, are shown and removed from the list in place, and each remaining
     * tile goes to loadTile. One true is emitted per tile sent, so if every tile was local or the
     * scan was cancelled, the result completes with no value.
     */
    protected Observable<Boolean> loadTiles(final List<MapTile> tilesToLoad, final CancelIndicator cancelIndicator) {
        // A cancellation before starting yields a single false.
        if (cancelIndicator.isCancelled()) {
            return Observable.just(false);
        }
        Observable<MapTile> prepared = Observable.just(tilesToLoad).flatMap(new Func1<List<MapTile>, Observable<MapTile>>() {
            @Override
            public Observable<MapTile> call(List<MapTile> tiles) {
                Iterator<MapTile> iterator = tiles.iterator();
                while (iterator.hasNext()) {
                    // Cancelling mid-scan drops every tile not yet sent to the network.
                    if (cancelIndicator.isCancelled()) {
                        return Observable.empty();
                    }
                    MapTile tile = iterator.next();
                    if (loadFromCache(tile) || loadUntethered(tile)) {
                        VRLogger.logw("ALP", "tile loaded from cache or untether " + tile);
                        addTile(tile);
                        iterator.remove();
                    }
                }
                return Observable.from(tiles);
            }
        });

        Observable<Boolean> loading = prepared.subscribeOn(getScheduler()).flatMap(new Func1<MapTile, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(MapTile mapTile) {
                loadTile( mapTile);
                return Observable.just(true);
            }
        });
        return loading;
    }

    @Override
    public int getTileSizePx(int step) {
        return mTileSize;
    }

    @Override
    public double getTileSizeMeters(double latitude, int step) {
        // 156543.03 is the Web Mercator ground resolution in metres per pixel at step 0 on the
        // equator; it scales by cos(latitude) and halves with each step. Step 0, latitude 0 and
        // 256-pixel tiles give about 40,075,016 m, the equator's length.
        return 156543.03 * Math.cos(latitude * (Math.PI / 180)) / Math.pow(2, step) * getTileSizePx(step);
    }

    @Override
    public VRDoubleRectangle getTileBounds(int step) {
        // Fractional tile counts are truncated here.
        return new VRDoubleRectangle(0, 0, (int) getXTiles(step), (int) getYTiles(step));
    }


    @Override
    public float getYTiles(int step) {
        // The world is 2^step * 256 pixels on each side. Step 3 with 512-pixel tiles gives 8 * 256
        // / 512 = 4 tiles, and the count can be fractional.
        return (float) ((Math.pow(2, step) * 256) / mTileSize);
    }

    @Override
    public float getXTiles(int step) {
        return (float) ((Math.pow(2, step) * 256) / mTileSize);
    }

    @Override
    public VRLatLonCoordinate coordinateFromTileCoordinate(double x, double y, int step) {
        // Inverts toTileCoordinates: the Mercator formula assumes y grows southward, so its
        // latitude is negated. At y = 0, atan(sinh(pi)) is about 85.05, giving -85.05, the
        // southern edge; an x of half of getXTiles gives longitude 0.
        double n = Math.PI * (1.0 - 2.0 * y / getYTiles(step));
        double lon = (x / getXTiles(step) * 360.0 - 180.0);
        double lat = Math.atan(Math.sinh(n));
        return new VRLatLonCoordinate(-Math.toDegrees(lat), lon);
    }

    @Override
    public VRDoublePoint toTileCoordinates(VRCoordinate p, int step) {
        double lat = Math.toRadians(p.getLatitude());
        double xTiles = getXTiles(step);
        double yTiles = getYTiles(step);
        // Longitude maps linearly, -180 to 0 and 180 to xTiles; latitude 0 lands at yTiles / 2.
        double x = (p.getLongitude() + 180.0) / 360.0 * xTiles;

        // y axis is reversed
        double y = yTiles - (
                (1.0 - Math.log(Math.tan(lat) + (1 / Math.cos(lat))) / Math.PI) / 2.0 * yTiles);
        return new VRDoublePoint(x, y);
    }

    @Override
    public int getStepForZoom(int zoom) {
        // The step is max_zoom minus VRMath's base-2 log of zoom, capped at mInnerStep and then
        // raised to at least mOuterStep, so mOuterStep wins if the two bounds cross.
        int min = VRMath.intLogBase2(zoom);
        return Math.max(Math.min(max_zoom - min, mInnerStep), mOuterStep);
    }

    @Override
    public int getZoomForStep(int step) {
        return VRMath.pow2(max_zoom - step);
    }

    @Override
    public int getUpperStep(int step) {
        // Steps move by one, stopping at mOuterStep going up here and at mInnerStep going down in
        // getLowerStep.
        return Math.max(mOuterStep, step - 1);
    }

    @Override
    public int getLowerStep(int step) {
        return Math.min(mInnerStep, step + 1);
    }

    @Override
    public float getDipScale() {
        return ScreenUtils.getDensity();
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
