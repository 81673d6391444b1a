/*
 * Keeps one lazily created shared TilesCache sized from the screen dimensions. The cache is
 * cleared whenever a caller asks for it with an id different from the last one used, so its tiles
 * belong to the most recent id.
 */
package com.normetia.viewranger.tiles;

import com.normetia.viewranger.map.TilesCache;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TilesMemoryCache {

    private static TilesMemoryCache sInstance;
    private int cacheId;
    private TilesCache cache = new TilesCache(4 * getMaximumCount() * 256 * 256, 30);

    public TilesMemoryCache() {
        super();
    }

    public static TilesMemoryCache getInstance() {
        if (sInstance == null) {
            sInstance = new TilesMemoryCache();
        }
        return sInstance;
    }

    public TilesCache getCache(int pCacheId) {
        if (cacheId != pCacheId) {
            cache.clear();
        }

        cacheId = pCacheId;

        return cache;
    }

    public static int getMaximumCount() {
        // Counts 256-pixel tiles across each screen axis plus two extra tiles per axis, then
        // multiplies by 8.
        return 2 * 4 * (int)(Math.ceil(ScreenUtils.getLargestSize() / 256) + 2) * (int)(Math.ceil(ScreenUtils.getSmallestSize() / 256) + 2);
    }

    public static void cleanup() {
        if (sInstance != null && sInstance.cache != null) {
            sInstance.cache.cleanup();
        }
    }
}
