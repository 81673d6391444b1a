package com.normetia.viewranger;

public class VRMath
{
	public static double	HALF_PI		= Math.PI / 2;
	public static double	QUARTER_PI	= Math.PI / 4;
	
	/**
	 * Adds one only for a positive remainder, e.g. 7/2 gives 4 and 6/2 gives 3. y of zero throws
	 * ArithmeticException.
	 */
	public static int divideRoundUp(int x, int y) {
		return (x/y) + (((x % y) > 0) ? 1 : 0);
	}
	
	public static int pow2(int n) {
		// Computed in floating point; negative n gives 0, and n of 31 or more clamps to
		// Integer.MAX_VALUE through the cast.
		return (int)Math.pow(2, n);
	}

	/**
	 * Subtracts in long arithmetic to avoid int overflow, then divides.
	 */
	public static int safeSubtractDivide( int x, int y, int z )
	{
		// E.g. x = Integer.MAX_VALUE, y = -1, z = 2 gives 1073741824, where int subtraction would
		// have overflowed.
		return (int)(((long)x - y) / z);
	}

	/**
	 * Subtracts in long arithmetic to avoid int overflow, then divides;
	 * increments result by 1 if there is a remainder.
	 */
	public static int safeSubtractDivideIncrementIfRemainder( int x, int y, int z )
	{
		// E.g. x = 10, y = 3, z = 2: 7 / 2 = 3 with remainder 1, so the result is 4.
		return (int)(((long)x - y) % z != 0L ? (((long)x - y) / z)+1 : (((long)x - y) / z));
	}

	/** 
	 * @return logarithm of arg, if it's power of 2, rounded to nearest otherwise;
	 * 0 for arguments that are not positive
	 */
	public static int intLogBase2( int num ) {
		// Exact for powers of two up to 2^20; other values round the floating log, e.g. 3 gives 2
		// and 6 gives 3.
		switch( num ) {
			case 1: return 0;
			case 2: return 1;
			case 4: return 2;
			case 8: return 3;
			case 16: return 4;
			case 32: return 5;
			case 64: return 6;
			case 128: return 7;
			case 256: return 8;
			case 512: return 9;
			case 1024: return 10;
			case 2048: return 11;
			case 4096: return 12;
			case 8192: return 13;
			case 16384: return 14;
			case 32768: return 15;
			case 65536: return 16;
			case 131072: return 17;
			case 262144: return 18;
			case 524288: return 19;
			case 1048576: return 20;
			default:
				// round to the nearest integer logarithm
				if( num <= 0 )
					return 0;
				return (int)Math.round( logBase2( num ) );
		}
	}

	/** 
	 * Expects xData array to be monotonically increasing, linearly scaled array,
	 * but does not require yData array to be scaled in any particular way. This function 
	 * will calculate values of yData for min x, max x, and the number of data points you
	 * are interested in. 
	 */
	public static double[] calculateScaledYDataPoints( double[] yData, double[] xData, double minx, double maxx, int numCoords, double noDataValue ) {
		// Null for null arrays, empty xData or maxx < minx. Samples start at minx with step (maxx
		// - minx) / numCoords, so maxx itself is never sampled: 0..10 with 5 points gives 0, 2, 4,
		// 6, 8.
		if( yData == null || xData == null ) {
			return null; 
		}
		if( xData.length == 0 ) {
			return null;
		}
		if( maxx < minx ) {
			return null;
		}
		// Last index valid in both arrays; the interpolation reads index + 1, so xCoordIndex stays
		// below this.
		int minLen = Math.min( yData.length - 1, xData.length - 1 );
		double newDistY[] = new double[numCoords];	
		double newDelta = ( maxx - minx ) / (double)numCoords;
		// index of the current subinterval, advanced as x grows
		int xCoordIndex = 0;
		for( int i = 0; i < numCoords; ++i ) {
			double xtt = minx + ((double)i)*newDelta;
			if( xtt < minx ) {
				newDistY[i] = noDataValue;
			}
			else if( ( xtt > xData[xData.length - 1] ) ||
				( xtt < xData[0] ) ){
				newDistY[i] = noDataValue;
			}
			else {
				/* find subinterval */
				while( xCoordIndex < minLen - 1 && xData[xCoordIndex + 1] < xtt ) {
					xCoordIndex++;
				}
				// Samples next to a noDataValue point, or with a single y value, become
				// noDataValue.
				if( yData[xCoordIndex] != noDataValue && yData.length != 1 && 
						 yData[xCoordIndex + 1] != noDataValue ) {
					
					double h = xData[xCoordIndex + 1] - xData[xCoordIndex];

					double v = yData[xCoordIndex] + 
					( yData[xCoordIndex + 1] - yData[xCoordIndex] ) *
					( (xtt - xData[xCoordIndex]) / h );		/* v is linear interpoln between y[idx] and y[idx+1] */

					newDistY[i] = v;
				}
				else {
					newDistY[i] = noDataValue;
				}
			}
		}
		return newDistY;
	}

