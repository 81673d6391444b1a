package com.normetia.util;

public class VRMath
{
    public static double HALF_PI = Math.PI/2.0;
    public static double QUARTER_PI = Math.PI/4.0;

	public static int divideRoundUp(int n, int d)
	{
		int result = (n/d);
		// Only a positive remainder rounds up, so 7/2 gives 4 and -7/2 gives -3.
		if (n % d > 0)
			result++;
		return result;
	}

    public static int pow2(int e)
    {
        // Negative exponents truncate to 0, and exponents of 31 or more clamp to
        // Integer.MAX_VALUE.
        return (int)(Math.pow(2.0, e));
    }

	public static double radiansToDegrees(double rad)
	{
		return rad/(Math.PI/180.0);
	}

	public static double degreesToRadians(double deg)
	{
		return deg*(Math.PI/180.0);
	}

	public static double cap_to_0_to_360(double d)
	{
		// Java's % keeps the sign of d, so -30 stays -30 and is shifted to 330; 720 gives 0.
		double f = d % 360.0;
		if (f < 0.0)
		{
			f += 360.0;
		}
		return f;
	}

	public static int safeSubtractDivide(int a, int b, int c)
	{
		// Widening to long keeps a - b from overflowing: MAX_VALUE - (-1) is 2^31, and divided by
		// 2 it fits in an int again. A quotient outside the int range is truncated by the final
		// cast.
		long d = a;
		d = d - b;
		d = d / c;
		return (int)d;
	}


	public static int safeSubtractDivideIncrementIfRemainder(int a, int b, int c)
	{
		long d = a;
		d = d - b;
		// The remainder is taken before d is replaced by the quotient. Example: a 10, b 3, c 2
		// gives 7 / 2 = 3, raised to 4.
		boolean increment = ((d % c) != 0);
		d = d / c;
		if (increment)
		{
			d++;
		}
		return (int)d;
	}


	// powers of two up to 2^20 are looked up, other positive values use the rounded logarithm
	public static int intLogBase2(int value)
	{
			int logValue = 0;
			switch(value)
			{
				case 1:
					logValue = 0;
					break;
				case 2:
					logValue = 1;
					break;
				case 4:
					logValue = 2;
					break;
				case 8:
					logValue = 3;
					break;
				case 16:
					logValue = 4;
					break;
				case 32:
					logValue = 5;
					break;
				case 64:
					logValue = 6;
					break;
				case 128:
					logValue = 7;
					break;
				case 256:
					logValue = 8;
					break;
				case 512:
					logValue = 9;
					break;
				case 1024:
					logValue = 10;
					break;
				case 2*1024:
					logValue = 11;
					break;
				case 4*1024:
					logValue = 12;
					break;
				case 8*1024:
					logValue = 13;
					break;
				case 16*1024:
					logValue = 14;
					break;
				case 32*1024:
					logValue = 15;
					break;
				case 64*1024:
					logValue = 16;
					break;
				case 128*1024:
					logValue = 17;
					break;
				case 256*1024:
					logValue = 18;
					break;
				case 512*1024:
					logValue = 19;
					break;
				case 1024*1024:
					logValue = 20;
					break;
				default:
				{
					// Zero and negative values fall through with 0, the same result as for 1.
					// Other values round to the nearest exponent, so 6 gives 3 and 5 gives 2.
					if (value > 0)
					{
						double log2 = Math.log(2.0);
						double quotient = (Math.log(value))/log2;
						logValue = (int)(Math.round(quotient));
					}
				}
			}
			return logValue;

	}

