/*
 * Models a saved online map as exchanged with the API and implements MapInfo over it. The copying
 * constructor maps a local SavedOnlineMapInfo onto the API fields: server id, layer, zoom range,
 * tile selection, sync version and seconds since the last sync change. Getters and setters
 * otherwise pass the fields through, while getName and getId add fallbacks.
 */
package com.normetia.viewranger.network.api.models.maps;

import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.network.api.models.BoundsApiModel;

import java.io.Serializable;

import rx.Observable;

public class SavedOnlineMapApiModel implements Serializable, MapInfo {
    /**
     * area_id and modified_time start at -1 and keep that value until they are assigned.
     */
    private long area_id = -1;
    private int version_number;
    private double modified_time = -1;
    private String name;
    private int map_layer_id;
    private int min_zoom;
    private int max_zoom;
    private String area_tiles;
    private BoundsApiModel bounds;

    public SavedOnlineMapApiModel() {

    }

    public SavedOnlineMapApiModel(SavedOnlineMapInfo map) {
        // The server id string is parsed as a long, and a non-numeric value throws
        // NumberFormatException; when the id is null, area_id stays -1.
        if (map.getServerId() != null) setArea_id(Long.parseLong(map.getServerId()));
        this.setMap_layer_id(map.getLayerId());
        // A null or empty local name is stored as "-", the same fallback getName uses for a null
        // field.
        this.setName(map.getName() != null && map.getName().length() != 0 ? map.getName() : "-");
        this.setMax_zoom(map.getMaxStep());
        this.setMin_zoom(map.getMinStep());
        this.setArea_tiles(map.getSelectionString());
        this.setVersion_number(map.getSyncVersionNumber());
        // Takes the time elapsed since getSyncModDate() and divides it by 1000 with long division;
        // with millisecond inputs, a gap of 2500 gives 2.
        this.setModified_time((System.currentTimeMillis() - map.getSyncModDate()) / 1000);
    }

    public long getArea_id() {
        return area_id;
    }

    public void setArea_id(long area_id) {
        this.area_id = area_id;
    }

    public int getVersion_number() {
        return version_number;
    }

    public void setVersion_number(int version_number) {
        this.version_number = version_number;
    }

    public double getModified_time() {
        return modified_time;
    }

    /**
     * The long argument is widened into the double field.
     */
    public void setModified_time(long modified_time) {
        this.modified_time = modified_time;
    }

    @Override
    public String getName() {
        return this.name == null ? "-" : this.name;
    }

    @Override
    public String getId() {
        // Builds the MapInfo id from area_id, so an unset map reports "-1".
        return area_id + "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMap_layer_id() {
        return map_layer_id;
    }

    public void setMap_layer_id(int map_layer_id) {
        this.map_layer_id = map_layer_id;
    }

    public int getMin_zoom() {
        return min_zoom;
    }

    public void setMin_zoom(int min_zoom) {
        this.min_zoom = min_zoom;
    }

    public int getMax_zoom() {
        return max_zoom;
    }

    public void setMax_zoom(int max_zoom) {
        this.max_zoom = max_zoom;
    }

    public String getArea_tiles() {
        return area_tiles;
    }

    public void setArea_tiles(String area_tiles) {
        this.area_tiles = area_tiles;
    }

    @Override
    public String getCountryId() {
        // Neither a country id nor a modification observable is provided; both MapInfo methods
        // return null.
        return null;
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
