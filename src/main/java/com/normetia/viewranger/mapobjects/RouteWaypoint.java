package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRCoordinate;
import com.google.gson.annotations.SerializedName;

public class RouteWaypoint extends MapObject implements INavigableMapObject, HasCoordinate
{
	private static final long serialVersionUID = 6646781690169377327L;
	
	@SerializedName("coordinate")
	private VRCoordinate mCoordinate = null;
	
	/**
	 * The list this waypoint was added to, set by RouteWaypoints. Not serialized, so it is null
	 * after deserialization, and then start/end never counts as interesting.
	 */
	transient RouteWaypoints mWaypoints = null;
	
	public RouteWaypoint()
	{
		super();
	}
	
	public RouteWaypoint( VRCoordinate coordinate )
	{
		this();
		setCoordinate( coordinate );
	}
	
	/** Returns the coordinate that this is located at */
	public VRCoordinate getCoordinate()
	{
		return mCoordinate;
	}
	
	public void setCoordinate( VRCoordinate coord )
	{
		mCoordinate = coord;
	}

	/** Tells the navigation engine if it should ignore this waypoint. */
	public boolean isInteresting()
	{
		// icon is shown
		boolean iconExists = !isIconDefault()
						  && getIcon() != null
						  && !(getIcon().equalsIgnoreCase("mrkr_empty")
						  || getIcon().equalsIgnoreCase("none")
						  || getIcon().equalsIgnoreCase("empty")
						  || getIcon().equalsIgnoreCase("shapingwaypoint")
						  || getIcon().equalsIgnoreCase("default")
						  || getIcon().equalsIgnoreCase("waypoint")
						  || getIcon().equalsIgnoreCase(""));

		// waypoint is the start or end of a route
		boolean isStartOrEnd = mWaypoints != null && (mWaypoints.isFirst( this ) || mWaypoints.isLast( this ));

		// name of waypoint exists, and is not just a number
		boolean nameExists = getName() != null
						  && getName().length() > 0
						  && !getName().matches("^.*([0-9]+)$");

		boolean descriptionExists = getDescription() != null && !getDescription().isEmpty();

		return nameExists || isStartOrEnd || iconExists || descriptionExists;
	}
	
	/** Gets the arrival alarm distance for this waypoint. */
	public int getArrivalAlarmDistance()
	{
		// Always -1 for route waypoints.
		return -1; // not used
	}
}
