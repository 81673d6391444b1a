package com.normetia.viewranger.wearcommunication.requests.mapobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.mapobjects.POI;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;

import org.junit.Test;

/**
 * Wear bridge: a map object the phone navigates that is not a route (a POI) goes to the watch as a
 * one-point route (routes themselves: WearMainActivityTest).
 */
public class WearRouteJsonSerializerTest {

    /** What the watch does with the text (UntetherManager, TetheredRouteNavigator). */
    private static RouteWaypoints onTheWatch(RouteWaypoints sent) {
        String text = WearRouteJsonSerializer.routeWaypointsToJson(sent).toString();
        return WearRouteJsonSerializer.jsonToRouteWaypoints((JsonObject) new JsonParser().parse(text));
    }

    @Test
    public void poiSentToTheWatchArrivesAsOnePointRoute() {
        POI poi = new POI();
        poi.setName("Summit cairn");
        poi.setMapObjectId("poi-7");
        poi.setIcon("cairn");
        poi.setCoordinate(new VRLatLonCoordinate(54.4542, -3.2115));

        RouteWaypoints received = onTheWatch(WearRouteJsonSerializer.convertMapObjectToRoute(poi));

        assertEquals("Summit cairn", received.getRoute().getName());
        assertEquals("poi-7", received.getRoute().getMapObjectId());
        assertEquals(54.4542, received.getRoute().getBounds().getNorthEast().getLatitude(), 1e-9);
        assertEquals(1, received.count());
        RouteWaypoint point = received.getFirst();
        assertEquals("cairn", point.getIcon());
        assertFalse(point.isIconDefault());
        assertEquals(-3.2115, point.getCoordinate().getLongitude(), 1e-9);
    }
}
