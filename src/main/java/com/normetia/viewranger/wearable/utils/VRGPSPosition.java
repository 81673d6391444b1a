/*
 * Holds one GPS fix: WGS84 latitude, longitude and altitude, accuracy, course data, a separate
 * easting and northing pair, a timestamp and a free-text comment. The coordinate setters recompute
 * validity, while setValid overrides it directly. Speed is stored in kilometres per hour, and the
 * other units are derived from it when read.
 */
package com.normetia.viewranger.wearable.utils;

public class VRGPSPosition 
{
	private double mLatitude;
	private double mLongitude;
	private double mWGS84Altitude;
	private double mAccuracy;
	private double mHeading;
	private double mSpeedInKph;
	private boolean mIsAccurate;
	private boolean mPositionDataValid;
	private boolean mCourseDataValid;
	/**
	 * Easting and northing are set only through setEN or by copying another position, never
	 * derived from the latitude and longitude here.
	 */
	private int iEasting;
	private int iNorthing;
	private long iTimestamp;
	
	private short mLastENCountry = VRCountry.InvalidCountry;

	private String mComment = null;
	
	public VRGPSPosition() {}
	/**
	 * The argument order is longitude first, then latitude.
	 */
	public VRGPSPosition(double aLongitude, double aLatitude, double aWGS84Altitude, long timestamp)
	{
		set(aLongitude, aLatitude, aWGS84Altitude, timestamp);
	}
	
	public VRGPSPosition(double aLongitude, double aLatitude, long timestamp)
	{
		set(aLongitude, aLatitude, timestamp);
	}
	
	public VRGPSPosition(VRGPSPosition aGpsPosition)
	{
		set(aGpsPosition);
	}
	
	/**
	 * A position is valid only if longitude lies in -180..180, latitude in -90..90, and the point
	 * is not within 0.1 degree of 0,0 on both axes; e.g. (0.05, -0.02) and (181, 10) are both
	 * invalid.
	 */
	protected void validatePosition()
	{
		boolean valid = true;
		if (mLongitude < -180 || mLongitude > 180)
			valid = false;
		if (mLatitude < -90 || mLatitude > 90)
			valid = false;
		if (nearZero(mLongitude) && nearZero(mLatitude))
			valid = false;
		mPositionDataValid = valid;
	}
	
	private final boolean nearZero(double value)
	{
		return value <= 0.1 && value >= -0.1;
	}
	
	/**
	 * Leaves altitude, easting and northing unchanged.
	 */
	public void reset()
	{
		mLatitude = 0;
		mLongitude = 0;
		mPositionDataValid = false;
		mAccuracy = 0;
		mHeading = 0;
		mSpeedInKph = 0; 
		mCourseDataValid = false;
		mIsAccurate = false;
		iTimestamp = 0;
		mComment = null;
	}
	
	/**
	 * Leaves the stored altitude unchanged.
	 */
	public void set(double aLongitude, double aLatitude, long timestamp)
	{
		mLongitude = aLongitude;
		mLatitude = aLatitude;
		iTimestamp = timestamp;
		validatePosition();
	}
	
	public void set(double aLongitude, double aLatitude, double aWGS84Altitude, long timestamp)
	{
		mLongitude = aLongitude;
		mLatitude = aLatitude;
		mWGS84Altitude = aWGS84Altitude;
		iTimestamp = timestamp;
		validatePosition();
	}
	
	public void setTimestamp(long timestamp)
	{
		iTimestamp = timestamp;
	}
	
	/**
	 * A null argument resets this position; otherwise the validity flags are copied rather than
	 * recomputed.
	 */
	public void set(VRGPSPosition aPosition)
	{
		if (aPosition == null)
		{
			reset();
		}
		else
		{
			mLongitude = aPosition.mLongitude;
		    mLatitude = aPosition.mLatitude;
			mWGS84Altitude = aPosition.mWGS84Altitude;
			mPositionDataValid = aPosition.mPositionDataValid;
			mAccuracy = aPosition.mAccuracy;
			mHeading = aPosition.mHeading;
			mSpeedInKph = aPosition.mSpeedInKph;
			mCourseDataValid = aPosition.mCourseDataValid;
			iEasting = aPosition.iEasting;
			iNorthing = aPosition.iNorthing;
			mIsAccurate = aPosition.mIsAccurate;
			iTimestamp = aPosition.iTimestamp;
			mComment = aPosition.mComment;
		}
	}
	
