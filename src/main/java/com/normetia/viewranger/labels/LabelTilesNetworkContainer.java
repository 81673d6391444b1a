/*
 * Supplies label tiles from LabelTileService as LabelProvider's second container, after the
 * protected one. It keeps no local state, so reset has nothing to clear.
 */
package com.normetia.viewranger.labels;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.network.api.LabelTileService;
import com.normetia.viewranger.tiles.ITilesContainer;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class LabelTilesNetworkContainer implements ITilesContainer<LabelTile> {

    @Override
    public Observable<LabelTile> loadTile(String name, double lat, double lon, CancelIndicator cancel) {
        return LabelTileService.getService().loadLabelTile(name, false, cancel);
    }

    @Override public void reset() {

    }

    /**
     * Loads the tile again with the flag set to true, where loadTile passes false, and reduces the
     * result to whether a tile came back.
     */
    public Observable<Boolean> reloadTile(String name, CancelIndicator cancel) {
        return LabelTileService.getService().loadLabelTile(name, true, cancel).map(new Func1<LabelTile, Boolean>() {
            @Override
            public Boolean call(LabelTile labelTile) {
                if (labelTile == null) return false;
                return true;
            }
        });
    }

    public Observable<List<String>> getStoredTiles() {
        return LabelTileService.getService().getListOfCachedTiles();
    }
}
