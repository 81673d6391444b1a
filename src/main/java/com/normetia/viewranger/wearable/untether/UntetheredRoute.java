/*
 * Serializable bundle of everything a route sender needs: the route waypoints, map details and
 * tiles, media tags, icon names and the target device. It reaches the sync service as a
 * serializable Intent extra, so each field type must itself be serializable for that to work.
 */
package com.normetia.viewranger.wearable.untether;

import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class UntetheredRoute implements Serializable {

    private static final long serialVersionUID = 9135199284323904577L;

    public RouteWaypoints route;
    public int routeId;
    public ArrayList<MapTile> tiles = new ArrayList<MapTile>();
    public MapDetails mapDetails;
    public WearDevice deviceDetails;
    public ArrayList<VRTagField> media = new ArrayList<VRTagField>();
    public ArrayList<String> icons = new ArrayList<String>();

    /**
     * The lists passed in replace the empty defaults, so a null argument leaves that field null.
     */
    public UntetheredRoute (int routeId, RouteWaypoints route, MapDetails mapDetails, ArrayList<MapTile> tiles, ArrayList<VRTagField> media, ArrayList<String> icons,
            WearDevice deviceDetails){
        this.routeId = routeId;
        this.route = route;
        this.mapDetails = mapDetails;
        this.tiles = tiles;
        this.media = media;
        this.icons = icons;
        this.deviceDetails = deviceDetails;
    }
}
