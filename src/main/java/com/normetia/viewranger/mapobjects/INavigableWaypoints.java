package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.VRCoordinate;

/**
 * Waypoints are indexed from 0 to count() - 1, and getWaypoint returns null outside that range.
 */
public interface INavigableWaypoints<P extends INavigableMapObject>
{
	public int count();

	/**
	 * Gets the waypoint at the given index.
	 * Returns null if index is out of bounds
	 */
	public P getWaypoint( int index );

	public boolean isLast( P waypoint );
	/**
	 * The segment starts at lastIndex; indexes outside the range fall back to the nearest
	 * endpoint.
	 */
	public double distanceToRouteSegmentBlocking( VRCoordinate coord, int lastIndex );
	public int getNextInteresting(int index);
	public int getPreviousInteresting(int index);
	public double getLengthBetween( int startIndex, int endIndex );
}