	/**
	 * Calculates the desired number of evenly spaced x data points,
	 * starting at minx with a step of (maxx - minx) / numXDataValues.
	 */
	public static double[] calculateScaledXDataPoints( double minx, double maxx, int numXDataValues ) {
		if( maxx < minx ) {
			return null;
		}
		// E.g. 0..10 with 4 values gives 0, 2.5, 5, 7.5; zero values gives an empty array.
		double newDelta = ( maxx - minx ) / (double)numXDataValues;
		double newDistX[] = new double[numXDataValues];	
		for( int i = 0; i < numXDataValues; i++ ) {
			newDistX[i] = minx + ((double)i)*newDelta;			
		}
		return newDistX;
	}

	/**
	 * This will calculate a delta (derivative) of a function at each data point
	 * @param yData - Y values that are processed
	 * @param xData - The X values of the function 
	 */
	public static double[] calculateDeltaYDataPoints( double[] yData, double[] xData, double noDataValue ) {
		// Each point gets the mean of its backward and forward slopes; a missing side counts as
		// slope 0, so y {0,2,6} over x {0,1,2} gives 1, 3, 2.
		if( yData == null || xData == null ) {
			return null;
		}
		int numDataPoints = yData.length;
		double newDeltaY[] = new double[numDataPoints];
		for( int i = 0; i < numDataPoints; i++ ) {
			if( yData[i] == noDataValue ) {
				newDeltaY[i] = noDataValue;
			}
			else {
				double yBefore = 0.0;
				if( i != 0 && yData[i - 1] != noDataValue ) {	/* Calculate YBefore */
					yBefore = yData[i] - yData[i - 1];
				}
				double xBefore = 1.0;
				if( i != 0 ) {	/* Calculate XBefore */
					xBefore = xData[i] - xData[i - 1];
				}
				double yAfter = 0.0;
				if( i < ( numDataPoints - 1 ) && yData[i + 1] != noDataValue ) {	/* Calculate yAfter */
					yAfter = yData[i + 1] - yData[i]; 
				}
				double xAfter = 1.0;
				if( i < ( numDataPoints - 1 ) ) {
					xAfter = xData[i + 1] - xData[i];
				}
				newDeltaY[i] = ( ( yBefore / xBefore ) + ( yAfter / xAfter ) ) / 2;
			}
		}
		return newDeltaY;
	}
	
	public static double[] convertLongsToDoubles( long[] alts ) {
		if( alts == null ) {
			return null;
		}
		double[] newArr = new double[alts.length];
		for( int i = 0; i < alts.length; i++ ) {
			newArr[i] = (double)alts[i];
		}
		return newArr;
	}
	
	public static double max( double[] alts )
	{
		// Null, empty or all-NaN input returns Double.MIN_VALUE, the smallest positive double.
		double max = Double.NEGATIVE_INFINITY;
		if( alts != null )
		{
			for( int k = 0; k < alts.length; k++ )
			{
				if( alts[k] > max )
				{
					max = alts[k];
				}
			}
		}
		return max == Double.NEGATIVE_INFINITY ? Double.MIN_VALUE : max;
	}

	
	public static double min( double[] alts )
	{
		// Null or empty input returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		if( alts != null )
		{
			for( int k = 0; k < alts.length; k++ )
			{
				if( alts[k] < min )
				{
					min = alts[k];
				}
			}
		}
		return min;
	}
	
	public static double logBase2( double c ) {
		return Math.log( c ) / Math.log( 2.0 );
	}
	
    public static double cap_to_0_to_2pi( double a )
    {
        // % keeps the dividend's sign, so negatives are shifted up, e.g. -PI/2 becomes 3*PI/2.
        a = a % (Math.PI * 2.0);
        if( a < 0.0 )
        {
            a += (Math.PI * 2.0);
        }
        return a;
    }

    public static double cap_to_0_to_360( double a)
    {
        // E.g. -90 becomes 270 and 725 becomes 5.
        a = a % 360;
        if( a < 0.0 )
        {
           a += 360;
        }
        return a;
    }


    public static double degreesToRadians( double degrees)
    {
        return degrees * (Math.PI/180.0);
    }


    /**
     * Radians; both ends inclusive. An arc past 2*PI wraps, so start 350 degrees with length 20
     * degrees contains 5 degrees.
     */
    public static boolean isInArc( double a, double arcStart, double arcLen )
    {
        double arcEnd = arcStart + arcLen;

        if( arcEnd > 2 * Math.PI )
        {
            if( (a >= arcStart) || (a <= arcEnd - 2*Math.PI) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            if( (a >= arcStart) && (a <= arcEnd) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public static double radiansToDegrees( double radians)
    {
        return radians / (Math.PI/180.0);
    }

}
