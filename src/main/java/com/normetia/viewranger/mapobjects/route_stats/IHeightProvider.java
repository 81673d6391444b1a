/*
 * Declares a blocking height lookup for a coordinate, with flags for sounding lookup and quality
 * checking.
 */
package com.normetia.viewranger.mapobjects.route_stats;

import com.normetia.viewranger.VRCoordinate;

public interface IHeightProvider {
	public double getHeightBlocking(VRCoordinate p, boolean withSoundingLookup);

	public double getHeightBlocking(VRCoordinate p, boolean withSoundingLookup, boolean withQualityCheck);
}
