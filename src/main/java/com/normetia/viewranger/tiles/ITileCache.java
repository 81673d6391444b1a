package com.normetia.viewranger.tiles;

/**
 * Generic interface to be implemented by cache of mTiles<br/>
 * The purpose of cache is to improve loader performance by having some level of queue or cache for mTiles
 * @param <T> Type of data tiles to be stored here (Must implement {@link IDataTile}).
 */
public interface ITileCache<T extends IDataTile> {
    /**
     * Method to be called to return previously requested data tile
     * @param tileName name of the tile (typically relative path from the top of the source hierarchy)
     * @param tile acutal tile data or null to indicate error.
     *             This keeps null object to force loaders to notice the error.
     *             It is up to the cache to decide whether some action should be performed (cancel failed request, post error, inrecement failed count, etc).
     */
    void put(String tileName, T tile);
}
