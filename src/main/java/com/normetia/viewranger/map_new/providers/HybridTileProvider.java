/*
 * Combines several online map layers of one country, plus local premium map parts, into one tile
 * source indexed by step (zoom layer). The steps array holds each step's bounds, tile size, URL
 * scheme and zoom; layers maps a step to an online map id; providers maps a step to a
 * LocalTileProvider. Online maps must be added before local ones, because addCompatibleVRCMaps
 * only accepts a local map whose scale equals the zoom of a step that is already present. For each
 * tile, a local bitmap is tried on the disk scheduler first, the online URL is the fallback, and
 * results are handed to mMapDrawer.
 */
package com.normetia.viewranger.map_new.providers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.utils.OnlineMapTileLoader;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.StepInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class HybridTileProvider extends ITileProvider{

    /**
     * Step range: addOnlineMap sets inner to the first map's min layer and outer to its max layer,
     * and merging widens inner upward and outer downward; getStepForZoom clamps between them.
     */
    private int mInnerStep;
    private int mOuterStep;
    /**
     * Holds a provider only for steps where a local map's scale matched that step's zoom.
     */
    private SparseArray<LocalTileProvider> providers = new SparseArray<>();
    /**
     * One StepInfo per step, and the first map added for a step keeps it (see addStep); most
     * lookups assume the requested step is present.
     */
    private SparseArray<StepInfo> steps = new SparseArray<>();
    /**
     * Online map id per step, used as the layer when loading online tiles. Unlike steps, a later
     * map with the same min layer overwrites the id here.
     */
    private SparseIntArray layers = new SparseIntArray();

    public HybridTileProvider() {
    }
    /**
     * Starts the merge itself, and only when the map can be part of a hybrid map; a failed merge
     * yields null, but the action still adds local maps.
     */
    @Deprecated
    public HybridTileProvider(OnlineMapInfo info) {
        addOnlineMap(info);
        if (info.canBePartOfHybridMap()) {
            addCompatibleOnlineMaps()
                    .onErrorReturn(new Func1<Throwable, HybridTileProvider>() {
                        @Override
                        public HybridTileProvider call(Throwable throwable) {
                            return null;
                        }
                    })
                    .subscribe(new Action1<HybridTileProvider>() {
                        @Override
                        public void call(HybridTileProvider hybridOnlineProvider) {
                            addCompatibleVRCMaps();
                        }
                    });

        }
    }

    /**
     * The returned Observable emits this provider after compatible online maps, then local maps,
     * have been merged, so callers must subscribe to get a complete provider. Unlike the
     * deprecated constructor, it does not check canBePartOfHybridMap.
     */
    public static Observable<HybridTileProvider> create(OnlineMapInfo info) {
        return new HybridTileProvider(info,true).addCompatibleOnlineMaps()
               .map(new Func1<HybridTileProvider, HybridTileProvider>() {
                    @Override
                    public HybridTileProvider call(HybridTileProvider provider) {
                        provider.addCompatibleVRCMaps();
                        return provider;
                    }
                });
    }

    /**
     * The boolean only separates this signature from the deprecated one; only the given map is
     * added.
     */
    private HybridTileProvider(OnlineMapInfo info, boolean privateConst) {
        addOnlineMap(info);
    }


    /**
     * Calling this resets the step range to this map's layers. A missing scale defaults the base
     * zoom to 50000, and the map's step is keyed by its min layer.
     */
    public void addOnlineMap(OnlineMapInfo info) {
        setCountry(info.getCountry());
        mInnerStep = info.getMinLayer();
        mOuterStep = info.getMaxLayer();
        if (info.getNumScale() != null) {
            mBaseZoom = info.getNumScale();
        } else {
            mBaseZoom = 50000;
        }
        mTileSize = info.getTileSize();
        VRIntegerPoint bottomRightRaw = info.getBoundsRect().getBottomRight();
        VRIntegerPoint topLeftRaw = info.getBoundsRect().getTopLeft();
        // Rebuilds the bounds from the info's corner points; later code reads its left, bottom,
        // right and top as map units.
        VRRectangle newRect = new VRRectangle(topLeftRaw.x,bottomRightRaw.y,bottomRightRaw.x,topLeftRaw.y);
        addStep(info.getMinLayer(),
                info.getIdAsInt(),
                mBaseZoom,
                info.getTileSize(),
                info.getURL(),
                newRect);

        layers.put(info.getMinLayer(),info.getIdAsInt());

    }
    /**
     * A duplicate step is ignored, so the first map registered for a step wins.
     */
    private void addStep(int step, int url,int zoom, int size, String scheme, VRRectangle mapBounds) {
        if (steps.indexOfKey(step) >= 0) {
            //we already have a map for this step
            return;
        }
        StepInfo info = new StepInfo(step, url,zoom, size, scheme,mapBounds);
        steps.put(step, info);
    }




    /**
     * Scans every known online map and merges those that pass the filter below, which can include
     * the map already added; its step is then skipped by addStep. Any error returns this provider
     * unchanged so the chain continues.
     */
    public Observable<HybridTileProvider> addCompatibleOnlineMaps() {
        return OnlineMaps.getOnlineMaps()
                .map(new Func1<ArrayList<OnlineMapInfo>, HybridTileProvider>() {
                    @Override
                    public HybridTileProvider call(ArrayList<OnlineMapInfo> maps) {
                        for (OnlineMapInfo map : maps) {
                            short country = map.getCountry();
                            // Only maps with a scale and a positive country equal to this
                            // provider's country are merged, and country 17 is excluded.
                            if (country > 0 && country != 17 && country == getCountry()
                                    && map.getNumScale() != null) {

                                // Example: starting from a map with layers 12..14 (inner 12, outer
                                // 14), merging one with layers 8..10 gives inner max(12,10)=12 and
                                // outer min(14,8)=8. The base zoom becomes the smallest scale
                                // seen.
                                mInnerStep = Math.max(mInnerStep, map.getMaxLayer());
                                mOuterStep = Math.min(mOuterStep, map.getMinLayer());
                                mBaseZoom = Math.min(mBaseZoom,map.getNumScale());

                                VRIntegerPoint bottomRightRaw = map.getBoundsRect().getBottomRight();
                                VRIntegerPoint topLeftRaw = map.getBoundsRect().getTopLeft();
                                VRRectangle newRect = new VRRectangle(topLeftRaw.x,bottomRightRaw.y,bottomRightRaw.x,topLeftRaw.y);
                                addStep(map.getMinLayer(),
                                        map.getIdAsInt(),
                                        map.getNumScale(),
                                        map.getTileSize(),
                                        map.getURL(),
                                        newRect);

                                layers.put(map.getMinLayer(),map.getIdAsInt());


                            }
                        }
                        return HybridTileProvider.this;
                    }
                }).onErrorReturn(new Func1<Throwable, HybridTileProvider>() {
                    @Override
                    public HybridTileProvider call(Throwable throwable) {
                        return HybridTileProvider.this;
                    }
                });
    }

    /**
     * Attaches local map parts of the same country that are neither overview nor hybrid maps.
     * Iteration holds the collection's lock so the list cannot change mid-loop.
     */
    public void addCompatibleVRCMaps() {
        Collection<VRMapPart> maps = VRApplication.getApp().getMapController().getPremiumMapList();
        if (maps != null) {
            synchronized (maps) {
                for (VRMapPart map : maps) {
                    if (mCountry == map.getCountry() && !map.isOverviewMap() && !map.isHybridOnlineMap()) {
                        // Local scales are multiplied by 1000 to compare with step zooms; for
                        // example, scale 25 becomes 25000. The part is skipped unless the chosen
                        // step's zoom equals this exactly.
                        int step = getStepForZoom(map.getScale() * 1000);
                        if (steps.indexOfKey(step) < 0 || steps.get(step).getZoom() != map.getScale() * 1000) {
                            continue;
                        }

                        if (providers.indexOfKey(step) >= 0) {
                            //a local provider already exists for this step
                            providers.get(step).addMapPart(map);
                        } else {
                            // A new provider is kept only if it is ready after its first part;
                            // otherwise the part is dropped.
                            LocalTileProvider provider = new LocalTileProvider();
                            provider.addMapPart(map);
                            if (provider.isReady()) {
                                providers.put( step, provider);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests whose width times height exceeds 1700 return false without loading anything. The
     * loops are inclusive, so width 2 and height 2 cover 3×3=9 tiles. Cached tiles go straight to
     * the drawer; the rest are ordered by sortTilesForLoading and then fetched.
     */
    @Override
    public Observable<Boolean> loadTiles(int x, int y, int width, int height, int step, final CancelIndicator cancelIndicator) {
        final List<MapTile> tilesToLoad = new LinkedList<>();
        if (width * height > 1700) {
            return Observable.just(false);
        }
        for (int yy = y; yy <= y + height; ++yy) {
            for (int xx = x; xx <= x + width; ++xx) {
                MapTile tile = mMapDrawer.getCachedTile(xx, yy, step);
                if (tile != null) {
                    mMapDrawer.addTile(tile);
                } else {
                    tilesToLoad.add(new MapTile(null, xx, yy, step, 1));
                }
            }
        }
        sortTilesForLoading(tilesToLoad, x, y, width, height);

        return loadTiles(tilesToLoad, cancelIndicator);
    }

    /**
     * Same cache split as the grid version, but for an explicit list and with no size limit.
     */
    @Override
    public Observable<Boolean> loadTiles(ArrayList<MapTile> requestedTiles, int step, CancelIndicator cancelIndicator) {
        final List<MapTile> tilesToLoad = new LinkedList<>();
        for(MapTile reqTile : requestedTiles) {
            MapTile tile = mMapDrawer.getCachedTile(reqTile.getX(), reqTile.getY(), step);
            if (tile != null) {
                mMapDrawer.addTile(tile);
            } else {
                tilesToLoad.add(new MapTile(null, reqTile.getX(), reqTile.getY(), step, 1));
            }
        }

        return loadTiles(tilesToLoad,cancelIndicator);
    }

    /**
     * Loads at most two tiles at a time on the provider's scheduler and emits true only when every
     * tile got a bitmap; an empty list gives count 0 against size 0, so true.
     */
    protected Observable<Boolean> loadTiles(final List<MapTile> tilesToLoad, final CancelIndicator cancelIndicator) {
        if (cancelIndicator.isCancelled()) { return Observable.just(false); }

        return Observable.from(tilesToLoad)
                .flatMap(new Func1<MapTile, Observable<MapTile>>() {
                    @Override
                    public Observable<MapTile> call(MapTile tile) {
                        // A cancelled load emits null, which the next step reports through
                        // tileError with a null tile and counts as a failure.
                        if (cancelIndicator.isCancelled()) {
                            return Observable.just(null);
                        }

                        return loadTile(tile, cancelIndicator);
                    }
                }, 2)
                .subscribeOn(getScheduler())
                .map(new Func1<MapTile, Boolean>() {
                    @Override
                    public Boolean call(MapTile tile) {
                        if (tile != null && tile.getBitmap() != null) {
                            addTile(tile);
                        } else {
                            mMapDrawer.tileError(tile);
                            return false;
                        }
                        return true;
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean loaded) {
                        return loaded;
                    }
                })
                .count()
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer count) {
                        if (count >= tilesToLoad.size()) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }

    //for use in subclasses
    protected void addTile(MapTile tile) {
        mMapDrawer.addTile(tile);
    }

    /**
     * An error is printed and the tile is returned without a bitmap, so one failed tile counts as
     * a failure instead of ending the whole stream.
     */
    private Observable<MapTile> loadTile(final MapTile tile, CancelIndicator cancelIndicator) {
        return loadBitmap(tile.getX(), tile.getY(), tile.getStep(), cancelIndicator)
                .map(new Func1<Bitmap, MapTile>() {
                    @Override
                    public MapTile call(Bitmap bitmap) {
                        tile.setBitmap(bitmap);
                        return tile;
                    }
                })
                .onErrorReturn(new Func1<Throwable, MapTile>() {
                    @Override
                    public MapTile call(Throwable throwable) {
                        throwable.printStackTrace();
                        return tile;
                    }
                });
    }

    /**
     * The online request is made only when the local lookup emits null.
     */
    public Observable<Bitmap> loadBitmap(final int x, final int y, final int step, final CancelIndicator cancelIndicator) {
        return loadVrcBitmap(x, y, step)
                .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                    @Override
                    public Observable<Bitmap> call(Bitmap bitmap) {
                        if (bitmap != null) {
                            return Observable.just(bitmap);
                        }
                        return loadOnlineBitmap(x, y, step, cancelIndicator);
                    }
                });
    }

    /**
     * Online tile rows are counted from the other edge, so y is flipped: with bounds height 10000
     * and tile size 1000 there are 10 rows, and y=0 becomes row 9. The step must have a StepInfo.
     * A step missing from layers passes 0 as the layer.
     */
    private Observable<Bitmap> loadOnlineBitmap(final int x, final int y, final int step, CancelIndicator cancelIndicator) {
        VRRectangle boundsRect = steps.get(step).getBoundsRect();
        double YTiles = Math.abs(boundsRect.top - boundsRect.bottom);
        double YTilesd = YTiles / getTileSizeMeters(0,step);
        final int yy = ((int) YTilesd) - y - 1;
        // %VRZ, %VRI and %VRJ in the step's URL scheme become the step, the column and the flipped
        // row.
        String url = steps.get(step).getUrl().replace("%VRZ", ""+step)
                .replace("%VRI", ""+x).replace("%VRJ", ""+yy);

        return OnlineMapTileLoader.loadFromCacheOrNetwork(url, layers.get(step), step, x, yy, null, cancelIndicator)
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmap) {
                        return debugBitmap(bitmap, 0x33FF0000, x, y, step);
                    }
                });
    }

    /**
     * Runs the blocking local lookup on the disk scheduler; it emits null when no local tile
     * exists.
     */
    private Observable<Bitmap> loadVrcBitmap(final int x, final int y, final int step) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                subscriber.onNext(loadVrcBitmapBlocking(x, y, step));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Maps the tile's origin to a world coordinate, then into the local provider's own tile grid
     * at its step 0. Positions from x=-1 and y=0 upward are accepted and rounded to the nearest
     * tile.
     */
    private Bitmap loadVrcBitmapBlocking(int x, int y, int step) {
        VRCoordinate sourceCoord = coordinateFromTileCoordinate(x, y, step);
        if (providers.indexOfKey(step) >= 0) {
            LocalTileProvider provider = providers.get( step);
            VRDoublePoint coord = provider.toTileCoordinates(sourceCoord, 0);
            if (coord != null && coord.x >= -1 && coord.y >= 0) {
                int cx = (int) Math.round(coord.x);
                int cy = (int) Math.round(coord.y);
                if (provider.getTileSizePx(0) < mTileSize) {
                    // Integer ratio of tile sizes; for example, 512-pixel hybrid tiles over
                    // 256-pixel local tiles give 2, so a 2×2 block is glued into one bitmap.
                    int mergeLevel = mTileSize / provider.getTileSizePx(0);
                    return loadGluedVrcBitmapBlocking(provider, cx, cy, 0, mergeLevel);

                } else {
                    Bitmap b = provider.loadTile(cx, cy, 0).getBitmap();
                    if (b != null) {
                        return debugBitmap(b, 0x330000FF, cx, cy, step);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds an RGB_565 bitmap of mergeLevel×mergeLevel local tiles. If any tile is missing, it
     * returns null for the whole block, so the caller falls back to the online tile.
     */
    private Bitmap loadGluedVrcBitmapBlocking(LocalTileProvider provider, int x, int y, int step, int mergeLevel) {
        int ssize = provider.getTileSizePx(step) * mergeLevel;
        Bitmap result = Bitmap.createBitmap(ssize, ssize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        final int size = provider.getTileSizePx(step);
        Paint paint = new Paint();

        for (int xx = x; xx < x + mergeLevel; ++xx) {
            for (int yy = y; yy < y + mergeLevel; ++yy) {
                Bitmap bitmap = provider.loadTile(xx, yy, step).getBitmap();
                if (bitmap == null) {
                    return null;
                }
                debugBitmap(bitmap, 0x3300FF00, xx, yy, step);
                //we need to flip Y
                canvas.drawBitmap(bitmap, (xx - x) * size, (mergeLevel - (yy - y) - 1) * size, paint);
            }
        }
        return result;
    }



    @Override
    public double getTileSizeMeters(double y, int step) {
        // The y argument is not used; the size comes only from the step's StepInfo.
        return steps.get(step).getTileSizeMapUnits();
    }

    @Override
    public VRDoubleRectangle getTileBounds(int step) {
        // Tile counts are truncated to whole tiles.
        return new VRDoubleRectangle(0,0,(int) getXTiles(step), (int) getYTiles(step));
    }

    @Override
    public float getYTiles(int step) {
        // The tile count is the height divided by the tile size truncated to an int. With height
        // 10000 and size 1000 this gives 10.
        VRRectangle rect = steps.get(step).getBoundsRect();
        return (float) ((rect.top - rect.bottom) / (int)getTileSizeMeters(0,step));
    }

    @Override
    public float getXTiles(int step) {
        VRRectangle rect = steps.get(step).getBoundsRect();
        // Width in map units divided by the truncated tile size, as for the row count.
        return (float) ((rect.right - rect.left) / (int)getTileSizeMeters(0,step));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getTileSizePx(int mTotalZoomLevels) {
        // The argument is used as a step key: where a local provider exists, its pixel size is
        // reported so drawing matches local tiles.
        return (providers.indexOfKey(mTotalZoomLevels) >= 0)
                ? providers.get(mTotalZoomLevels).getTileSizePx(0)
                : mTileSize;
    }

    @Override
    public VRCoordinate coordinateFromTileCoordinate(double mapX, double mapY, int step) {
        // Tile index times tile size, offset from the step's left and bottom edges; for example,
        // x=3, size 1000 and left 200000 give 203000.
        double factor = getTileSizeMeters(0,step);

        VRRectangle rect = steps.get(step).getBoundsRect();

        return new VRENCoordinate(
                mapX * factor + rect.left,
                mapY * factor + rect.bottom,
                coordConvertor.getCountry());
    }

    @Override
    public VRDoublePoint mapCoordinateFromTileCoordinate(double mapX, double mapY, int step) {
        double factor = getTileSizeMeters(0,step);
        VRRectangle rect = steps.get(step).getBoundsRect();

        return new VRDoublePoint(
                mapX * factor + rect.left,
                mapY * factor + rect.bottom);
    }

    @Override
    public VRDoublePoint toTileCoordinates(VRCoordinate mapCoordinate, int step) {
        // Inverse of coordinateFromTileCoordinate, except that the tile size is truncated to an
        // int here.
        VRDoublePoint mapCoord = coordConvertor.convertLatLongToEN(mapCoordinate.getLatitude(), mapCoordinate.getLongitude(), coordSystem);
        int tileSizeInMeters = (int) getTileSizeMeters(0,step);
        VRRectangle rect = steps.get(step).getBoundsRect();

        double mapX = ((mapCoord.x - rect.left) / (double) tileSizeInMeters);
        double mapY = ((mapCoord.y - rect.bottom) / (double) tileSizeInMeters);

        VRDoublePoint coord = new VRDoublePoint(mapX, mapY);
        return coord;
    }

    @Override
    public int getOuterStep() {
        return mOuterStep;
    }

    public int getInnerStep() {
        return mInnerStep;
    }

    @Override
    public int getStepForZoom(int zoom) {
        // Base step is 20 minus the base-2 log of the zoom in thousands, clamped to the step
        // range; for example, zoom 16000 gives log 4 and step 16 before clamping.
        int step = Math.max(Math.min(20 - VRMath.intLogBase2((zoom / 1000)), mInnerStep), mOuterStep);
        if (steps.get(step) == null) {
            // When that step has no map, the step whose zoom is closest by absolute difference is
            // chosen, and ties keep the earlier key. With no steps at all, -1 is returned.
            int bestDiff = Integer.MAX_VALUE;
            int bestStep = -1;
            int key, val;
            for (int i = 0; i < steps.size(); ++i) {
                key = steps.keyAt(i);
                val = steps.get(key).getZoom();
                if (Math.abs(val - zoom) < bestDiff) {
                    bestStep = key;
                    bestDiff = Math.abs(val - zoom);
                }
            }
            if (bestStep >= 0) {
                return steps.get(bestStep).getStep();
            }
            return -1;
        }
        return step;
    }


    @Override
    public int getZoomForStep(int step) {
        // Each step away from inner doubles or halves the zoom; for example, base 25000, inner 16
        // and step 14 give 25000×4=100000.
        return (int) (mBaseZoom * Math.pow(2,mInnerStep-step));
    }

    @Override
    public int getUpperStep(int step){
        // One step nearer outer, but not past it; if that step has no map, the same step is
        // returned.
        int upperStep = Math.max(mOuterStep, step - 1);
        if (steps.get(upperStep) == null) {
            return step;
        }
        return upperStep;
    }

    @Override
    public int getLowerStep(int step){
        // Returns step+1 only when that step has a map; otherwise the same step is returned.
        int lowerStep = Math.max(mOuterStep, step + 1);
        if (steps.get(lowerStep) == null) {
            return step;
        }
        return lowerStep;
    }

    public int getLayerForStep(int step) {
        // Returns 0 for a step without an online map id.
        return layers.get(step);
    }

    public MapDetails getMapDetails(){
        // Passes the steps array itself along with the zoom range.
        return new MapDetails(mCountry,mBaseZoom,getInnerStep(),getOuterStep(),steps);
    }

    private Bitmap debugBitmap(Bitmap b, int colour, int x, int y, int s) {
        // Returns the bitmap unchanged; the colour and coordinates are not used.
        return b;
    }
}
