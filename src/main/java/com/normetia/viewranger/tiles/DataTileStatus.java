package com.normetia.viewranger.tiles;

/**
 * Enumeration used to indicate availability of particular tile
 */
public enum DataTileStatus {
    /**
     * Tile was stored successfully
     */
    stored,
    /**
     * Tile was not created due to internal error (corrupted source data, algorithm limitation, etc.).
     */
    error,
    /**
     * Indicates error with source data or unavailability of source data.
     */
    unavailable
}
