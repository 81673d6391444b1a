package com.normetia.viewranger.wearable.utils;

/**  
 * Simple math utilities.
 */

public class VRMath
{
    
    /**
     * Divides and rounds up.
     * n/d = m so that dm >= n and d(m-1) < n.
     */
    public static int divideRoundUp(int n,int d){
        // One is added only for a positive remainder. For example, 7/2 gives 4 and 8/2 gives 4. A
        // zero d throws ArithmeticException.
        int i = n/d;
        return i+(n%d>0?1:0);
    }
    
    // Maths utilities
    public static int pow2(int e)
    {
        // The double result is cast to int, so e >= 31 saturates at Integer.MAX_VALUE and a
        // negative e gives 0.
        return (int)Math.pow(2, e);
    }


    private final static double pi_over_180 = Math.PI / 180;

    public static double HALF_PI = Math.PI / 2;
    public static double QUARTER_PI = Math.PI / 4;

    public static double radiansToDegrees(double rad)
    {
        // Same as multiplying by 180/π.
        return rad / pi_over_180;
    }

    public static double degreesToRadians(double deg)
    {
        return deg * pi_over_180;
    }

    /**
       <summary>Cap the given value to be within 0 to 360.</summary>
       <param name="d">the value to cap to within 0..360</param>
       <returns>d if 0 &lt;= d &lt; 360 otherwise d % 360 corrected to lie in the range 0..360.</returns>
    */

    public static double cap_to_0_to_360(double d)
    {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which becomes 330. 725
        // gives 5.
        double f = d % 360;

        if (f < 0)
        {
            f += 360;
        }

        return f;
    }

    /**
         * Find the maximum of four integers.
         */
    public static int max4(int i1, int i2, int i3, int i4)
    {
        int j1, j2;
        j1 = Math.max(i1, i2);
        j2 = Math.max(i3, i4);
        return Math.max(j1, j2);
    }

    /***
     * Find the minimum of four integers.
     */
    public static int min4(int i1, int i2, int i3, int i4)
    {
        int j1, j2;
        j1 = Math.min(i1, i2);
        j2 = Math.min(i3, i4);
        return Math.min(j1, j2);
    }

    /**
       <summary>Rotate a point through an angle about a pivot</summary>
       <remarks>This uses Basic trig.</remarks>
       <param name="pt">Required.</param>
       <param name="rotn">Required. angle to rotate through (radians).</param>
       <param name="centre">Required. rotation centre in the same coord system as the point</param>
       <returns>pt as rotated</returns>
    */

    public static VRIntegerPoint rotate_point(VRIntegerPoint pt, double rotn, VRIntegerPoint centre)
    {
        // Work on a copy so the caller's point is never modified. A zero angle returns the copy
        // unchanged.
        VRIntegerPoint ret2 = new VRIntegerPoint(pt);

        if (rotn != 0)
        {
            VRIntegerPoint ret1 = VRIntegerPoint.subtract(pt, centre);
            // The angle is negated and each axis is truncated toward zero. For example, rotating
            // (1,0) by π/2 about the origin gives (0,-1).
            double sin_theta = Math.sin(-rotn);
            double cos_theta = Math.cos(-rotn);

            ret2.x = (int)(ret1.x * cos_theta - ret1.y * sin_theta);
            ret2.y = (int)(ret1.x * sin_theta + ret1.y * cos_theta);

            ret2 = VRIntegerPoint.add(ret2, centre);
        }

        return ret2;
    }
    
    public static int safeAddMultiple(int base, int x, int y) {
        return base + x*y;
    }
    
    public static int safeSubtractDivide(int a, int b, int c) {
        // The subtraction is done in long so a - b cannot overflow before the division. A zero c
        // throws ArithmeticException.
        long d = (long)a - b;
        return (int)(d/c);
    }

