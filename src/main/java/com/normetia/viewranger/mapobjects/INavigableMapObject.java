/*
 * Contract for a map object that navigation can target: it has a coordinate, an interesting flag
 * and an arrival alarm distance.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRCoordinate;

public interface INavigableMapObject extends HasCoordinate
{
	public boolean isInteresting();
	public int getArrivalAlarmDistance();

	/** Gets coordinate of this waypoint */
	public VRCoordinate getCoordinate();
}
