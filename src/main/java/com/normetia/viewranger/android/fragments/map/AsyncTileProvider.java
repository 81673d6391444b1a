/*
 * Base for tile providers that look up tile bitmaps in a disk cache and in an untethered route's
 * map folder. Both are keyed by one path built from map id, optional version, step, column and
 * row. Subclasses try loadFromCache and loadUntethered before fetching a tile and pass fetched
 * bytes to saveToCache, so a later load of the same tile hits the cache. Untethered lookup stays
 * off until setRouteId supplies a route.
 */
package com.normetia.viewranger.android.fragments.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.android.utils.TilesDiskLruCache;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;

import java.io.File;
import java.io.InputStream;

public abstract class AsyncTileProvider extends ITileProvider {
    /**
     * Supplies the version segment of cache filenames; null or non-positive values leave it out.
     */
    protected Integer routeVersion;
    protected String mapId;
    private TilesDiskLruCache cache;
    protected int mOuterStep;
    protected int mInnerStep;

    /**
     * While null, loadUntethered returns false without touching the file system.
     */
    protected String routeId;

    public AsyncTileProvider(String mapId, Integer mapVersion, TilesDiskLruCache cache, int innerStep, int outerStep) {
        this.mapId = mapId;
        this.cache = cache;
        mOuterStep = outerStep;
        mInnerStep = innerStep;
        this.routeVersion = mapVersion;
    }

    /**
     * mapId "m", version 3, step 5, column 10 and row 7 give "m/3/5/10/7"; without a positive
     * version the result is "m/5/10/7", identical to the legacy name.
     */
    public String getCacheFilename( int step, int col, int row){
        String versionPart = "";
        if( routeVersion != null && routeVersion > 0 ){
            versionPart = "/" + routeVersion;
        }
        return mapId + versionPart + "/" + step + "/" + col + "/" + row;
    }

    @Deprecated
    public String getLegacyCacheFilename( int step, int col, int row){
        return mapId + "/" + step + "/" + col + "/" + row;
    }

    public boolean loadFromCache(MapTile tile) {
        String filename = getCacheFilename(tile.getStep(), tile.getX(), tile.getY());
        // Any exception from the read or decode is printed and reported as false.
        try (InputStream in = cache.getInputStreamBlocking(filename, 0L)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            // The bitmap is set even when decoding gave null, which clears any earlier one;
            // success is judged by reading it back.
            tile.setBitmap(bitmap);
            return tile.getBitmap() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void saveToCache(MapTile tile, byte[] bytes) {
        String filename = getCacheFilename(tile.getStep(), tile.getX(), tile.getY());
        cache.put(filename,  bytes);
    }

    public boolean loadUntethered(MapTile tile) {
        if(routeId == null){
            return false;
        }
        String filename = getCacheFilename(tile.getStep(), tile.getX(), tile.getY());
        File routeFolder = UntetherUtils.getRouteFolder(routeId);
        File mapFolder = new File(routeFolder, "map");
        File newFormat = new File(mapFolder, filename);
        File oldFormat = new File(mapFolder, getLegacyCacheFilename(tile.getStep(), tile.getX(), tile.getY()));
        File file;
        // The versioned path wins over the legacy one when both exist.
        if(newFormat.exists()){
            file = newFormat;
        }else if(oldFormat.exists()){
            file = oldFormat;
        }else{
            return false;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            tile.setBitmap(bitmap);
            return tile.getBitmap() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setRouteId(String id){
        this.routeId = id;
    }

    public int getOuterStep() {
        return mOuterStep;
    }

    public void setOuterStep(int outerStep) {
        this.mOuterStep = outerStep;
    }

    public void setInnerStep(int innerStep) {
        this.mInnerStep = innerStep;
    }
}
