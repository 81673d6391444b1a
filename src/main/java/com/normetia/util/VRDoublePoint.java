package com.normetia.util;

import com.normetia.viewranger.VRIntegerPoint;

/**
 * The static add, subtract and multiply return new points, while the instance versions change this
 * point in place.
 */
public class VRDoublePoint
{
	public double x;
	public double y;
	
	public VRDoublePoint()
	{
		this(0, 0);
	}
	
	public VRDoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
	
	public VRDoublePoint(VRDoublePoint p)
	{
		this(p.x, p.y );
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
	
	/**
	 * The comparison is exact, with no tolerance. This overload does not override Object.equals,
	 * so hash-based collections still compare by identity.
	 */
	public boolean equals(VRDoublePoint p) {
		return (x == p.x && y == p.y );
	}
	
	
	public void offset(double x1, double y1)
	{
		this.x += x1;
		this.y += y1;
	}
	
	public static VRDoublePoint add(VRDoublePoint p1, VRDoublePoint p2)
	{	
		return new VRDoublePoint(p1.x+p2.x, p1.y+p2.y);		
	}
	
	public void add(VRDoublePoint p1)
	{	
		offset(p1.x, p1.y);		
	}
	
	public static VRDoublePoint subtract( VRDoublePoint p1, VRDoublePoint p2 )
	{
		return new VRDoublePoint( p1.x-p2.x, p1.y-p2.y );
	}
	
	public void subtract( VRDoublePoint p2 )
	{
		this.x -= p2.x;
		this.y -= p2.y;
	}
	
	public void subtract( VRIntegerPoint p2 )
	{
		this.x -= p2.x;
		this.y -= p2.y;
	}
	
	public static VRDoublePoint multiply( VRDoublePoint p, double i )
	{
		return new VRDoublePoint( p.x * i, p.y * i );
	}
	
	public void multiply( double i )
	{
		this.x *= i;
		this.y *= i;
	}
	
	public double distanceSqd( VRDoublePoint pt )
	{
		double dx = pt.x - this.x;
		double dy = pt.y - this.y;
		return dx*dx+dy*dy;
	}
	
	public double length()
	{
		return Math.sqrt( lengthSqd() );
	}
	
	public double lengthSqd()
	{
		return x*x + y*y;
	}

	
	/**
	 * Interpolate from <b>this</b> point to the <code>end_point</code> by an amount <code>lambda</code>
	 * Updates this point's position.
	 * @param end_point
	 * @param lambda
	 */
	public void interpolate( VRDoublePoint end_point, double lambda )
	{
		// A lambda of 0 leaves the point where it is, 1 reaches end_point, and other values
		// extrapolate. Example: (0,0) towards (10,4) with 0.25 gives (2.5,1).
		double dx = end_point.x - this.x;
		double dy = end_point.y - this.y;
		this.x += dx * lambda;
		this.y += dy * lambda;
	}
	
	public static double dotProduct( VRDoublePoint pt1,
									 VRDoublePoint pt2 )
	{
		return (pt1.x*pt2.x+pt1.y*pt2.y);
	}
	
	/**
	 * Given a point and a start and end point which define a line, this function will find
	 * 	the point on that line which is closest to the test point. 
	 * @param start_pt
	 * @param end_pt
	 * @param test_pt
	 * @return	double[] { position on line in range [0..1],
	 * 					   distance squared from point to line
	 * 	NOTE: lambda, the position on the line is only in the range [0..1] so is bounded by the start 
	 * and end points. Use this to determine which segment this point is closest to. 
	 */
	public static double[] findClosestLambda( VRDoublePoint start_pt,
										    VRDoublePoint end_pt,
										    VRDoublePoint test_pt )
	{
		double dot_prod;
		double dist_sqd;
		double lengthB_sqd;
		double lambda;
		
		lambda = 0.0;
		
		// A zero-length segment makes the dot product 0, so the first branch is taken and
		// lengthB_sqd is never a divisor.
		VRDoublePoint vecB = VRDoublePoint.subtract( end_pt, start_pt );
		// vecA is the vector from the start point to our point
		VRDoublePoint vecA = VRDoublePoint.subtract(test_pt, start_pt );
		
		// dot product between vecA and vecB
		dot_prod = dotProduct( vecA, vecB );
		
		// if zero or less
		if( dot_prod <= 0.0 )
		{
			lambda = 0.0;
			dist_sqd = vecA.lengthSqd();
		}
		else
		{
			// length of B (start to end point) squared
			lengthB_sqd = vecB.lengthSqd();
	
			// the "length of B" is our segment length
			// so "length of A" is the hypothetical perp. distance from our test_pt
			// to the nearest point on the straight line (doesn't care about segments)
			// so simplified pythagoras for perpendicular distance between the point
			// and the line
			
			// Acos(theta) simply [d/AB]
			double lengthAcosTheta_sqd = dot_prod * dot_prod / lengthB_sqd;
			double lengthA_sqd;
			// This is the same test as dot_prod > lengthB_sqd. It means the projection lies past
			// end_pt, so the end point is the nearest.
			if( lengthAcosTheta_sqd > lengthB_sqd )
			{
				lambda = 1.0;
				dist_sqd = end_pt.distanceSqd( test_pt);
			}
			else
			{
				// distance from point to projection on to line squared
				lengthA_sqd = vecA.lengthSqd();
				// Since dot_prod is positive here, this equals dot_prod / lengthB_sqd. Example:
				// start (0,0), end (4,0), test (1,2) gives dot 4 and |B|² 16, so lambda is 0.25
				// and dist_sqd is 5 - 1 = 4.
				lambda = Math.sqrt( lengthAcosTheta_sqd / lengthB_sqd );
				dist_sqd = lengthA_sqd - lengthAcosTheta_sqd;
			}
		}

		return new double[] { lambda, dist_sqd };
	}
	
	
	/* Return the square of the euclidean norm of the vector u */
	public static double norm2( VRDoublePoint u )
	{
		return (u.x*u.x+u.y*u.y);
	}
	
	public static double d2( VRDoublePoint u, VRDoublePoint v )
	{
		return norm2( VRDoublePoint.subtract(u,v) );
	}


	public VRIntegerPoint asIntegerPoint()
	{
		// The casts truncate toward zero, so (-1.7, 2.9) becomes (-1, 2).
		return new VRIntegerPoint( (int)x, (int)y );
	}
	
	public String toString()
	{
		return "("+x+", "+y+")";
	}
}
