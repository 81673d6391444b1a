/*
 * A route is a map object with a representative coordinate, a bounding rectangle and persisted
 * route statistics. Gson reads and writes the coordinate and bounds under fixed JSON names. Its
 * waypoints live in a separate RouteWaypoints object, which reads this route's name, coordinate,
 * id and modification date. The bounds are either set directly or recomputed from such a list.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

public class Route extends MapObject implements Serializable
{
	private static final long serialVersionUID = -6460926928676839862L;

	//Expose coordinate to gson serialization.
	@SerializedName("coordinate")
	VRCoordinate mCoordinate = null;
	
	//Expose bounds to gson serialization.
	@SerializedName("bounds")
	VRCoordinateRect mBounds = null;
	
	//Route stats that are persisted
	PersistedRouteStats mPersistedStats = null;
	
	/** Gets coordinate */
	public VRCoordinate getCoordinate()
	{
		return mCoordinate;
		
	}

	public void setCoordinate( VRCoordinate coord )
	{
		mCoordinate = coord;
	}

	/** Gets bounds of this route. */
	public VRCoordinateRect getBounds()
	{
		return mBounds;
	}

	/**
	 * setBounds and updateBounds write the same field, so whichever runs last decides the bounds.
	 */
	public void setBounds(VRCoordinateRect rect)
	{
		mBounds = rect;
	}
	
    public void updateBounds(RouteWaypoints waypoints)
    {
    	// The raw Collection cast hands the RouteWaypoint list to a method that takes coordinate
    	// holders; the result replaces any bounds set earlier.
    	mBounds = VRCoordinateRect.fromHasCoordinates((Collection) waypoints.getWaypoints());
    }

	public void setPersistedStats( PersistedRouteStats persistedStats )
	{
		mPersistedStats = persistedStats;
	}

	public PersistedRouteStats getPersistedStats()
	{
		return mPersistedStats;
	}
}
