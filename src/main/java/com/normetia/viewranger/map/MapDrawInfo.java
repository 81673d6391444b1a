/*
 * Mutable holder for per-draw map values: metres and map units per pixel, tile size, step, centre,
 * visible bounds, edge easting and northing, and an interaction flag.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;

public class MapDrawInfo {
    public double tileSizeMeters;
    public double metersPerPixel;
    public double mapUnitsPerPixel;
    public int step;
    public VRCoordinate center;
    public VRCoordinateRect visibleBounds;
    public double leftEasting = -1;
    public double bottomNorthing = -1;
	public boolean ongoingInteraction;
}
