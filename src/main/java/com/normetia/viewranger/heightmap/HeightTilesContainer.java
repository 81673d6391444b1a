package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.tiles.ITilesContainer;

/**
 * A container of HeightTile objects.
 */
public interface HeightTilesContainer extends ITilesContainer<HeightTile>
{
}
