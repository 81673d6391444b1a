/*
 * Holds the ordered waypoints of one route. setWaypoints and addWaypoint link each waypoint back
 * to this list, so RouteWaypoint.isInteresting can tell whether it is the first or last waypoint.
 * When a Route is attached, this list reports that route's coordinate and name, and setRoute
 * copies its id and modification date. Navigation helpers find interesting waypoints by linear
 * scans. Length queries go through a RouteStats object that is created lazily and reset whenever
 * the waypoints change.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.mapobjects.route_stats.RouteStats;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class RouteWaypoints extends MapObject implements INavigableWaypoints<RouteWaypoint> // implements Serializable important - that this is serializable
{
	private static final long serialVersionUID = -2585317326108107838L;

	/**
	 * Null until setWaypoints or addWaypoint runs; count, getWaypoint, getFirst and getLast treat
	 * null as empty, but getWaypoints returns it as null.
	 */
	@SerializedName("waypoints")
	private ArrayList<RouteWaypoint> mWaypoints = null;
	
	@Expose(deserialize= false, serialize = false)
	private Route mRoute = null;
	
	/**
	 * volatile so that a RouteStats created on one thread is seen by others.
	 */
	@Expose(deserialize= false, serialize = false)
	private volatile RouteStats mRouteStats = null;
	
	public RouteWaypoints()
	{
		super();
	}
	
	public RouteWaypoints( Route route )
	{
		this();
		setRoute( route );
	}
	
	public void setRoute( Route route )
	{
		// The id and modification date are copied at this moment, so later changes to the route
		// are not mirrored; route must not be null.
		mRoute = route;
		setMapObjectId( mRoute.getMapObjectId() );
		setModDate( mRoute.getModDate() );
	}

	public Route getRoute()
	{
		return mRoute;
	}

	public void setWaypoints( Collection<RouteWaypoint> waypoints )
	{
		// Copies the caller's collection, so later changes to it do not affect this list.
		mWaypoints = new ArrayList<RouteWaypoint>( waypoints );
		for (RouteWaypoint wp : mWaypoints)
			wp.mWaypoints = this;
		// Cached stats depend on the waypoint list, so they are cleared after every change.
		resetStats();
	}

	public void setMapObjectsAsWaypoints( Collection<MapObject> mapObjects )
	{
		ArrayList<RouteWaypoint> waypoints = new ArrayList<RouteWaypoint>();
		for (MapObject mapObject : mapObjects)
		{
			// Objects of other MapObject types are dropped, so an input with no waypoints leaves
			// an empty list rather than null.
			if ( mapObject instanceof RouteWaypoint )
				waypoints.add( (RouteWaypoint)mapObject );
		}
		setWaypoints( waypoints );
	}

	public void addWaypoint( RouteWaypoint wp )
	{
		if ( mWaypoints == null )
			mWaypoints = new ArrayList<RouteWaypoint>();
		mWaypoints.add( wp );
		wp.mWaypoints = this;
		resetStats();
	}

	/** Gets waypoints of this route. */
	public ArrayList<RouteWaypoint> getWaypoints()
	{
		return mWaypoints;
	}
	
	/**
	 * Gets the waypoint at the given index.
	 * Returns null if index is out of bounds
	 */
	public RouteWaypoint getWaypoint( int index )
	{
		if (mWaypoints == null)
		{
			return null;
		}
		else
		{
			// With 3 waypoints, index 3 or -1 returns null.
			if ( index >= 0 && index < mWaypoints.size() )
				return mWaypoints.get( index );
			else
				return null;
		}
	}
	
	/** Gets first waypoint */
	public RouteWaypoint getFirst()
	{
		if ( mWaypoints == null || mWaypoints.isEmpty() )
			return null;
		return mWaypoints.get( 0 );
	}
	
	/** Gets last waypoint */
	public RouteWaypoint getLast()
	{
		if ( mWaypoints == null || mWaypoints.isEmpty() )
			return null;
		return mWaypoints.get( mWaypoints.size() - 1 );
	}
	
	/** Tells if first waypoint */
	public boolean isFirst( RouteWaypoint waypoint )
	{
		if ( waypoint == null )
			return false;
		RouteWaypoint firstWaypoint = getFirst();
		// Compares by reference, so only the same instance counts as first.
		return firstWaypoint != null && firstWaypoint == waypoint;
	}

	/** Tells if last waypoint */
	public boolean isLast( RouteWaypoint waypoint )
	{
		if ( waypoint == null )
			return false;
		RouteWaypoint lastWaypoint = getLast();
		return lastWaypoint != null && lastWaypoint == waypoint;
	}

	/** Index of the given waypoint in this route, or -1. */
	public int getIndex( RouteWaypoint waypoint )
	{
		return mWaypoints == null ? -1 : mWaypoints.indexOf( waypoint );
	}

	/** The waypoints navigation stops at (the interesting ones), in route order. */
	public ArrayList<RouteWaypoint> getNavigationTargets()
	{
		ArrayList<RouteWaypoint> targets = new ArrayList<RouteWaypoint>();
		// Starts at 0 and resumes one past each hit until -1 comes back. E.g. interesting at 0 and
		// 3 gives 0, then getNextInteresting(1)=3, then getNextInteresting(4)=-1. With no list,
		// the loop never runs and the result is empty.
		for (int i = getNextInteresting( 0 ); i >= 0; i = getNextInteresting( i + 1 ))
			targets.add( mWaypoints.get( i ) );
		return targets;
	}

	public int count()
	{
		if (mWaypoints == null)
			return 0;
		else
			return mWaypoints.size();
	}
	
	/** Gets index of last waypoint. (This is count -1) */
	public int lastIndex()
	{
		if (mWaypoints == null)
			return -1;
		else
			return mWaypoints.size() - 1;
	}
	
	/** Gets distance in meters of given coordinate to closest line between given waypoints. */
	public double distanceToRouteSegmentBlocking( VRCoordinate coord, int endWaypointIndex )
	{
		// Indices at or past count-1 fall back to the distance to the last waypoint, and negative
		// indices to the first. Otherwise it measures to the segment from endWaypointIndex to
		// endWaypointIndex+1; e.g. with count 4, index 1 uses segment 1–2 and index 3 uses
		// waypoint 3.
		if (endWaypointIndex >= count() - 1)
			return coord.distanceTo( getWaypoint( count() - 1 ) );
		else if (endWaypointIndex < 0 )
			return coord.distanceTo( getWaypoint( 0 ) );
		else
			return VRCoordinate.getDistanceToLineSegment( coord,
					getWaypoint( endWaypointIndex ).getCoordinate(), getWaypoint( endWaypointIndex + 1 ).getCoordinate() );
	}
	
	public int getNextInteresting(int index)
	{
		// A negative index is clamped to 0; null entries are skipped, and -1 means none at or
		// after start.
		int start = Math.max( index, 0 );
		ArrayList<RouteWaypoint> waypoints = getWaypoints();
		if (waypoints == null)
			return -1;
		
		for (int i = start; i < waypoints.size(); i++)
		{
			if (i < waypoints.size())
			{
				RouteWaypoint waypoint = waypoints.get( i );
				if (waypoint != null && waypoint.isInteresting())
				{	
					return i;
				}
			}
		}
		
		return -1;
	}

	public int getPreviousInteresting(int index)
	{
		ArrayList<RouteWaypoint> waypoints = getWaypoints();
		if (waypoints == null)
			return -1;
		
		// Scans downward; positions past the end are skipped, so index 10 with 4 waypoints
		// effectively starts at 3.
		for (int i = index; i >= 0; i--)
		{
			if (i < waypoints.size())
			{
				RouteWaypoint waypoint = waypoints.get( i );
				if (waypoint != null && waypoint.isInteresting())
				{
					return i;
				}
			}
		}
		
		return -1;
	}

	@Override
	public double getLengthBetween( int startIndex, int endIndex )
	{
		// Lengths come from the lazily created RouteStats, with the indices passed through
		// unchanged.
		return getRouteStats().getLengthBetweenBlocking( startIndex, endIndex );
	}

	public VRCoordinate getCoordinate()
	{
		if( mRoute != null )
		{
			return mRoute.getCoordinate();
		}
		return null;
	}

	public String getName()
	{
		// While a route is attached, its name wins and setName on this object has no visible
		// effect.
		if( mRoute != null )
		{
			return mRoute.getName();
		}
		return super.getName();
	}

	private void resetStats()
	{
		// Without a stats object there is no cache to clear.
		if( mRouteStats != null )
		{
			mRouteStats.resetCachedStats();
		}
	}
	
	public RouteStats getRouteStats()
	{
		if( mRouteStats == null )
		{
			mRouteStats = new RouteStats( this );
		}
		return mRouteStats;
	}

}
