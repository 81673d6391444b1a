/*
 * Converts routes and their waypoints to and from Gson JSON trees, and loads them back from UTF-8
 * files. The writers build an object with optional "route" and "points" keys, and one shared
 * helper writes the common map-object fields for both the route and each waypoint. The readers
 * mirror that layout: optional keys that are missing or JSON null are skipped, but nested values
 * such as lat and lon must be present. convertMapObjectToRoute builds the same structure from a
 * single map object, as a one-waypoint route.
 */
package com.normetia.viewranger.wearcommunication.requests.mapobject;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class WearRouteJsonSerializer {

    /**
     * The route is added only when present, and points only when the list is non-null. An empty
     * list still yields an empty "points" array, so a reader can tell "no list" from "empty list".
     */
    public static JsonObject routeWaypointsToJson(RouteWaypoints waypoints) {
        JsonObject jsonObject = new JsonObject();
        if (waypoints.getRoute() != null) {
            jsonObject.add("route", routeToJson(waypoints.getRoute()));
        }
        ArrayList<RouteWaypoint> points = waypoints.getWaypoints();
        if (points != null) {
            JsonArray jsonArray = new JsonArray();
            for (RouteWaypoint point : points) {
                JsonObject obj = new JsonObject();
                writeRouteWaypointToJson(obj, point);
                jsonArray.add(obj);
            }
            jsonObject.add("points", jsonArray);
        }

        return jsonObject;
    }

    public static JsonObject routeToJson(Route route) {
        JsonObject jsonObject = new JsonObject();
        writeRouteToJson(jsonObject, route);
        return jsonObject;
    }

    /**
     * Shared fields are written first, then bounds, which are always written. Coordinate and
     * persisted stats are written only when non-null. The method returns the object it was given,
     * which lets routeToJson return it directly.
     */
    public static JsonObject writeRouteToJson(JsonObject object, Route route) {
        writeMapObjectToJson(object, route);
        object.add("bounds", coordinatRectToJson(route.getBounds()));
        if (route.getCoordinate() != null)
        object.add("coordinate", coordinateToJson(route.getCoordinate()));
        if (route.getPersistedStats() != null) {
            object.add("persistedStats", route.getPersistedStats().toJson());
        }
        return object;
    }

    /**
     * Each waypoint carries its own coordinate next to the shared fields, and jsonToRouteWaypoints
     * reads it back from the same key.
     */
    public static void writeRouteWaypointToJson(JsonObject object, RouteWaypoint waypoint) {
        writeMapObjectToJson(object, waypoint);
        object.add("coordinate", coordinateToJson(waypoint.getCoordinate()));
    }

    /**
     * Writes the eight keys that readMapObjectFromJson looks for. Gson's addProperty stores a null
     * value as JSON null, which is why the reader checks isJsonNull before converting.
     */
    public static void writeMapObjectToJson(JsonObject object, MapObject mapObject) {
        object.addProperty("name", mapObject.getName());
        object.addProperty("icon", mapObject.getIcon());
        object.addProperty("iconIsDefault", mapObject.isIconDefault());
        object.addProperty("mapObjectId", mapObject.getMapObjectId());
        object.addProperty("description", mapObject.getDescription());
        object.addProperty("headerImage", mapObject.getHeaderImage());
        object.addProperty("modDate", mapObject.getModDate());
        object.add("properties", mapObject.getProperties().getJson());
    }

    /**
     * Both corners are stored as four flat numbers. For example, a north-east corner of (52.1,
     * 0.3) becomes northEastLat 52.1 and northEastLon 0.3; jsonToRoute reads back the same four
     * keys.
     */
    public static JsonObject coordinatRectToJson(VRCoordinateRect bounds) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("northEastLat", bounds.getNorthEast().getLatitude());
        jsonObject.addProperty("northEastLon", bounds.getNorthEast().getLongitude());
        jsonObject.addProperty("southWestLat", bounds.getSouthWest().getLatitude());
        jsonObject.addProperty("southWestLon", bounds.getSouthWest().getLongitude());
        return jsonObject;
    }

    public static JsonObject coordinateToJson(VRCoordinate coordinate) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("lat", coordinate.getLatitude());
        jsonObject.addProperty("lon", coordinate.getLongitude());
        return jsonObject;
    }

    /**
     * Reads what routeWaypointsToJson wrote. The wrapper takes the route's id and mod date.
     */
    public static RouteWaypoints jsonToRouteWaypoints(JsonObject json) {
        RouteWaypoints routeWaypoints = new RouteWaypoints();
        if (json.has("route") && json.get("route").isJsonObject()) {
            routeWaypoints.setRoute(jsonToRoute(json.getAsJsonObject("route")));
        }
        if (json.has("points") && json.get("points").isJsonArray()) {
            // Each element must be an object, or getAsJsonObject throws. Waypoints are added in
            // array order.
            for (JsonElement element : json.getAsJsonArray("points")) {
                JsonObject obj = element.getAsJsonObject();
                RouteWaypoint waypoint = new RouteWaypoint();
                readMapObjectFromJson(obj, waypoint);
                // getAsJsonObject returns null for a missing key, and jsonToCoordinate maps that
                // to a null coordinate instead of throwing.
                waypoint.setCoordinate(jsonToCoordinate(obj.getAsJsonObject("coordinate")));
                routeWaypoints.addWaypoint(waypoint);
            }
        }
        return routeWaypoints;
    }

    /**
     * Reads what routeToJson wrote.
     */
    public static Route jsonToRoute(JsonObject json) {
        Route route = new Route();
        readMapObjectFromJson(json, route);
        if (json.has("bounds") && json.get("bounds").isJsonObject()) {
            JsonObject bounds = json.getAsJsonObject("bounds");
            // The constructor receives the south-west corner first and the north-east corner
            // second, each as latitude then longitude. All four keys must be present, or
            // getAsDouble fails.
            route.setBounds(new VRCoordinateRect(
                    bounds.get("southWestLat").getAsDouble(), bounds.get("southWestLon").getAsDouble(),
                    bounds.get("northEastLat").getAsDouble(), bounds.get("northEastLon").getAsDouble()));
        }
        if (json.has("coordinate") && json.get("coordinate").isJsonObject()) {
            route.setCoordinate(jsonToCoordinate(json.getAsJsonObject("coordinate")));
        }
        // Only the length is restored. A missing or null length still attaches a stats object,
        // with its length left unset.
        if (json.has("persistedStats") && json.get("persistedStats").isJsonObject()) {
            PersistedRouteStats stats = new PersistedRouteStats();
            JsonElement length = json.getAsJsonObject("persistedStats").get("length");
            if (length != null && !length.isJsonNull()) {
                stats.setLength(length.getAsDouble());
            }
            route.setPersistedStats(stats);
        }
        return route;
    }

    /**
     * Both file loaders go through readJsonFile, so they fail the same way: an IOException for
     * read errors, or a Gson exception for malformed or non-object JSON.
     */
    public static Route fileToRoute(File file) throws IOException {
        return jsonToRoute(readJsonFile(file));
    }

    public static RouteWaypoints fileToRouteWaypoints(File file) throws IOException {
        return jsonToRouteWaypoints(readJsonFile(file));
    }

    /**
     * Reads the fields writeMapObjectToJson wrote; a JSON null or missing field is left unset.
     * Properties are boolean or integer values.
     */
    public static void readMapObjectFromJson(JsonObject object, MapObject mapObject) {
        mapObject.setName(getString(object, "name"));
        mapObject.setIcon(getString(object, "icon"));
        // The boolean and the mod date are set only when the key is present and not null;
        // otherwise the object keeps its current value.
        if (object.has("iconIsDefault") && !object.get("iconIsDefault").isJsonNull()) {
            mapObject.setIconIsDefault(object.get("iconIsDefault").getAsBoolean());
        }
        mapObject.setMapObjectId(getString(object, "mapObjectId"));
        mapObject.setDescription(getString(object, "description"));
        mapObject.setHeaderImage(getString(object, "headerImage"));
        if (object.has("modDate") && !object.get("modDate").isJsonNull()) {
            mapObject.setModDate(object.get("modDate").getAsLong());
        }
        if (object.has("properties") && object.get("properties").isJsonObject()) {
            // A property value is kept only if it is a JSON boolean or number; strings, nulls,
            // arrays and nested objects are skipped. Numbers are read with getAsInt, so a stored 5
            // comes back as the int 5.
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("properties").entrySet()) {
                JsonElement value = entry.getValue();
                if (!value.isJsonPrimitive()) {
                    continue;
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    mapObject.getProperties().put(entry.getKey(), primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    mapObject.getProperties().put(entry.getKey(), primitive.getAsInt());
                }
            }
        }
    }

    public static VRCoordinate jsonToCoordinate(JsonObject json) {
        if (json == null) {
            return null;
        }
        return new VRLatLonCoordinate(json.get("lat").getAsDouble(), json.get("lon").getAsDouble());
    }

    /**
     * A missing key and a JSON null both give null. Any other primitive comes back in string form,
     * so the number 7 reads as "7".
     */
    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject readJsonFile(File file) throws IOException {
        // The bytes are decoded explicitly as UTF-8 rather than with the platform default, so
        // non-ASCII names read back as they were written. A top level that is not an object makes
        // getAsJsonObject throw.
        String text = new String(FileUtils.readFileToByteArray(file), "UTF-8");
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * The route's bounds are built from the single coordinate. Name and description are copied to
     * both the route and the waypoint, while the id and mod date go to the route and the wrapper
     * only.
     */
    public static RouteWaypoints convertMapObjectToRoute(MapObject mapObject) {
        RouteWaypoints routeWaypoints = new RouteWaypoints();

        Route route = new Route();
        route.setBounds(VRCoordinateRect.fromCoordinates(mapObject.getCoordinate()));
        route.setName(mapObject.getName());
        route.setDescription(mapObject.getDescription());
        route.setMapObjectId(mapObject.getMapObjectId());
        route.setModDate(mapObject.getModDate());

        RouteWaypoint routeWaypoint = new RouteWaypoint();
        routeWaypoint.setCoordinate(mapObject.getCoordinate());
        routeWaypoint.setName(mapObject.getName());
        routeWaypoint.setDescription(mapObject.getDescription());
        // The icon is set only on the waypoint, and it is marked non-default whatever the source's
        // flag says.
        routeWaypoint.setIcon(mapObject.getIcon());
        routeWaypoint.setIconIsDefault(false);

        routeWaypoints.addWaypoint(routeWaypoint);
        routeWaypoints.setRoute(route);
        routeWaypoints.setModDate(mapObject.getModDate());
        routeWaypoints.setMapObjectId(mapObject.getMapObjectId());

        return routeWaypoints;
    }
}
