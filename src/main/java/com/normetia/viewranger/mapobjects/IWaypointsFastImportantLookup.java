/*
 * Lets callers ask whether the waypoint at a given index is interesting, using only that index.
 */
package com.normetia.viewranger.mapobjects;

public interface IWaypointsFastImportantLookup
{
	public boolean isInteresting( int index );
}
