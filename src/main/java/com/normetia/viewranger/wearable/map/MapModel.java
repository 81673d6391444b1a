/*
 * Holds key-value map data kept in sync under the id "map".
 */
package com.normetia.viewranger.wearable.map;

import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.normetia.viewranger.wearable.model.VRModelKeeper;

public class MapModel extends VRKeyValueModel {

    private static MapModel sInstance = null;

    public static MapModel getInstance() {
        if (sInstance == null) {
            MapModel mapModel = new MapModel();
            sInstance = mapModel;
            // Only getInstance registers the model, so VRModelKeeper ignores "map" updates until
            // this has run once.
            VRModelKeeper.putSyncedDataModel("map", mapModel);
        }
        return sInstance;
    }

    public MapModel() {
        super("map");
    }

}
