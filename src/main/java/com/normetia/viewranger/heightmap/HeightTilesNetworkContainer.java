/*
 * Loads height tiles by passing every request, with its cancel indicator, to the shared
 * HeightTileService instance; it keeps no state, so reset has nothing to clear.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.network.api.HeightTileService;
import com.normetia.viewranger.tiles.ITilesContainer;

import rx.Observable;

public class HeightTilesNetworkContainer implements ITilesContainer {

    @Override
    public Observable<HeightTile> loadTile(String name, double lat, double lon, CancelIndicator cancelIndicator) {
        return HeightTileService.getService().loadHeightTile(name, lat, lon, cancelIndicator);
    }

    @Override
    public void reset() {
        // nop
    }
}
