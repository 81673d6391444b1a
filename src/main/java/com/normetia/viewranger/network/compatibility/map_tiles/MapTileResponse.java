/*
 * Wraps a single MapTilePrices value behind a getter and setter, forming a response object with
 * that one field.
 */
package com.normetia.viewranger.network.compatibility.map_tiles;

import com.normetia.viewranger.network.compatibility.map_tiles.models.MapTilePrices;

public class MapTileResponse {
    private MapTilePrices mapTilePrices;

    public MapTilePrices getMapTilePrices() {
        return mapTilePrices;
    }

    public void setMapTilePrices(MapTilePrices mapTilePrices) {
        this.mapTilePrices = mapTilePrices;
    }
}
