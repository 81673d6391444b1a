package com.normetia.viewranger.tiles;

/**
 * Interface to be implemented by tile data
 */
public interface IDataTile {
}
