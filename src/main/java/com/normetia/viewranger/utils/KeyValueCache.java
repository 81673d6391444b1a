/*
 * Process-wide string cache keyed by string, created lazily on the first getInstance call, which
 * delegates storage and expiry to a CacheService instance.
 */
package com.normetia.viewranger.utils;

import com.normetia.viewranger.network.api.CacheService;

import rx.Observable;

/**
 * Wrapper of generic cache for storing string values by key
 */

public class KeyValueCache {
    private CacheService<String> mCache = new CacheService<String>("service", "kvcache", null);

    public static KeyValueCache getInstance() {
        if (sKeyValueCache == null) {
            sKeyValueCache = new KeyValueCache();
        }
        return sKeyValueCache;
    }

    private static KeyValueCache sKeyValueCache;

    public void put(String key, String value) {
        mCache.put(key, value);
    }

    /**
     * expireTimeMillis is passed unchanged to CacheService.get, which does the expiry handling.
     */
    public Observable<String> getString(String key, long expireTimeMillis) {
        return mCache.get(key, expireTimeMillis);
    }

}
