package com.normetia.viewranger.wearable.utils;

// A simple x,y pair

public class VRIntegerPoint
{
   /**
    * Fields are public and mutable. Instance methods change this point in place, while the static
    * add, subtract, multiply and divide return new points.
    */
   public int x;
   public int y;

   public VRIntegerPoint(int x, int y)
   {
       this.x = x;
       this.y = y;
   }

   public VRIntegerPoint(VRIntegerPoint p)
   {
       this(p.x, p.y);
   }

   public VRIntegerPoint()
   {
       this(0, 0);
   }

   public void set(int x, int y)
   {
       this.x = x;
       this.y = y;
   }

   public void set(VRIntegerPoint p)
   {
       if (p != null)
       {
           this.x = p.x;
           this.y = p.y;
       }
   }

    /**
     * This overloads rather than overrides Object.equals, so collections and equals(Object) still
     * compare by identity.
     */
    public boolean equals(VRIntegerPoint p)
    {
        return (p != null) && (this.x == p.x) && (this.y == p.y);
    }

    public void offset(int x, int y)
    {
        this.x += x;
        this.y += y;
    }

    public void offset(VRIntegerPoint offset)
    {
       if (offset != null)
       {
           this.x += offset.x;
           this.y += offset.y;
       }
    }

    public void add(VRIntegerPoint p2)
    {
        if (p2 != null)
        {
            this.x += p2.x;
            this.y += p2.y;
        }
    }

    public void subtract(VRIntegerPoint p2)
    {
        if (p2 != null)
        {
                this.x -= p2.x;
                this.y -= p2.y;
        }
    }

    public void multiply(int factor)
    {
        this.x *= factor;
        this.y *= factor;
    }
    
    public void multiply(double factor) {
        // The cast truncates toward zero, so 5 * 0.5 gives 2 and -5 * 0.5 gives -2.
        this.x = (int) (this.x * factor);
        this.y = (int) (this.y * factor);
    }

    public void divide(int factor)
    {
        // A zero factor leaves the point unchanged. Otherwise division truncates toward zero, so
        // 7/2 gives 3 and -7/2 gives -3.
        if (factor != 0)
        {
            this.x /= factor;
            this.y /= factor;
        }
    }

    public static VRIntegerPoint add(VRIntegerPoint p1, VRIntegerPoint p2)
    {
        return new VRIntegerPoint(p1.x + p2.x, p1.y + p2.y);
    }

    public static VRIntegerPoint subtract(VRIntegerPoint p1, VRIntegerPoint p2)
    {
        return new VRIntegerPoint(p1.x - p2.x, p1.y - p2.y);
    }

    public static VRIntegerPoint multiply(VRIntegerPoint p, int i)
    {
        return new VRIntegerPoint(p.x * i, p.y * i);
    }

    public static VRIntegerPoint divide(VRIntegerPoint p, int i)
    {
        return new VRIntegerPoint(p.x / i, p.y / i);
    }

    public double distanceSqd(VRIntegerPoint pt)
    {
        if (pt == null)
        {
            // -1 flags a null argument, and distance() then returns NaN because Math.sqrt(-1) is
            // NaN.
            return -1;
        }
        else
        {
            // The differences are taken as doubles so that squaring large coordinates does not
            // overflow int.
            double dx = pt.x-this.x;
            double dy = pt.y-this.y;
            return (dx*dx + dy*dy);
        }
    }

    public double distance(VRIntegerPoint pt)
    {
        return Math.sqrt(this.distanceSqd(pt));
    }

    public double heading(VRIntegerPoint pt)
    {
        int dx = pt.x - this.x;
        int dy = pt.y - this.y;

        double ret;

        // Coincident points have no direction, so they report 0.
        if (dx == 0 && dy == 0)
        {
            ret = 0;
        }
        else
        {
            // atan2 takes dx first, so the angle runs clockwise from +y toward +x. For example,
            // (1,0) gives 90, (0,-1) gives 180 and (-1,0) gives -90, which becomes 270. The result
            // is truncated to whole degrees before the wrap.
            double ang = Math.atan2(dx, dy);
            int heading = (int) VRMath.radiansToDegrees(ang);

            // Want to return bearing from 0 to 360
            if (heading < 0)
            {
                heading += 360;
            }

            ret = heading;
        }

        return ret;
    }

    public VRDoublePoint asDoublePoint()
    {
        return new VRDoublePoint(x, y);
    }

    /**
       <summary>Shortest distance from a point to a line</summary>
       <param name="start_pt">Required. a start pt of the line</param>
       <param name="end_pt">Required. an end pt of the line</param>
       <param name="test_pt">Required. a pt to test</param>
       <returns>shortest square distance from test_pt to the line, or -1 if any point is null</returns>
        <remarks>
        Note, it doesn't do sqrt so that the result is actually distance to line squared.
        If you actually need the real distance do a sqrt on the result.
    */
    public static double distanceSqdToLine( VRIntegerPoint start_pt, VRIntegerPoint end_pt, VRIntegerPoint test_pt)
    {
        double lengthSqd;

        if ((start_pt != null) && (end_pt != null) && (test_pt != null))
        {
            VRDoublePoint vecB = VRIntegerPoint.subtract(end_pt, start_pt).asDoublePoint();

            // Calculate closest distance from test_pt to the line
            VRDoublePoint vecA = VRIntegerPoint.subtract(test_pt, start_pt).asDoublePoint();

            double dot_prod = VRDoublePoint.dotProduct(vecA, vecB);

            // Test for end point of the line segment
            if (dot_prod <= 0)
            {
                lengthSqd = vecA.lengthSqd();
            }
            else
            {
                // Test for the other end point
                double lenB_sqd = vecB.lengthSqd();

                // The projection lands at or beyond end_pt, so the nearest point is end_pt. A
                // zero-length segment never reaches this line, because its dot product is 0 and
                // takes the branch above, so there is no division by zero below.
                if (lenB_sqd <= dot_prod)
                {
                    VRDoublePoint vec=VRIntegerPoint.subtract(end_pt, test_pt).asDoublePoint();
                    lengthSqd = vec.lengthSqd();
                }
                else // use projection
                {
                    // Pythagoras: the projection of vecA onto vecB has squared length dot²/|B|².
                    // For example, start (0,0), end (4,0) and test (2,3) give dot 8, |B|² 16 and
                    // L_sqd 4, so the result is 13 - 4 = 9, a distance of 3.
                    double L_sqd = (dot_prod * dot_prod) / lenB_sqd;
                    double lenA_sqd = vecA.lengthSqd();

                    lengthSqd = lenA_sqd - L_sqd;
                }
            }
        }
        else
        {
            lengthSqd = -1;
        }

        return lengthSqd;
    }

    public static int dotProduct(VRIntegerPoint pt1, VRIntegerPoint pt2)
    {
        // A null argument yields 0 rather than throwing.
        return (pt1 != null && pt2 != null) ? (pt1.x * pt2.x + pt1.y * pt2.y) : 0;
    }
    
    @Override
    public String toString() {
        return "x=" + x + ",y=" + y;
    }

   public boolean isZero()
   {
      return (x == 0) && (y == 0);
   }

}