    public static int safeSubtractDivideIncrementIfRemainder(int a, int b, int c) {
        long d = (long)a - b;
        // One is added whenever the division is inexact. For example, (10-3)/2 gives 3, then 4.
        boolean remainder = d%c != 0;
        d = d/c;
        if (remainder) {
            d = d+1;
        }
        return (int)d;
    }
    
    
    public static int intLogBase2(int x) {
        // Powers of two from 1 to 2^20 come from the table. Other positive values round the real
        // log, so 3 gives 2. Zero and negative values give 0.
        switch (x) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 4:
            return 2;
        case 8:
            return 3;
        case 16:
            return 4;
        case 32:
            return 5;
        case 64:
            return 6;
        case 128:
            return 7;
        case 256:
            return 8;
        case 512:
            return 9;
        case 1024:
            return 10;
        case 2048:
            return 11;
        case 4096:
            return 12;
        case 8192:
            return 13;
        case 16384:
            return 14;
        case 32768:
            return 15;
        case 65536:
            return 16;
        case 131072:
            return 17;
        case 262144:
            return 18;
        case 524288:
            return 19;
        case 1048576:
            return 20;
        default:
            if (x <= 0) {
                return 0;
            }
            double log2 = Math.log(2);
            double xX = Math.log(x)/log2;
            return (int)Math.round(xX);
        }
    }

    /**
     * Re-map the supplied Y-values (assumed to correspond to the x-values) to fit onto the requested x-values
     * (between min and max, with n total).
     * Points outside the min/max range or with un-supported data points (currently if region between is 'unknown') are given the invalidValue.
     * 
     */
    public static double[] calculateScaledYDataPoints(double[] yValues, double[] xValues, double min, double max, int n,
            double invalidValue) {
        if (yValues == null || xValues == null) {
            return null;
        }
        
        if (max < min) {
            return null;
        }
        
        // This is the last index usable in both arrays, and the bracketing segment is
        // iLow..iLow+1.
        final int nX = Math.min(yValues.length - 1, xValues.length - 1);
        double[] retValues = new double[n];
        int iLow = 0; // running low value.
        // The step is (max-min)/n, so samples start at min and never reach max. For example, min
        // 0, max 8 and n 4 give 0, 2, 4, 6.
        double dX = (max - min) / n;
        for (int i = 0; i < retValues.length; i++) {
            double xThis = min + dX * i;
            if (xThis < min) {
                retValues[i] = invalidValue;
            }
            else if (xThis > xValues[xValues.length - 1] || xThis < xValues[0]) {
                retValues[i] = invalidValue;
            }
            else {
                // iLow only moves forward, so xValues must be ascending. Each sample resumes the
                // scan from the segment the previous one used.
                while (iLow < nX - 1 && xValues[iLow + 1] < xThis) {
                    ++iLow;
                }
                // If either end of the bracketing segment is unknown, the output is unknown too.
                if (yValues[iLow] == invalidValue || yValues[iLow + 1] == invalidValue) {
                    retValues[i] = invalidValue;
                }
                else {
                    // Linear interpolation within the segment. For example, x 0..10 with y
                    // 100..200 at xThis 4 gives fr 0.4 and y 140.
                    double fr = (xThis - xValues[iLow]) / (xValues[iLow + 1] - xValues[iLow]);
                    double yThis = yValues[iLow] + (yValues[iLow + 1] - yValues[iLow]) * fr;
                    retValues[i] = yThis;
                }
            }
        }
        return retValues;
    }
    
    /**
     * Calculate x-axis data points for given criteria.
     */
    public static double[] calculateScaledXDataPoints(double min,double max,int n) {
        if (max < min) {
            return null;
        }
        double[] retValues = new double[n];
        // The same spacing as calculateScaledYDataPoints, so both arrays line up sample for
        // sample.
        double dX = (max-min)/retValues.length;
        for (int i=0;i<retValues.length;i++) {
            retValues[i] = min+dX*i;
        }
        return retValues;
    }

    /**
     * Calculate, for each data point, the slope of the curve.
     * @param yValues the y-values, or null
     * @param xValues the x-values matching the y-values, or null
     * @param invalidValue marker for unknown y-values
     * @return the slopes, or null if either array is null
     */
    public static double[] calculateDeltaYDataPoints(double[] yValues, double[] xValues, double invalidValue) {
        if (yValues==null || xValues == null) {
            return null;
        }
        double[] retValues = new double[yValues.length];
        for (int i=0;i<retValues.length;i++) {
            if (yValues[i] == invalidValue) {
                retValues[i] = invalidValue;
            }
            else {
                // The slope is the mean of the backward and forward slopes. A missing side (at the
                // ends or beside an unknown value) counts as 0. For example, x 0,1,2 and y 0,10,30
                // give 5, 15 and 10.
                double dyLast = 0; // We don't know for the first point
                if (i == 0) {
                    dyLast = 0;
                }
                else if (yValues[i-1] == invalidValue) {
                    dyLast = 0;
                }
                else {
                    dyLast = yValues[i]-yValues[i-1];
                }
                double dxLast = 1; // We don't know for the first point
                if (i == 0) {
                    dxLast = 1;
                }
                else {
                    dxLast = xValues[i]-xValues[i-1];
                }
                double dyNext = 0;
                if (i<retValues.length-1) {
                    if (yValues[i+1] == invalidValue) {
                        dyNext = 0;
                    }
                    else {
                        dyNext = yValues[i+1]-yValues[i];
                    }
                }
                double dxNext = 1;
                if (i<retValues.length-1) {
                    dxNext = xValues[i+1]-xValues[i];
                }
                retValues[i] = (dyLast/dxLast + dyNext/dxNext)/2;
            }
        }
        return retValues;
    }
    
    /**
     * Convert an array of longs to doubles. 
     */
    public static double[] convertLongsToDoubles(long[] longs) {
        if (longs == null) {
            return null;
        }
        double[] doubles = new double[longs.length];
        for (int i=0;i<longs.length;i++) {
            doubles[i] = longs[i];
        }
        return doubles;
    }
    
    /**
     * Find the maximum value.
     * The search starts from Double.MIN_VALUE, so if no value is above it
     * (for example all values are 0 or negative), Double.MIN_VALUE is returned.
     * @return Double.MIN_VALUE if values is null or empty.
     */
    public static double max(double[] values) {
        double maxY = Double.MIN_VALUE;
        if (values != null) {
            for (int j=0;j<values.length;j++){
                if (values[j]>maxY) {
                    maxY = values[j];
                }
            }
        }
        return maxY;
    }
    
    /**
     * Calculate the average step change.  
     * 
     */
    public static double averageStepChange(double[] values) {
        double dy = 0;
        if ((values != null) && (values.length > 1)) {
            if (values.length == 2) {
                dy = values[1]-values[0];
            }
            else {
                for (int i=1;i<values.length;i++) {
                    // The differences telescope to (last-first)/(count-1). For example, 2,5,11
                    // gives 4.5. Fewer than two values give 0.
                    dy += (values[i] - values[i-1])/(values.length - 1);
                }
            }
        }
        return dy;
    }
    
    /**
     * Find the minimum value.
     * @return Double.MAX_VALUE if values is null or empty.
     */
    public static double min(double[] values) {
        double minY = Double.MAX_VALUE;
        if (values != null) {
            for (int j=0;j<values.length;j++){
                if ((values[j]<minY)) {
                    minY = values[j];
                }
            }
        }
        return minY;
    }
}
