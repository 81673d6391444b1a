/*
 * Models an axis-aligned geographic box held as a south-west and a north-east corner. Factories
 * build it from points, other boxes, a centre plus a distance or zoom level, or easting/northing
 * grid bounds. Queries such as contains, intersects and distanceTo read the four edge values
 * through the corner getters. The lat/lon factories order corners with min and max, while the
 * two-corner constructors store corners as given. Every transforming method returns a new
 * rectangle (expandToMinSize may return this) and leaves the stored corners unchanged.
 */
package com.normetia.viewranger;

import java.io.Serializable;
import java.util.Collection;

public class VRCoordinateRect implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only these two corners are stored; the south-east and north-west corners are rebuilt from
	 * them on each call.
	 */
	private VRCoordinate mSouthWest = null;
	private VRCoordinate mNorthEast = null;
	
	public VRCoordinateRect(double aLatSW, double aLongSW, double aLatNE, double aLongNE) {
		// Min and max let callers pass the corners in any order, so mSouthWest gets the lower
		// latitude and longitude of each pair.
		mSouthWest = new VRLatLonCoordinate(Math.min(aLatSW,aLatNE), Math.min(aLongSW, aLongNE));
		mNorthEast = new VRLatLonCoordinate(Math.max(aLatNE,aLatSW), Math.max(aLongNE, aLongSW));
	}
	
	/**
	 * Stores the corners as given, without reordering, so the caller must pass them the right way
	 * round.
	 */
	public VRCoordinateRect(VRCoordinate aSouthWest, VRCoordinate aNorthEast) {
		mSouthWest = aSouthWest;
		mNorthEast = aNorthEast;
	}
	
	/**
	 * Gives a rectangle of zero size, with both fields referring to the same coordinate object.
	 */
	public VRCoordinateRect(VRCoordinate aCommonCorner) {
		mSouthWest = aCommonCorner;
		mNorthEast = aCommonCorner;
	}
	
	public VRCoordinateRect(VRRectangle rect, short country) {
		// Orders left/right and bottom/top so the south-west corner gets the smaller easting and
		// northing, both in the given country's grid.
		this (
				new VRENCoordinate(Math.min(rect.left, rect.right),Math.min(rect.bottom,rect.top),country),
				new VRENCoordinate(Math.max(rect.left, rect.right),Math.max(rect.bottom,rect.top),country));
	}
	
	/**
	 * x is longitude and y latitude; the corners are put in order.
	 */
	public VRCoordinateRect(VRDoubleRectangle rect) {
		// rect.top and rect.bottom go in as latitudes and left and right as longitudes, and the
		// delegated constructor sorts them.
		this(rect.top, rect.left, rect.bottom, rect.right);
	}
	
	/* Create a rectangle around the specified points */
	public static VRCoordinateRect fromCoordinates(VRCoordinate... coords) {
		// NaN means no value yet, so the first coordinate sets all four bounds; with no
		// coordinates all four stay NaN and the corners are NaN.
		double southLatitude = Double.NaN;
		double westLongitude = Double.NaN;
		double northLatitude = Double.NaN;
		double eastLongitude = Double.NaN;
		for (VRCoordinate c : coords) {
			if (Double.isNaN(southLatitude) || c.getLatitude() < southLatitude) {
				southLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(westLongitude) || c.getLongitude() < westLongitude) {
				westLongitude = c.getLongitude();
			}
			
			if (Double.isNaN(northLatitude) || c.getLatitude() > northLatitude) {
				northLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(eastLongitude) || c.getLongitude() > eastLongitude) {
				eastLongitude = c.getLongitude();
			}
			
		}
		return new VRCoordinateRect(southLatitude, westLongitude, northLatitude, eastLongitude);
	}
	
	/* Create a square centered at the specified point, extending the specified distance in each direction */
	public static VRCoordinateRect fromCenterAndRadius(VRCoordinate center, double radius) {
		// A step of radius·√2 along the 225° and 45° diagonals moves about radius south and west,
		// or north and east, so each side is about 2·radius; for radius 1000 m each diagonal step
		// is about 1414.2 m.
		return new VRCoordinateRect(center.getPointInDirectionRadians(Math.toRadians(225.0), Math.sqrt(2) * radius),
				center.getPointInDirectionRadians(Math.toRadians(45.0), radius * Math.sqrt(2)));
	}
	
	/** Create an abstract rectangle from center and zoom. Uses Google map's way of converting zoom level into a width.
	 * Zoom level 1 corresponds to a square that is ~40k km wide (which is roughly the circumference of the earth).
	 * Each zoom level after that divides the square size by two. */
	public static VRCoordinateRect fromCenterAndZoom(VRCoordinate center, int zoom) {
		// Zoom 1 gives 40,075,000 and zoom 3 gives 40,075,000/4 = 10,018,750; half of this is
		// passed on as the radius, so the square's side matches the computed width.
		double radius = 4.0075E07 / Math.pow(2, zoom-1);
		return fromCenterAndRadius(center, radius / 2);
	}
	
	/**
	 * Builds the same NaN-seeded bounding box as the varargs overload, but from a collection.
	 */
	public static VRCoordinateRect fromCoordinates(Collection<VRCoordinate> coords) {
		double southLatitude = Double.NaN;
		double westLongitude = Double.NaN;
		double northLatitude = Double.NaN;
		double eastLongitude = Double.NaN;
		for (VRCoordinate c : coords) {
			if (Double.isNaN(southLatitude) || c.getLatitude() < southLatitude) {
				southLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(westLongitude) || c.getLongitude() < westLongitude) {
				westLongitude = c.getLongitude();
			}
			
			if (Double.isNaN(northLatitude) || c.getLatitude() > northLatitude) {
				northLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(eastLongitude) || c.getLongitude() > eastLongitude) {
				eastLongitude = c.getLongitude();
			}
			
		}
		return new VRCoordinateRect(southLatitude, westLongitude, northLatitude, eastLongitude);
	}
	
	/**
	 * Only the northings are ordered; left and right are used as the western and eastern eastings
	 * as they stand.
	 */
	public static VRCoordinateRect fromENBounds(VRRectangle rect, short country) {
		final int maxNorthing = Math.max(rect.bottom, rect.top);
		final int minNorthing = Math.min(rect.bottom, rect.top);
		VRCoordinate coordSW = new VRENCoordinate(rect.left, minNorthing, country);
		VRCoordinate coordNE = new VRENCoordinate(rect.right, maxNorthing, country);
		return new VRCoordinateRect(coordSW, coordNE);
	}
	
	public static VRCoordinateRect fromHasCoordinates(Collection<HasCoordinate> hasCoords) {
		double southLatitude = Double.NaN;
		double westLongitude = Double.NaN;
		double northLatitude = Double.NaN;
		double eastLongitude = Double.NaN;
		for (HasCoordinate hc : hasCoords) {
			VRCoordinate c = hc.getCoordinate();
			// Items without a coordinate are skipped, so a collection in which no item has one
			// gives NaN bounds.
			if (c == null) 
				continue;
			if (Double.isNaN(southLatitude) || c.getLatitude() < southLatitude) {
				southLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(westLongitude) || c.getLongitude() < westLongitude) {
				westLongitude = c.getLongitude();
			}
			
			if (Double.isNaN(northLatitude) || c.getLatitude() > northLatitude) {
				northLatitude = c.getLatitude();
			}
			
			if (Double.isNaN(eastLongitude) || c.getLongitude() > eastLongitude) {
				eastLongitude = c.getLongitude();
			}
			
		}

		return new VRCoordinateRect(southLatitude, westLongitude, northLatitude, eastLongitude);
	}

	/**
	 * Takes the union of the rectangles, with the lowest south and west and the highest north and
	 * east, seeded with NaN as in fromCoordinates; passing no rectangles gives NaN bounds.
	 */
	public static VRCoordinateRect fromRects(VRCoordinateRect ... rects) {
		double lowestSouthLatitude = Double.NaN;
		double lowestWestLongitude = Double.NaN;
		double highestNorthLatitude = Double.NaN;
		double highestEastLongitude = Double.NaN;
		for (VRCoordinateRect rect : rects) {
			if (Double.isNaN(lowestSouthLatitude) || rect.getSouthLatitude() < lowestSouthLatitude) {
				lowestSouthLatitude = rect.getSouthLatitude();
			}
			
			if (Double.isNaN(lowestWestLongitude) || rect.getWestLongitude() < lowestWestLongitude) {
				lowestWestLongitude = rect.getWestLongitude();
			}
			
			if (Double.isNaN(highestNorthLatitude) || rect.getNorthLatitude() > highestNorthLatitude) {
				highestNorthLatitude = rect.getNorthLatitude();
			}
			
			if (Double.isNaN(highestEastLongitude) || rect.getEastLongitude() > highestEastLongitude) {
				highestEastLongitude = rect.getEastLongitude();
			}
		}
		return new VRCoordinateRect(lowestSouthLatitude, lowestWestLongitude, highestNorthLatitude, highestEastLongitude);
	}

	/**
	 * The derived corners are built fresh as lat/lon coordinates from the stored corners' values
	 * on each call.
	 */
	public VRCoordinate getSouthEast() {
		return new VRLatLonCoordinate(mSouthWest.getLatitude(),mNorthEast.getLongitude());
	}
	public VRCoordinate getNorthWest() {
		return new VRLatLonCoordinate(mNorthEast.getLatitude(),mSouthWest.getLongitude());
	}
	
	public VRCoordinate getSouthWest() {
		return mSouthWest;
	}

	public VRCoordinate getNorthEast() {
		return mNorthEast;
	}
	
	public double getWestLongitude () {
		// Each edge takes the min or max of the two corners on that side, read through the corner
		// getters.
		return Math.min(getNorthWest().getLongitude(), getSouthWest().getLongitude());
	}
	
	public double getEastLongitude() {
		return Math.max(getNorthEast().getLongitude(), getSouthEast().getLongitude());
	}
	
	public double getNorthLatitude() {
		return Math.max(getNorthEast().getLatitude(), getNorthWest().getLatitude());
	}

	public double getSouthLatitude() {
		return Math.min(getSouthEast().getLatitude(), getSouthWest().getLatitude());
	}

	/**
	 * All four corners are converted because a lat/lon box need not map to an upright box in the
	 * grid. The outer extent is taken, and the int cast drops each value's fraction.
	 */
	public VRRectangle getENRect(short country) {
		VRDoublePoint nw = getNorthWest().getEN(country);
		VRDoublePoint ne = getNorthEast().getEN(country);
		VRDoublePoint sw = getSouthWest().getEN(country);
		VRDoublePoint se = getSouthEast().getEN(country);
		return new VRRectangle(
				(int)Math.min(nw.x, sw.x), 
				(int)Math.min(sw.y, se.y),
				(int)Math.max(ne.x, se.x),
				(int)Math.max(nw.y, ne.y));
	}

	public boolean contains(VRCoordinateRect aRect) {
		// Edges count as inside, so a rectangle equal to this one is contained.
		return aRect.getWestLongitude() >= getWestLongitude() 
			&& aRect.getEastLongitude() <= getEastLongitude()  
			&& aRect.getSouthLatitude() >= getSouthLatitude()
			&& aRect.getNorthLatitude() <= getNorthLatitude();
	}
	
	public boolean contains(VRCoordinate aCoord) {
		return aCoord.getLongitude() >= getWestLongitude()
			&& aCoord.getLongitude() <= getEastLongitude()
			&& aCoord.getLatitude() >= getSouthLatitude()
			&& aCoord.getLatitude() <= getNorthLatitude();	
	}
	
	public boolean intersects(VRCoordinateRect aRect) {
		// The comparisons are strict, so rectangles that only share an edge or a corner still
		// intersect.
		if (getWestLongitude() > aRect.getEastLongitude())
			return false;
		if (getEastLongitude() < aRect.getWestLongitude())
			return false;
		if (getNorthLatitude() < aRect.getSouthLatitude())
			return false;
		if (getSouthLatitude() > aRect.getNorthLatitude())
			return false;
		return true;
	}
	
	public double distanceTo(VRCoordinate aCoord) {
		// Points inside or on an edge are at distance zero; otherwise the result is the smallest
		// distance to any of the four corners, as given by each corner's distanceTo.
		if (contains(aCoord)) 
			return 0;
		double distancesSquared[] = { 
				getNorthEast().distanceTo(aCoord),
				getNorthWest().distanceTo(aCoord),
				getSouthEast().distanceTo(aCoord),
				getSouthWest().distanceTo(aCoord)};
		return Math.min(Math.min(distancesSquared[0], distancesSquared[1]), Math.min(distancesSquared[2], distancesSquared[3]));
	}
	
	public VRLatLonCoordinate center() {
		return new VRLatLonCoordinate(
				(getNorthLatitude() + getSouthLatitude()) / 2,
				(getWestLongitude() + getEastLongitude()) / 2); 
	}
	
	public double widthLon() {
		// Equals the north-east longitude minus the south-west longitude in degrees, because the
		// south-east corner takes the north-east longitude.
		return getSouthEast().getLongitude() - getSouthWest().getLongitude(); 
	}
	
	public double heightLat() {
		// Equals the north-east latitude minus the south-west latitude in degrees, because the
		// north-west corner takes the north-east latitude.
		return getNorthWest().getLatitude() - getSouthWest().getLatitude();
	}
	
	public double width() {
		// Uses the larger of the north and south edge lengths as measured by distanceTo.
		return Math.max(
				getNorthEast().distanceTo(getNorthWest()),
				getSouthEast().distanceTo(getSouthWest()));
	}
	
	public double height() {
		return Math.max(
				getNorthEast().distanceTo(getSouthEast()),
				getNorthWest().distanceTo(getSouthWest()));
	}
	
	public VRCoordinateRect multiply(double widthfactor, double heightFactor) {
		// The growth in degrees is split evenly between both sides. A width of 2° with factor 1.5
		// grows by 1°, so expand moves each side out 0.5° and the new width is 3°. A factor below
		// 1 gives a negative difference and shrinks the box.
		double widthDifference = widthLon() * widthfactor - widthLon();
		double heightDifference = heightLat() * heightFactor - heightLat();			
		
		return expand(widthDifference / 2, heightDifference / 2);		
	}
	
	public VRCoordinateRect expand(double xDiff, double yDiff) {
		// Works on the stored corners, and the new corners are lat/lon coordinates even when this
		// rectangle was built from easting/northing ones.
		double swLat = mSouthWest.getLatitude() - yDiff;
		double swLon = mSouthWest.getLongitude() - xDiff;
		double neLat = mNorthEast.getLatitude() + yDiff;
		double neLon = mNorthEast.getLongitude() + xDiff;
		
		return new VRCoordinateRect(
				new VRLatLonCoordinate(swLat, swLon), 
				new VRLatLonCoordinate(neLat, neLon));
	}
	
	public VRCoordinateRect expandMeters(double expandDistance) {
		double neAz = Math.toRadians(45.0);
		// Uses the same √2 diagonal step as fromCenterAndRadius, so each edge moves outward by
		// about expandDistance.
		VRCoordinate ne = mNorthEast.getPointInDirectionRadians(neAz, Math.sqrt(2) * expandDistance);

		double swAz = Math.toRadians(225.0);
		VRCoordinate sw = mSouthWest.getPointInDirectionRadians(swAz, expandDistance * Math.sqrt(2));

		return new VRCoordinateRect(sw,ne);
	}
	
	public VRCoordinateRect expandToMinSize(double heightLat, double widthLon) {		
		double latDifference = 0;
		double lonDifference = 0;
		// A NaN minimum leaves that axis alone. For example, a height of 0.5° with a minimum of 1°
		// gives latDifference 0.25°, added on both the north and the south side.
		if (! Double.isNaN(heightLat) && heightLat() < heightLat)
			latDifference = (heightLat - heightLat()) / 2;

	
		if (! Double.isNaN(widthLon) && widthLon() < widthLon)
			lonDifference = (widthLon - widthLon()) / 2;		

		// Returns this, not a copy, when neither axis is below its minimum.
		if (lonDifference != 0 || latDifference != 0)
			return expand(lonDifference, latDifference);
		else 
			return this;
	}
	
	// extends this rect to make sure that it contains the given coordinates
	public VRCoordinateRect extend(VRCoordinate... coords) {
		// Starts from the current edges and widens them for each coordinate; with no coordinates
		// the result has the same bounds.
		double northLatitude = getNorthLatitude();
		double southLatitude = getSouthLatitude();
		double eastLongitude = getEastLongitude();
		double westLongitude = getWestLongitude();
		for (VRCoordinate c : coords) {
				northLatitude = Math.max(c.getLatitude(), northLatitude);
				southLatitude = Math.min(c.getLatitude(), southLatitude);
				eastLongitude = Math.max(c.getLongitude(), eastLongitude);
				westLongitude = Math.min(c.getLongitude(), westLongitude);
		}
		return new VRCoordinateRect(southLatitude, westLongitude, northLatitude, eastLongitude);
	}

	// extends this rect to make sure that it contains the given rect
	public VRCoordinateRect extend(VRCoordinateRect rect) {
		// Extending by all four corners makes the result cover both rectangles.
		return extend(rect.getNorthEast(), rect.getNorthWest(), rect.getSouthEast(), rect.getSouthWest());
	}
	
	// returns a smaller rect representing the overlap area between this and the
	// given rect
	public VRCoordinateRect cropTo(VRCoordinateRect coordinateRect) {
		// The overlap takes the inner edge of each pair of west, east, north and south edges.
		final double left = Math.max(this.getWestLongitude(), coordinateRect.getWestLongitude());
		final double right = Math.min(this.getEastLongitude(), coordinateRect.getEastLongitude());
		final double top = Math.min(this.getNorthLatitude(), coordinateRect.getNorthLatitude());
		final double bottom = Math.max(this.getSouthLatitude(), coordinateRect.getSouthLatitude());
		return new VRCoordinateRect(bottom, left, top, right);
	}

	@Override
	public String toString() {
		// Prints the stored corners, so easting/northing corners appear in their own toString
		// form.
		return "SW: " + mSouthWest.toString() + "    NE: " + mNorthEast.toString();
	}
}
