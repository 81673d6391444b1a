package com.normetia.viewranger;

public class VRIntegerPoint
{
	public int x;
	public int y;
	
	public VRIntegerPoint( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public VRIntegerPoint( VRIntegerPoint pt )
	{
		this( pt.x, pt.y );
	}
	
	public VRIntegerPoint()
	{
		this( 0, 0 );
	}
	
	public void set( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public void set( VRIntegerPoint pt ) {
		// Null arguments are ignored here and in offset, add and subtract; the static methods have
		// no such check.
		if( pt!=null )
		{
			this.x = pt.x;
			this.y = pt.y;
		}
	}
	
	public boolean equals( VRIntegerPoint p )
	{
		return ( p == null ) ? false : ( x == p.x && y == p.y );
	}
	
	
	public void offset( int x1, int y1 )
	{
		this.x += x1;
		this.y += y1;
	}
	
	public void offset( VRIntegerPoint offset )
	{
		if( offset!=null )
		{
			this.x += offset.x;
			this.y += offset.y;
		}
	}
	
	
	public void add(VRIntegerPoint p2)
	{
		if( p2!=null )
		{
			this.x += p2.x;
			this.y += p2.y;
		}
	}
	
	public void subtract( VRIntegerPoint offset )
	{
		if( offset!=null )
		{
			this.x -= offset.x;
			this.y -= offset.y;
		}
	}
	
	public void multiply(int factor) {
		this.x *= factor;
		this.y *= factor;
	}

	public void divide(int factor) {
		if( factor!=0 )
		{
			this.x /= factor;
			this.y /= factor;
		}
	}

	public static VRIntegerPoint subtract( VRIntegerPoint p1,
										   VRIntegerPoint p2)
	{
		return new VRIntegerPoint( p1.x-p2.x, p1.y-p2.y );
	}

	public static VRIntegerPoint multiply( VRIntegerPoint p, int i )
	{
		return new VRIntegerPoint( p.x * i, p.y * i );
	}
	
	/**
	 * Unlike the instance divide, a zero divisor here throws ArithmeticException. Division
	 * truncates toward zero, so (-3,5)/2 gives (-1,2).
	 */
	public static VRIntegerPoint divide( VRIntegerPoint p, int i )
	{
		return new VRIntegerPoint( p.x / i, p.y / i );
	}
	
	public double distanceSqd( VRIntegerPoint pt )
	{
		// A null pt yields -1, which makes distance return NaN.
		double result = -1.0;
		
		if( pt != null )
		{
			double dx = pt.x - this.x;
			double dy = pt.y - this.y;
			
			result = dx*dx+dy*dy;
		}
		
		return result;
	}

	public double distance( VRIntegerPoint pt )
	{
		return Math.sqrt( distanceSqd(pt) );		
	}

	public double heading( VRIntegerPoint pt )
	{
		int dx = pt.x - x;
		int dy = pt.y - y;
		if (dx==0 && dy==0)
		{
			// Coincident points have no direction and report 0.
			return 0;
		}
		else
		{
			// The arguments are (dx, dy), so 0 points toward +y and angles grow toward +x.
			// Example: dx 1, dy 0 gives 90, and dx -1, dy 0 gives -90, which is shifted to 270.
			double ang = Math.atan2( dx, dy );
			// Truncation happens before the shift, so the result is a whole number from 0 to 359;
			// -0.5 degrees becomes 0, not 359.
			int heading = (int)VRMath.radiansToDegrees(ang);
			if( heading < 0 )
			{
				heading += 360;
			}
			return heading;
		}
	}
	
	/**
	 * A copy of this point.
	 */
	public VRIntegerPoint asIntegerPoint()
	{
		return new VRIntegerPoint( this );
	}
	
	public VRDoublePoint asDoublePoint()
	{
		return new VRDoublePoint( x, y );
	}
	
	/**
	 * distanceSqdToLine
	 * @param start_pt the start point
	 * @param end_pt the end point
	 * @param test_pt the point to find the distance to
	 * @return the squared distance between test_pt and the segment connecting start_pt to end_pt,
	 * or -1 if any point is null
	 */
	public static double distanceSqdToLine( VRIntegerPoint start_pt,
										    VRIntegerPoint end_pt,
										    VRIntegerPoint test_pt )
	{
		double dot_prod;
		double lengthB_sqd;
		double dist_sqd = -1.0;
		
		if( start_pt != null && end_pt != null && test_pt != null )
		{		
			VRDoublePoint vecB = VRIntegerPoint.subtract( end_pt, start_pt ).asDoublePoint();
			VRDoublePoint vecA = VRIntegerPoint.subtract(test_pt, start_pt ).asDoublePoint();
			
			dot_prod = VRDoublePoint.dotProduct( vecA, vecB );
			
			// if zero or less, tested point is closer to start point than to line
			if( dot_prod <= 0.0 )
			{			
				dist_sqd = vecA.lengthSqd();
			}
			else
			{
				// length of B (start to end point) squared
				lengthB_sqd = vecB.lengthSqd();
		
				// The projection lies at or past end_pt. Example: start (0,0), end (4,0), test
				// (5,1) gives dot 20 ≥ 16, so the result is the squared distance to the end, 2.
				if( lengthB_sqd <= dot_prod )
				{
					// projection lies beyond the end point, so use the distance to the end point squared
					VRDoublePoint vec = VRIntegerPoint.subtract(end_pt, test_pt ).asDoublePoint();
					dist_sqd = vec.lengthSqd();					
				}
				else
				{
					// the "length of B" is our segment length
					// so "length of A" is the hypothetical perp. distance from our test_pt
					// to the nearest point on the straight line (doesn't care about segments)
					// so simplified pythagoras for perpendicular distance between the point
					// and the line
					
					// Acos(theta) simply [d/AB]
					double lengthAcosTheta_sqd = dot_prod * dot_prod / lengthB_sqd;								
					// distance from point to projection on to line squared
					double lengthA_sqd =vecA.lengthSqd();			
					// Example: start (0,0), end (4,0), test (1,2) gives dot 4, so 16/16 = 1 is
					// subtracted from |A|² 5, leaving 4.
					dist_sqd = lengthA_sqd - lengthAcosTheta_sqd;
				}	
			}

		}

		return dist_sqd;
	}
	
	
	/**
	 * Gets the closest integer point on a line to a point
	 * The result is limited to the segment between lineStart and lineEnd
	 * @param lineStart the start point of the line
	 * @param lineEnd the end point of the line
	 * @param point the point to find the closest point to
	 * @return the VRIntegerPoint lineStart if the closest point is behind lineStart
	 * VRIntegerPoint lineEnd if the closest point is beyond lineEnd, else
	 * the point on the line closest to point
	 */
	public static VRIntegerPoint closestPointOnLine(VRIntegerPoint lineStart, VRIntegerPoint lineEnd, VRIntegerPoint point)
	{
		// calculate the vectors for the line and the point
		VRDoublePoint vectorLine = VRIntegerPoint.subtract(lineEnd, lineStart).asDoublePoint();
		VRDoublePoint vectorPoint = VRIntegerPoint.subtract(point, lineStart).asDoublePoint();
		// calculate the dot product
		double dotProd = VRDoublePoint.dotProduct(vectorPoint, vectorLine);
		// calculate the fraction along the line that gives the result
		double fractionAlongLine = dotProd / vectorLine.lengthSqd();
		// if the fraction along the line is negative, the shortest distance to the point is happening before the start of the line 
		// so the start point is the closest point 
		if(fractionAlongLine < 0)
		{
			// The caller's lineStart or lineEnd object itself is returned, not a copy, so changing
			// the result changes that argument.
			return lineStart;
		}
		// if the fraction along the line is more than one, the shortest distance to the point is happening beyond the end of the line
		// so the end point is the closest point 
		else if(fractionAlongLine > 1)
		{
			return lineEnd;
		} 
		else 
		{
			VRDoublePoint d = VRDoublePoint.multiply( vectorLine, fractionAlongLine );
			// The offsets are truncated toward zero. Example: (0,0) to (10,5) with point (3,4)
			// gives fraction 50/125 = 0.4 and offset (4,2).
			VRIntegerPoint result = new VRIntegerPoint(lineStart.x + (int)d.x, lineStart.y + (int)d.y);
			return result;
		} 
	}
	public String toString(){
		return "x=" + x + ",y=" + y;
	}

	public boolean isZero(){
		return x==0 && y==0;
	}
}
