package com.normetia.viewranger;

/**
 * Mutable point with public fields. latLongStep reads x as latitude and y as longitude.
 */
public class VRDoublePoint {
	public double x, y;

	public VRDoublePoint() {
		this(0, 0);
	}

	public VRDoublePoint(double aX, double aY) {
		x = aX;
		y = aY;
	}

	public VRDoublePoint(VRDoublePoint aCopy) {
		this(aCopy.x, aCopy.y);
	}

	public void set(double aX, double aY) {
		x = aX;
		y = aY;
	}
	/**
	 * Sets this point to be equal to the specified point.
	 * @param point the point to copy from.
	 */
	public void set(VRDoublePoint point) {
		this.x = point.x;
		this.y = point.y;
	}

	/**
	 * Translate this point.
	 * @param tx X offset
	 * @param ty Y offset
	 */

	public void offset(double tx, double ty) {
		x += tx;
		y += ty;
	}

	public static VRDoublePoint add(VRDoublePoint p1, VRDoublePoint p2) {
		return new VRDoublePoint(p1.x + p2.x, p1.y + p2.y);
	}

	public void add(VRDoublePoint p22) {
		offset(p22.x, p22.y);
	}

	public static VRDoublePoint subtract(VRDoublePoint p1, VRDoublePoint p2) {
		return new VRDoublePoint(p1.x - p2.x, p1.y - p2.y);
	}

	public void subtract(VRDoublePoint aSubtr) {
		this.x -= aSubtr.x;
		this.y -= aSubtr.y;
	}

	public void subtract(VRIntegerPoint aSubtr) {
		this.x -= aSubtr.x;
		this.y -= aSubtr.y;
	}

	public static VRDoublePoint multiply(VRDoublePoint p1, double aMultiplier) {
		return new VRDoublePoint(p1.x * aMultiplier, p1.y * aMultiplier);
	}

	public void multiply(double aMultiplier) {
		x *= aMultiplier;
		y *= aMultiplier;
	}
	
	public double distanceSqd(VRDoublePoint other) {
	    final double dx = other.x - this.x;
	    final double dy = other.y - this.y;
	    return (dx * dx) + (dy * dy);
	}
	
	public double distance(VRDoublePoint other) {
	    return Math.sqrt(distanceSqd(other));
	}
	
	public double length() {
		return Math.sqrt(lengthSqd());
	}
	
	public double lengthSqd() {
		return x*x + y*y;
	}
	
	/** Move the point to between the start (locked) point and the end (unlocked) point. The lambda
	 *  fraction controls how much to change the position of the point. 
	 *  
	 * @param interpolationPoint Second coordinate to interpolate with this one. Currently treats WGS84 coordinates as if they were cartesian coordinates.
	 * @param lambda Lambda is a value between 0.0 and 1.0 which controls how much to change the position of this coordinate.
	 */
	public void interpolate(VRDoublePoint interpolationPoint, double lambda) {
		// lambda 0 keeps this point and 1 moves it onto the other. Values outside 0..1 are not
		// clamped.
		double intX = interpolationPoint.x;
		double thisX = x;
		double intY = interpolationPoint.y;
		double thisY = y;
		thisX += lambda * (intX - thisX);
		thisY += lambda * (intY - thisY);
		x = thisX;
		y = thisY;
	}
	
	/**
	 * Gets the dot-product between two VRDoublePoints
	 */
	public static double dotProduct(VRDoublePoint a, VRDoublePoint b) {
		return a.x * b.x + a.y * b.y;
	}
	
	/**
	 * Returns {lambda, squared distance} for the closest point on the segment. Example: start
	 * (0,0), end (4,0), point (1,2) gives dot 4, length² 16, lambda 0.25, distance² 4.
	 */
	public static double[] findClosestLambda(VRDoublePoint start, VRDoublePoint end, VRDoublePoint point) {
		VRDoublePoint dV = subtract(end,start);
		VRDoublePoint mV = subtract(point,start);
		double dVlengthSqd = dotProduct(mV,dV);
		double lambda;
		double distanceSqd;
		// Projection falls before the start, or the segment has zero length. This branch also
		// avoids dividing by a zero length.
		if (dVlengthSqd <= 0) {
			lambda = 0;
			distanceSqd = dotProduct(mV,mV);
		} else {
			double dVlength2 = dotProduct(dV,dV);
			// The projection runs past the end, so the point is clamped to the end.
			if (dVlengthSqd * dVlengthSqd / dVlength2 > dVlength2) {
				lambda = 1;
				distanceSqd = end.distanceSqd(point);
			} else {
				distanceSqd = dotProduct(mV,mV) - dVlengthSqd * dVlengthSqd / dVlength2; 
				// The dot product is positive here, so this equals dot / length², a value in 0..1.
				lambda = Math.sqrt(dVlengthSqd * dVlengthSqd / dVlength2 / dVlength2);
			}
		}
		
		return new double[] { lambda, distanceSqd };
	}

	public static double norm2(VRDoublePoint a) {
		return a.x*a.x + a.y*a.y;
	}

	// squared distance between two points
	public static double d2(VRDoublePoint p1, VRDoublePoint p2) {
		return norm2(VRDoublePoint.subtract(p1, p2));		
	}
	
	public VRIntegerPoint asIntegerPoint() {
		// Casts truncate toward zero, e.g. -1.7 becomes -1.
		return new VRIntegerPoint((int) x, (int) y);
	}

	/**
	 * Great-circle step on a sphere of radius 6378100 m. An angle of 0 points north, and the
	 * longitude is not wrapped into ±180.
	 */
	public void latLongStep(double angle_rad, double distance_m) {
		final double R = 6378100.0; // radius of earth, in metres
		// x is latitude, y is longitude in degrees
		final double lat1 = Math.toRadians(x);
		final double lon1 = Math.toRadians(y);
		double rad_dist = distance_m/R;

		double lat2 = Math.asin( Math.sin(lat1) * Math.cos(rad_dist) 
				+ Math.cos(lat1) * Math.sin(rad_dist) * Math.cos(angle_rad));
		double lon2 = lon1 + Math.atan2(Math.sin(angle_rad) * Math.sin(rad_dist) * Math.cos(lat1), 
				Math.cos(rad_dist) - Math.sin(lat1) *Math.sin(lat2));
		x = Math.toDegrees(lat2);
		y = Math.toDegrees(lon2);
	}

    /** <p>Returns the (_,_) point as a string, with 12dp accuracy</p>
     * @return <code>String</code> of form:  (234.324240199723, 23.452403127598)
     */
	
    @Override
	public String toString () {
		return String.format("(%.12f, %.12f)",x,y);
	}
}
