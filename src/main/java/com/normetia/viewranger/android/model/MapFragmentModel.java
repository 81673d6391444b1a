/*
 * Lazily creates a single shared model with id "mapFragment" and registers it with VRModelKeeper,
 * so incoming messages naming that id update it; getMapId returns null until "mapid" arrives.
 */
package com.normetia.viewranger.android.model;

public class MapFragmentModel extends VRKeyValueModel {

    private static MapFragmentModel sInstance;

    public MapFragmentModel() {
        super("mapFragment");
    }

    public static MapFragmentModel getInstance() {
        if (sInstance == null) {
            sInstance = new MapFragmentModel();
            VRModelKeeper.putSyncedDataModel("mapFragment", sInstance);
        }
        return sInstance;
    }

    public String getMapId() {
        return getString("mapid");
    }
}
