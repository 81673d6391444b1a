/*
 * Holds a polygon as an array of integer points, with X taken as easting and Y as northing, plus a
 * cached bounding rectangle. Points come either from allocatePoints plus setPoint or from
 * readFromFile. Only recalculateBounds refreshes the bounds; readFromFile calls it after loading,
 * but callers filling points by hand must call it before getBounds.
 */
package com.normetia.util;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * VRPointPoly is mainly intended to be a helper class, a data type not much more than a struct
 */

public class VRPointPoly
{
	/**
	 * Null until points are allocated or read; a count of zero or less keeps it null.
	 */
	VRIntegerPoint[]    my_points = null;
	VRRectangle         my_bounds;
	
	public VRPointPoly()
	{
		
	}
	
	/**
	 * Drops any earlier array first, so a non-positive count leaves the polygon with no points;
	 * new slots start null until setPoint fills them.
	 */
	public void allocatePoints(int aNumpoints)
	{
		if (my_points != null)
		{
			my_points = null;
		}
		
		if (aNumpoints > 0)
		{
			my_points = new VRIntegerPoint[aNumpoints];
		}
	}

	public void setPoint(int aIndex, VRIntegerPoint aPoint)
	{
		// A call before allocation, or with an index outside the array, is ignored silently.
		if (aIndex >= 0 && my_points != null && aIndex < my_points.length)
		{
			my_points[aIndex] = aPoint;
		}
	}
	
	public void recalculateBounds()
	{
		// With no points, the previous bounds are kept, which may be null.
		if (my_points == null)
		{
			return;
		}
		
		int lMinX = 0;
		int lMaxX = 0;
		int lMinY = 0;
		int lMaxY = 0;
		for (int i=0; i < my_points.length; i++)
		{
			// The first point seeds all four extremes, so the zero starting values never reach the
			// result; for example, points (5,2) and (3,8) give left 3, right 5, top 2 and bottom
			// 8.
			if (i == 0)
			{
				lMinX = my_points[i].x;
				lMaxX = my_points[i].x;
				lMinY = my_points[i].y;
				lMaxY = my_points[i].y;
			}
			else
			{
				if (my_points[i].x < lMinX)	//X is easting
				{
					lMinX = my_points[i].x;
				}
				else
				{
					if (my_points[i].x > lMaxX)
					{
						lMaxX = my_points[i].x;
					}
				}

				if (my_points[i].y < lMinY)	//Y is northing
				{
					lMinY = my_points[i].y;
				}
				else
				{
					if (my_points[i].y > lMaxY)
					{
						lMaxY = my_points[i].y;
					}
				}
			}
		}
		
		if (my_bounds == null)
		{
			my_bounds = new VRRectangle();
		}

		my_bounds.left = lMinX;
		my_bounds.right = lMaxX;
		// top takes the smallest Y and bottom the largest.
		my_bounds.top = lMinY;
		my_bounds.bottom = lMaxY;
	}
	public VRRectangle getBounds()
	{
		return my_bounds;
	}
	
	public void readFromFile(FileChannel aFileChannel, ByteBuffer aByteBuffer, int aVersion) throws IOException
	{
		int lNumpoints = VRVrcFileUtils.readInt(aFileChannel, aByteBuffer);
		//each point is stored as two ints, so the count cannot exceed what the file can hold
		if (lNumpoints > aFileChannel.size() / 8)
		{
			// For an 800-byte file, any count above 100 is rejected before an array is sized from
			// it.
			throw new IOException("Invalid point count: " + lNumpoints);
		}
		// A zero or negative count reads nothing and leaves the existing points and bounds in
		// place.
		if (lNumpoints > 0)
		{
			my_points = new VRIntegerPoint[lNumpoints];
			
			for (int i=0; i < lNumpoints; i++)
			{
				if (my_points == null)
				{
					VRVrcFileUtils.readInt(aFileChannel, aByteBuffer);
					VRVrcFileUtils.readInt(aFileChannel, aByteBuffer);
				}
				else
				{
					VRIntegerPoint lPoint = new VRIntegerPoint();
					lPoint.x = VRVrcFileUtils.readInt(aFileChannel, aByteBuffer);	//easting
					lPoint.y = VRVrcFileUtils.readInt(aFileChannel, aByteBuffer);	//northing
					my_points[i] = lPoint;
					// Integer division truncates toward zero, so 12345 becomes 1234 and -15
					// becomes -1.
					if (aVersion < 9)
					{
						//scale down coordinates read from versions before 9
						my_points[i].x /= 10;
						my_points[i].y /= 10;
					}
				}
			}
			
			//Recalculate bounds after loading points
			recalculateBounds ();
		}
	}

	@Override
	public VRPointPoly clone ()
	{
		VRPointPoly lResult = new VRPointPoly();
		int lPointCount = my_points == null ? 0 : my_points.length;
		if (lPointCount > 0)
		{
			//Copy my points
			lResult.allocatePoints (lPointCount);
			for (int i=0; i < my_points.length; i++)
			{
				// The new array holds the same point objects, so changing a point's x or y through
				// either polygon shows in both.
				lResult.my_points [i] = my_points [i];
			}
		}
		
		//Copy my bounds
		lResult.my_bounds = new VRRectangle (my_bounds);
		
		return lResult;
	}
}