	public void setEN(int easting, int northing)
	{
		iEasting = easting;
		iNorthing = northing;
	}
	
	/**
	 * The value holds until the next coordinate set recomputes it.
	 */
	public void setValid(boolean b)
	{
		mPositionDataValid = b;
	}
	
	public void setAccuracy(double aAccuracy)
	{
		mAccuracy = aAccuracy;
	}


	public void setIsAccurate(boolean isAccurate) {
		this.mIsAccurate = isAccurate;
	}

	public boolean isAccurate() {
		return mIsAccurate;
	}

	public void setCourseData(double aHeading, double aSpeedInKph, boolean aValidFlag)
	{
		mHeading = aHeading;
		mSpeedInKph = aSpeedInKph;
		mCourseDataValid = aValidFlag;
	}
	
    public double longitude()
    {
        return mLongitude;
    }
    
    public double latitude()
    {
        return mLatitude;
    }
    
    public double WGS84Altitude()
    {
        return mWGS84Altitude;
    }
    
    public double accuracy()
    {
        return mAccuracy;
    }
    
    public double heading()
    {
        return mHeading;
    }
    
    public double speedInKph()
    {
        return mSpeedInKph;
    }
    
    /**
     * Example: 36 kph divided by 3.6 gives 10 m/s.
     */
    public double speedInMps()
    {
        return mSpeedInKph / 3.6;
    }

    public double speedInMilesPH()
    {
        // Divides by the kilometres in a statute mile; speedInKnots below uses the kilometres in a
        // nautical mile.
        return mSpeedInKph / 1.60934;
    }

    public double speedInKnots()
    {
        return mSpeedInKph / 1.852;
    }
    
    public boolean courseDataValid()
    {
        return mCourseDataValid;
    }
    
    public double Wgs84Longitude()
    {
        return mLongitude;
    }
    
    public double Wgs84Latitude()
    {
        return mLatitude;
    }
    
    public boolean isValid()
    {
        return mPositionDataValid;
    }
    
    public long getTimestamp()
    {
    	return iTimestamp;
    }
    
	public void setComment(String comment)
	{
		mComment = comment;
	}
	
	public String getComment()
	{
		return mComment;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("VR GPS Positon: ");
		// Easting and northing are printed only for a valid position.
		if (mPositionDataValid)
		{
			sb.append("Lat=");
			sb.append(mLatitude);
			sb.append(",Lon=");
			sb.append(mLongitude);
			sb.append(",E=");
			sb.append(iEasting);
			sb.append(",N=");
			sb.append(iNorthing);
			sb.append(",");
		}
		else
		{
			sb.append("Position Invalid. ");
		}
		
		if (mCourseDataValid)
		{
			sb.append("Speed=");
			sb.append(mSpeedInKph);
			sb.append("kph,Bearing=");
			sb.append(mHeading);
			sb.append("deg. ");
		}
		else
		{
			sb.append(" Course data invalid. ");
		}

		if (mIsAccurate) {
			sb.append("Accurate: ");
		} else {
			sb.append("Inaccurate: ");
		}

		sb.append(mAccuracy);
		sb.append("m.");
		
		return sb.toString();
	}
	public void setHeading(double heading)
	{
		mHeading = heading;
	}
	
	/**
	 * Milliseconds between the current wall clock and the stored timestamp, cast to int, so gaps
	 * longer than about 24.8 days wrap around.
	 */
	public int getTimeSinceReading()
	{
		long now = System.currentTimeMillis();
		return (int)(now - getTimestamp());
	}
}