	/**
	 * Given a series of y values as well as the x values for those y values, returns a series of y values
	 * 	between <code>minX</code> and <code>maxX</code>, spaced equally across that X range. If the series
	 * 	of y values returns invalid points, it will pass that along. It won't interpolate across ranges which
	 * 	it knows to be invalid.
	 * @param yValues
	 * @param xValues
	 * @param minX
	 * @param maxX
	 * @param numValues The number of values that will be returned between minX and maxX
	 * @param invalidValue The value used in the input yValues to describe an invalid value
	 */
	public static double[] calculateScaledYDataPoints( double[] yValues, double[] xValues, double minX, double maxX, int numValues, double invalidValue )
	{
		if(yValues==null || xValues==null)
		{
			return null;
		}
		if(maxX <minX)
		{
			return null;
		}
    	int maxIndex = Math.min(yValues.length-1,xValues.length-1);
		double[] retValues = new double[ numValues ];

        // bottomIndex is never reset, so xValues must be ascending; each sample resumes the search
        // where the previous one stopped.
        int bottomIndex=0;

		// Dividing by numValues rather than numValues - 1 means maxX itself is never sampled: 0 to
		// 10 with 5 values gives 0, 2, 4, 6, 8.
		double stepSize = (maxX - minX)/numValues;

		for( int i=0; i<retValues.length; i++ )
		{
			double currentXValue = minX+(i*stepSize);
			if( currentXValue < minX )
			{
				retValues[ i ] = invalidValue;
			}
			else if( currentXValue > xValues[xValues.length-1] || currentXValue < xValues[0])
			{
				retValues[ i ] = invalidValue;
			}
			else
			{
                // advance to the interval of xValues that contains currentXValue
                while(bottomIndex<maxIndex-1 && xValues[bottomIndex+1]<currentXValue)
				{
					bottomIndex++;
				}

                // Capping bottomIndex at maxIndex - 1 keeps bottomIndex + 1 inside both arrays.
                // invalidValue is matched with ==, so NaN would never count as invalid.
                if(yValues[bottomIndex]==invalidValue || yValues[bottomIndex+1]==invalidValue)
                {
                    // if either end points of the interpolation range are invalid points,
                    // return an invalid point
                    retValues[ i ] = invalidValue;
                }
                else
                {
				    // This is linear interpolation: x [0,10] and y [0,100] sampled at 4 gives 40.
				    retValues[ i ] = yValues[bottomIndex] + (yValues[bottomIndex+1]-yValues[bottomIndex])*((currentXValue-xValues[bottomIndex])/(xValues[bottomIndex+1]-xValues[bottomIndex]));
                }
            }
		}

		return retValues;
	}

	/**
	 * Given a range, returns series of x values for that range by simply calculating a series 
	 * 	of equally spaced values across that range.
	 * @param minX
	 * @param maxX
	 * @param numValues
	 */
	public static double[] calculateScaledXDataPoints( double minX, double maxX, int numValues )
	{
		if(maxX<minX)
		{
			return null;
		}
		double[] retValues = new double[ numValues ];
		// As with the y samples, maxX is excluded: 0 to 10 with 4 values gives 0, 2.5, 5, 7.5.
		double stepSize = (maxX - minX)/numValues;
		
		for( int i=0; i<retValues.length; i++ )
		{			
			retValues[ i ] = (i*stepSize)+minX;				
		}		
		
		return retValues;
	}
	
	/**
	 * Given a series of Y values and the X values associated with those y values, returns
	 * 	a series of delta Y values. All inputs
	 * 	must be the same length, and outputs will be too.
	 * @param yValues
	 * @param xValues
	 * @param invalidPointValue
	 */
	public static double[] calculateDeltaYDataPoints( double[] yValues, double[] xValues , double invalidPointValue)
	{
		if(yValues==null || xValues==null)
		{
			return null;
		}
        // xValues must be at least as long as yValues, since its index follows i.
        double[] retValues = new double[yValues.length];

        for( int i=0; i<retValues.length; i++ )
        {
            if(yValues[i]==invalidPointValue)
            {
                retValues[ i ] = invalidPointValue;
            }
            else
            {
                double lastDY = (i==0) ? 0.0:((yValues[i-1]==invalidPointValue) ? 0.0 : yValues[i]-yValues[i-1]);
                double lastDX = (i==0) ? 1.0:xValues[i]-xValues[i-1];

                double nextDY = (i<retValues.length-1) ? ((yValues[i+1]==invalidPointValue) ? 0.0 : yValues[i+1]-yValues[i]):0.0 ;
                double nextDX = (i<retValues.length-1) ? xValues[i+1]-xValues[i]:1.0;

                // The result is the mean of the slopes to each neighbour. A missing or invalid
                // neighbour contributes slope 0, so the ends get half the one-sided slope: x 0,1,2
                // with y 0,2,6 gives 1, 3, 2.
                retValues[ i ] = ((lastDY/lastDX)+(nextDY/nextDX))/2.0;
            }
        }


        return retValues;
    }


    public static double[] convertLongsToDoubles(long[] longs)
	{
		if(longs==null)
		{
			return null;
		}
        else
        {
            double[] doubles = new double[longs.length];

            for(int i=0; i<longs.length;i++)
            {
                doubles[i]=(double)longs[i];
            }
            return doubles;
        }
    }

	public static double max( double[] values )
	{
		// For a null or empty array the start value is returned. NaN entries never compare
		// greater, so they are skipped; min behaves the same way.
		double max = -Double.MAX_VALUE;
		
		if( values != null )
		{
			for( int j=0; j<values.length; j++ )
			{
				if( values[j] > max )
					max = values[j];		
			}	
		}
		
		return max;
	}
	
	public static double min( double[] values )
	{
		double min = Double.MAX_VALUE;
		
		if( values != null )
		{
			for( int j=0; j<values.length; j++ )
			{
				if( values[j] < min )
					min = values[j];		
			}	
		}
		
		return min;
	}
	
	
}
