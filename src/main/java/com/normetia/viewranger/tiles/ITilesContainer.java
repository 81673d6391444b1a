package com.normetia.viewranger.tiles;

import com.normetia.viewranger.CancelIndicator;

import rx.Observable;

/**
 * Interface to be implemented by classes which can load tile data. This can be archive, offline container or online source.<br/>
 * This interface aims to unify various data storage places within app anf present application the same behaviour. The loading of tiles is always asynchronous via RxJava mechanism.
 * Implementations should take care of any underlyng synchronization required.
 * @param <T> Type of data tiles to be loaded (T implements {@link IDataTile}).
 */
public interface ITilesContainer<T extends IDataTile> {
    /**
     * Procedure prepares the container for loading tile data.
     */
    void reset();

    /**
     * Method to start asynchronous data loading from the source.
     * @param tileName name of the tile in source - typically relative path from the source hierarchy. Format of this path can differ for various sources. Implementation should know about format it expects.
     * @param minLatitude minimum latitude for the tile
     * @param minLongitude minimum longitude for the tile
     * @param cancelIndicator indicator used to track if the tile is still needed and no further processing is needed.
     * @return RX Observable to notify about loaded tile or failure to load tile.
     */
    Observable<T> loadTile(String tileName, double minLatitude, double minLongitude, CancelIndicator cancelIndicator);
    
}
