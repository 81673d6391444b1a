package com.normetia.viewranger.labels;

import com.normetia.viewranger.tiles.ITilesContainer;

/**
 * A container of LabelTile objects.
 */
public interface LabelTilesContainer extends ITilesContainer<LabelTile>
{
}
