/*
 * Keeps loaded height tiles, including HeightTileInvalid placeholders, in a map keyed by name and
 * finds the one covering a point. Lookups first try the tile that answered last, then scan the map
 * in iteration order. Every result passes through checkValid, so an expired placeholder reads as
 * absent. put evicts tiles whose access time is more than five seconds old, and map access is
 * synchronized on the map itself.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.tiles.ITileCache;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Caches height tiles
 */
public class HeightTileCache implements ITileCache<HeightTile> {

    /**
     * Access-ordered map: get and put move an entry to the end of the iteration order, while
     * scanning values does not.
     */
    private LinkedHashMap<String, HeightTile> mTileCache;
    /**
     * Fast path for consecutive lookups in the same tile; it may hold an expired placeholder,
     * which checkValid filters out.
     */
    private HeightTile mLastUsedTile = null;

    public HeightTileCache() {
        mTileCache = new LinkedHashMap<>(10, 0.75f, true);
    }

    /**
     * Obtain tile from cache by coordinates
     *
     * @return tile for coordinates or {@code null} if no tile covers the given coordinates
     */
    public HeightTile getByENCoordinates(double easting, double northing, short country) {
        HeightTile tile = checkValid(mLastUsedTile);
        if (tile != null && tile.usesCountryCoordinates(country) && tile.isIn(easting, northing)) {
            return tile;
        }

        HeightTile foundTile = null;
        synchronized (mTileCache) {
            for (HeightTile otherTile : mTileCache.values()) {
                if (otherTile.usesCountryCoordinates(country) && otherTile.isIn(easting, northing)) {
                    foundTile = otherTile;
                    // The hit is remembered even when it is an expired placeholder; checkValid
                    // still turns it into null.
                    mLastUsedTile = foundTile;
                    break;
                }
            }
        }
        return checkValid(foundTile);
    }

    public HeightTile getByGpsCoordinates(double lat, double lon) {
        HeightTile tile = checkValid(mLastUsedTile);
        if (tile != null && tile.isInGps(lat, lon)) {
            return tile;
        }

        HeightTile foundTile = null;
        synchronized (mTileCache) {
            for (HeightTile otherTile : mTileCache.values()) {
                if (otherTile.isInGps(lat, lon)) {
                    foundTile = otherTile;
                    mLastUsedTile = foundTile;
                    break;
                }
            }
        }

        return checkValid(foundTile);
    }

    /**
     * Obtain tile from cache by name
     *
     * @return tile or {@code null} if tile with given name is not found
     */
    public HeightTile getByName(String name) {
        synchronized (mTileCache) {
            mLastUsedTile = mTileCache.get(name);
            return checkValid(mLastUsedTile);
        }
    }

    @Override
    public void put(String key, HeightTile heightTile) {
        // Touched first so the newly added tile survives the eviction pass that follows.
        heightTile.touchAccessTime();
        synchronized (mTileCache) {
            mTileCache.put(key, heightTile);
        }
        saveMemory(false);
    }

    public void clear() {
        synchronized (mTileCache) {
            mTileCache.clear();
        }
    }

    public void saveMemory(boolean aggressive) {
        long currentTime = System.currentTimeMillis();
        synchronized (mTileCache) {
            Iterator<HeightTile> iterator = mTileCache.values().iterator();
            HeightTile tile = null;
            while (iterator.hasNext()) {
                tile = iterator.next();
                long tileAccessTime = tile.getAccessTime();
                // Tiles untouched for over five seconds are dropped; a successful height lookup or
                // a put refreshes that time.
                if (currentTime - tileAccessTime > 5000) {
                    iterator.remove();
                    if (tile == mLastUsedTile) {
                        mLastUsedTile = null;
                    }
                }
            }
            // Aggressive mode keeps only the last entry visited, which in access order is the one
            // most recently put or fetched by name; if that entry was itself just evicted, nothing
            // matches and the map ends empty.
            if (aggressive && tile != null) {
                iterator = mTileCache.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() != tile) {
                        iterator.remove();
                    }
                }
                mLastUsedTile = null;
            }
        }
    }


    /**
     * For invalid tile, check if it is valid.
     *
     * @return given {@code tile} object or {@code null} if it is invalid
     */
    private HeightTile checkValid(HeightTile tile) {
        if (tile == null) {
            return null;
        }
        // Only placeholders can expire; any other tile is returned unchanged.
        if (tile instanceof HeightTileInvalid) {
            if (!((HeightTileInvalid) tile).isValid()) {
                return null;
            }
        }
        return tile;
    }

}
