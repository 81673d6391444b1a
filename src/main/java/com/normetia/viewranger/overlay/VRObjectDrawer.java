/*
 * Declares the drawing callbacks a renderer implements for overlay objects. Each one receives the
 * current map view state, and the buddy, route, route search and track calls also receive the
 * selected object.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.map.VRMapViewState;

public interface VRObjectDrawer {
    void drawBuddy(VRBuddy buddy, VRMapViewState mapViewState, VRRectangle rect, VRBaseObject selectedObject, boolean flag);

    void drawMarkerIcon(String iconName, VRMapViewState mapViewState, VRIntegerPoint point, boolean flag1, boolean flag2);

    void drawRoute(VRRoute route, VRMapViewState mapViewState, VRRectangle rect, VRBaseObject selectedObject);

    void drawRouteSearchIcon(VRRouteSearchItem routeSearchItem, VRMapViewState mapViewState, VRIntegerPoint point, VRBaseObject selectedObject);

    void drawTrack(VRTrack track, VRMapViewState mapViewState, VRRectangle rect, VRBaseObject selectedObject);

    /**
     * Reports whether, in this view state, a route would be drawn only as its icon.
     */
    boolean willOnlyDrawRouteIcon(VRRoute route, VRMapViewState mapViewState);
}
