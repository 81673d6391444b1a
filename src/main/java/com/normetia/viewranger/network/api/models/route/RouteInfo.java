/*
 * Models one route as returned by the routes API, with nested category, author, difficulty and
 * surface data held in an embedded wrapper. Its getters unwrap those nested parts, returning null
 * or zero when the wrapper is absent. Beyond plain data it checks local storage for a saved copy,
 * formats the rating for display, matches short codes and turns the point list into RouteWaypoints
 * for the map layer.
 */
package com.normetia.viewranger.network.api.models.route;

import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.network.api.models.Difficulty;
import com.normetia.viewranger.network.api.models.LatLonPoint;
import com.normetia.viewranger.network.api.models.LatitudeLongitudePoint;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class RouteInfo implements Serializable {

	private String id;

	private String name;

	private String shortDescription;

	private String href;

	private String image;

	private String overviewImage;

    private String routeOnlyOverviewImage;

	private String lastModifiedDate;

	private String shortCode;

	private float length;

	private String location;

	private float rating;

	private String walkingTime;

	private int ratingCount;

	private int reviewCount;

	/**
	 * Author, category, difficulty and surface sit inside this wrapper, so every getter for them
	 * checks it for null first.
	 */
	private Embedded _embedded;

    private int price;

    private Media media;

    /**
     * Set from outside through setPage and never by the API fields themselves, so it records which
     * result page the route came from.
     */
    private int page;

	private HashMap<String, String> altitudeGraph;

	/**
	 * Kept as an int flag, and only the value 1 counts as watch compatible.
	 */
	private int isWatchRoute;

	private boolean isOwned;

	private LatitudeLongitudePoint startPoint;

    private String audio;

	private boolean hasAudio;

	private String supplyDate;

	private RouteAttributes[] routeAttributes;

	private RouteTags[] routeTags;

	private ArrayList<RouteReview> reviews;

	private String surfaceDescription;

	private int skylineRating;

	private LatLonPoint[] points;

	static class Embedded implements Serializable {
		public User author;
		public RouteCategory category;
		public Difficulty difficulty;
		public RouteSurface surface;
	}

	static class Media implements Serializable {
		public ArrayList<String> images;
	}

	public boolean isOwned() {
		return isOwned;
	}

    public String getAudio() {
        return audio;
    }

	public String getAltitudeGraph() {
		if (altitudeGraph == null || altitudeGraph.isEmpty())
			return null;

		// HashMap order is unspecified, so with several keys the graph returned is whichever entry
		// iteration yields first; with one entry it is that entry's value.
		String firstKey = altitudeGraph.keySet().iterator().next();
		return altitudeGraph.get(firstKey);
	}

	public ArrayList<String> getMediaImages() {
		return media == null ? null : media.images;
	}

	public User getAuthor() {
		return _embedded == null ? null : _embedded.author;
	}

	public RouteCategory getCategory() {
		return _embedded == null ? null : _embedded.category;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage()
	{
		return page;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getImage() {
		return image;
	}

	public String getOverviewImage() {
		return overviewImage;
	}

    public String getRouteOnlyOverviewImage() {
        return routeOnlyOverviewImage;
    }

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public float getLength() {
		return length;
	}

	public float getRating() {
		return rating;
	}

	/**
	 * Rounds to one decimal in the device locale, so a rating of 3.67 gives "3.7", or "3,7" where
	 * the comma is the decimal mark.
	 */
	public String getRatingForDisplay() {
		return String.format(Locale.getDefault(), "%.1f", rating);
	}

	public String getWalkingTime() {
		return walkingTime;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public String getLocation() {
		return location;
	}

	public int getDifficulty() {
		// Yields 0 when either the wrapper or its difficulty is missing, so 0 also serves as
		// "unknown".
		return (_embedded == null || _embedded.difficulty == null) ? 0 : _embedded.difficulty.getId();
	}

	public RouteSurface getRouteSurface() {
		return _embedded == null ? null : _embedded.surface;
	}

	public int getPrice() {
		return price;
	}

	public LatitudeLongitudePoint getStartPoint() {
		return startPoint;
	}

	public String getHref() {
		return href;
	}

    /**
     * Blocks the calling thread until the persistence lookup emits its first value, and any
     * exception from the lookup or the wait is swallowed and reported as false.
     */
    public boolean existsLocal() {
        try {
            VRRoute local = RoutesPersistenceController.loadRouteByServerId(getId()).toBlocking().first();
            if (local != null)
                return true;
        }
        catch (Exception e) {
        }
        return false;
    }

	public int getSkylineRating() {
		return skylineRating;
	}

	public boolean isRouteWatchCompatible() {
		return isWatchRoute == 1;
	}

	public boolean hasAudio() {
		return hasAudio;
	}

	/**
	 * Waypoints are added in the order of the points array; a null array yields an empty waypoint
	 * list that is still linked to a named Route.
	 */
	public RouteWaypoints toRouteWaypoints() {
		Route route = new Route();
		route.setName(name);
		RouteWaypoints rws = new RouteWaypoints();
		if (points != null) {
			for (LatLonPoint point: points)
				rws.addWaypoint(new RouteWaypoint(point.getCoordinate()));
		}
		rws.setRoute(route);
		// Runs after every waypoint has been added and linked, so the bounds are computed over the
		// full list.
		route.updateBounds(rws);

		return rws;
	}

	public RouteAttributes[] getRouteAttributesList()
	{
		return routeAttributes;
	}

	public RouteTags[] getRouteTags()
	{
		return routeTags;
	}

	public String getSurfaceDescription()
	{
		return surfaceDescription;
	}

	public ArrayList<RouteReview> getReviews()
	{
		return reviews;
	}

	public boolean matchingShortCode(String code)
	{
		// The comparison ignores case, so "ab12" matches a stored "AB12", and a null shortCode
		// gives false.
		return code.equalsIgnoreCase(shortCode);
	}

}
