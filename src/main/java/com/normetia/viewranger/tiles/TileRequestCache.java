package com.normetia.viewranger.tiles;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.utils.cancel.MergedCancelIndicator;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Class to provide requests cache in period when the request could be scheduled to load data from more locations
 * or it could be already async requested from another thread
 * @param <T> Type of data tiles to be stored in cache.
 */
public class TileRequestCache<T extends IDataTile> {
    /**
     * Helper class for request caching
     */
    private static class CacheItem<T extends IDataTile> {

        /**
         * Shared by every caller joined to the same tile request; the request is loaded with this
         * indicator.
         */
        public MergedCancelIndicator commonCancelIndicator;
        public Observable<T> tileObservable;

        public CacheItem(Observable<T> tileObservable, MergedCancelIndicator commonCancelIndicator) {
            super();
            this.commonCancelIndicator = commonCancelIndicator;
            this.tileObservable = tileObservable;
        }

        /**
         * Retrieves is the item was cancelled previously
         * @return true if cancelled
         */
        public boolean isCancelled() {
            return commonCancelIndicator.isCancelled();
        }

        /**
         * Method to add another listener to the existing observable through merged indicator
         * @param cancelIndicator indicator which will be used to cancel pending request
         * @return Cached observable
         */
        public Observable<T> add(CancelIndicator cancelIndicator) {
            commonCancelIndicator.add(cancelIndicator);
            return tileObservable;
        }

        /**
         * Accessor function for cached observable
         * @return Cached observable
         */
        public Observable<T> getObservable() {
            return tileObservable;
        }
    }

    /**
     * Pending requests keyed by tile name. Each access is guarded by synchronizing on the map
     * itself.
     */
    private HashMap<String, CacheItem> mCache = new HashMap<>();

    /**
     * Method to create or retrieve existing observable for given tile name.
     * @param tileName name of the tile for latching new request (MUST be fully define - it is used as a key in hierarchy)
     * @param minLatitude minimum latitude of the tile in the case of new request
     * @param minLongitude minimum longitude of the tile in the case of the new request
     * @param tilesContainers hierarchy of tiles container to be used to load the actual tile data
     * @param tileCache cache to be used to store loaded tile (optional)
     * @param cancelIndicator optional indicator to enable further request cancelling before it is used to startup request by source container hierarchy
     * @return either newly created or existing Observable
     */
    public Observable<T> getTile(final String tileName, final double minLatitude, final double minLongitude, List<ITilesContainer<T>> tilesContainers, final ITileCache<T> tileCache, CancelIndicator cancelIndicator) {
        // Repeated requests for the same tile share one pending request, so this module may be seen as a Observable cache.
        // Run of actual request is then managed simultaneously by pre-defined list of tile containers via ITileContainer.
        CacheItem item;
        synchronized (mCache) {
            item = mCache.get(tileName);
        }
        // A live request for the same tile exists, so the caller's indicator is added to its
        // merged indicator and the shared observable is returned.
        if (item != null && !item.isCancelled()) {
            // join the pending request
            return item.add(cancelIndicator == null ? new CancelIndicator() : cancelIndicator);
        }
        // A cancelled entry is not reused; a new request replaces it.
        if (item == null || item.isCancelled()) {
            // set up a cancel indicator for the added/merged tiles
            final MergedCancelIndicator commonIndicator = new MergedCancelIndicator();
            // A null indicator is replaced so the merged indicator always holds at least one
            // member.
            if (cancelIndicator == null) {
                cancelIndicator = new CancelIndicator();
            }
            commonIndicator.add(cancelIndicator);

            // create initial request that is fired on subscribe
            Observable<T> tileObservable = Observable.just(null);

            // Iterate over defined source Containers of height tiles
            for (final ITilesContainer<T> container : tilesContainers) {
                // Containers are tried in list order. Once one returns a tile, later ones only
                // pass it on. With an empty list, or when no container finds the tile, null is
                // emitted.
                tileObservable = tileObservable.flatMap(new Func1<T, Observable<T>>() {
                    @Override
                    public Observable<T> call(T tile) {
                        if (tile != null) {
                            // Previous container found the tile - return it
                            return Observable.just(tile);
                        }
                        // Call Container to provide the tile from certain source
                        return container.loadTile(tileName, minLatitude, minLongitude, commonIndicator);
                    }
                });
            }

            // Pass the tile to cache if needed and remove the record from cache hierarchy (if not removed yet)
            tileObservable = tileObservable.map(new Func1<T, T>() {
                @Override
                public T call(T tile) {
                    // A null result is not put into the tile cache.
                    if (tile != null && tileCache != null) {
                        // put the tiles into the cache
                        tileCache.put(tileName, tile);
                    }
                    // The entry is removed once a result arrives, found or not, so the next
                    // request for this name starts a new load.
                    synchronized (mCache) {
                        mCache.remove(tileName);
                    }
                    return tile;
                }
            }).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // A failed load also drops the entry, so the next request starts a new load.
                    synchronized (mCache) {
                        mCache.remove(tileName);
                    }
                }
            }).cache();
            // Because of cache() above, every subscriber shares one run of the container chain and
            // gets its result replayed. Nothing loads until the first subscribe.
            item = new CacheItem(tileObservable, commonIndicator);
            synchronized (mCache) {
                mCache.put(tileName, item);
            }
        }

        return item.getObservable();
    }
}
