/*
 * Mutable 2D point or vector of doubles with arithmetic, distances and the projection of a point
 * onto a segment. The static forms return new objects and leave their arguments alone, while the
 * instance forms change this point in place.
 */
package com.normetia.viewranger.wearable.utils;

public class VRDoublePoint 
{
	/**
	 * Index positions in the array returned by findClosestLambda.
	 */
	public static final int FCL_LAMBDA = 0;
	public static final int FCL_DST_SQD = 1;

	public double x;
	public double y;

	public VRDoublePoint() 
	{
		this(0, 0);
	}

	public VRDoublePoint(double xx, double yy) 
	{
		this.x = xx;
		this.y = yy;
	}

	public VRDoublePoint(VRDoublePoint point) 
	{
		this(point.x, point.y);
	}

	public void set(double x, double y) 
	{
		this.x = x;
		this.y = y;
	}

	public void set(VRDoublePoint p) 
	{
		this.x = p.x;
		this.y = p.y;
	}

	public boolean equals(VRDoublePoint p) 
	{
		// Exact double comparison; as an overload taking VRDoublePoint, calls made through an
		// Object reference use Object.equals instead.
		return this.x == p.x && this.y == p.y;
	}

	public void offset(double dX, double dY) 
	{
		this.x += dX;
		this.y += dY;
	}

	public static VRDoublePoint add(VRDoublePoint pointa, VRDoublePoint pointb) 
	{
		return new VRDoublePoint(pointa.x + pointb.x, pointa.y + pointb.y);
	}

	public void add(VRDoublePoint pointa) 
	{
		offset(pointa.x, pointa.y);
	}

	public static VRDoublePoint subtract(VRDoublePoint pointa, VRDoublePoint pointb) 
	{
		return new VRDoublePoint(pointa.x - pointb.x, pointa.y - pointb.y);
	}

	public void subtract(VRDoublePoint pointb) 
	{
		this.x -= pointb.x;
		this.y -= pointb.y;
	}

	public void subtract(VRIntegerPoint pointb) 
	{
		this.x -= pointb.x;
		this.y -= pointb.y;
	}

	public static VRDoublePoint multiply(VRDoublePoint point, double i) 
	{
		return new VRDoublePoint(point.x * i, point.y * i);
	}

	public void multiply(double i) 
	{
		this.x *= i;
		this.y *= i;
	}

	public static VRDoublePoint divide(VRDoublePoint point, double i) 
	{
		return new VRDoublePoint(point.x / i, point.y / i);
	}

	public void divide(double i) 
	{
		this.x /= i;
		this.y /= i;
	}

	public double distanceSqd(VRDoublePoint pt) 
	{
		final double dX = pt.x - this.x;
		final double dY = pt.y - this.y;
		return (dX * dX + dY * dY);
	}

	public double distance(VRDoublePoint pt) 
	{
		return Math.sqrt(distanceSqd(pt));
	}

	public double length() 
	{
		return Math.sqrt(lengthSqd());
	}

	public double lengthSqd() 
	{
		return (x * x + y * y);
	}

	/**
	 * Moves this point toward end_point: param 0 leaves it unchanged, 1 moves it onto end_point
	 * and 0.5 to the midpoint.
	 */
	public void interpolate(VRDoublePoint end_point, double param) 
	{
		final double dX = end_point.x - x;
		final double dY = end_point.y - y;
		x += dX * param;
		y += dY * param;
	}

	public static double dotProduct(VRDoublePoint pt1, VRDoublePoint pt2) 
	{
		return (pt1.x * pt2.x + pt1.y * pt2.y);
	}

	/**
	 * Returns {lambda, squared distance} for the point on the segment from start_pt to end_pt
	 * nearest to test_pt, with lambda in 0..1 along the segment.
	 */
	public static double[] findClosestLambda(VRDoublePoint start_pt, VRDoublePoint end_pt,
			VRDoublePoint test_pt) 
	{
		final VRDoublePoint vecB = subtract(end_pt, start_pt);
		final VRDoublePoint vecA = subtract(test_pt, start_pt);

		final double dot_prod = dotProduct(vecA, vecB);
		// The test point lies at or behind the start, so the start is nearest; a zero-length
		// segment also gives a zero dot product and ends here, which avoids dividing by zero
		// below.
		if (dot_prod <= 0.0) 
		{
			return new double[] { 0, vecA.lengthSqd() };
		}
		else 
		{
			final double lenB_sqd = vecB.lengthSqd();
			// Squared length of vecA projected onto vecB; if it exceeds the segment's squared
			// length, the projection falls past the end.
			final double L_sqd = dot_prod * dot_prod / lenB_sqd;
			if (L_sqd > lenB_sqd) 
			{
				return new double[] { 1, end_pt.distanceSqd(test_pt) };
			}
			else 
			{
				// Example: start (0,0), end (4,0), test (1,3) give dot 4, lenB_sqd 16 and L_sqd 1,
				// so lambda is 0.25 and the squared distance is 10 - 1 = 9.
				return new double[] { Math.sqrt(L_sqd / lenB_sqd),
						vecA.lengthSqd() - L_sqd };
			}
		}
	}

	public static double norm2(VRDoublePoint u) 
	{
		return u.x * u.x + u.y * u.y;
	}

	public static double norm(VRDoublePoint u) 
	{
		return Math.sqrt(u.x * u.x + u.y * u.y);
	}

	public static double d2(VRDoublePoint u, VRDoublePoint v) 
	{
		return norm2(subtract(u, v));
	}

	public static double d(VRDoublePoint u, VRDoublePoint v) 
	{
		return norm(subtract(u, v));
	}

	public VRIntegerPoint asIntegerPoint() 
	{
		// The casts truncate toward zero, e.g. -1.7 becomes -1.
		return new VRIntegerPoint((int) x, (int) y);
	}

	public String toString() 
	{
		return "(" + x + ", " + y + ")";
	}
}
