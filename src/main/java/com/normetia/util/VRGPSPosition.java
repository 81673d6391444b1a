package com.normetia.util;

import android.location.Location;
import android.os.Build;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.LocationStats;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Class to be used to store data describing the GPS Position, Altitude and course data
 * Contains information about the altitude, but not its accuracy
 */

public class VRGPSPosition implements HasCoordinate
{
	private double		iLatitude;      // decimal degrees 
	private double		iLongitude;     // decimal degrees
	private double      iWGS84Altitude; //in meters
    private long		iTimestamp;
    private long		mReceiveTimestamp;
    private long        mElapsedRealTimeNanos;
    
	private double		iAccuracy;
	private boolean		iPositionDataValid;
	private double		iHeading;		// degrees
	private double		iSpeedInKph;	// kilometres per hour
	private boolean		iCourseDataValid;
	private int 		iEasting;
	private int 		iNorthing;
	private boolean		isAccurate;
	private short		mLastENCountry = -1;
	private String		mComment   = null;
	
	/**
	 * Default constructor
	 */
	public VRGPSPosition()
	{
	}
	
	/**
	 * Constructor
	 * @param aLocation location data
	 * @param aLastGPSPosition last valid GPS position
	 * @param aStats location statistics used for bearing and speed, may be null
	 * @param aIsPlaceHolder whether this position is a placeholder
	 */
	public VRGPSPosition (Location aLocation, VRGPSPosition aLastGPSPosition, LocationStats aStats, boolean aIsPlaceHolder)
	{
        double lat  = aLocation.getLatitude();
        double lon  = aLocation.getLongitude();
        double alt  = aLocation.hasAltitude() ? aLocation.getAltitude() : Double.NaN;
        long   tim  = System.currentTimeMillis();
        mElapsedRealTimeNanos   = (Build.VERSION.SDK_INT < 17) ? VRGpsCoordinate.getSystemTimeNanos() : aLocation.getElapsedRealtimeNanos();

        set(lon, lat, alt, aLocation.getTime());
        setReceiveTimestamp (tim);

        double lBearing = -1;
        if (aLocation.hasBearing())
        {
            lBearing = aLocation.getBearing();
        }
        if (aStats != null)
        {
            int lStackBearing = aStats.calculateBearingFromStack();
            if (lStackBearing != -1)
            {
                lBearing = lStackBearing;
            }
        }

        double lSpeed = aLocation.hasSpeed() ? aLocation.getSpeed() : 0;  //meters/sec
        if (aStats != null)
        {
            double lStackSpeed = aStats.calculateVelocityFromStack();
            if (lStackSpeed > 0)
            {
                lSpeed = lStackSpeed;
            }
        }

        long latDiff = VRGpsCoordinate.getSystemTimeNanos() - mElapsedRealTimeNanos;
        final boolean isOldFix  = latDiff > 60000000000L; // older than 60 seconds
        //drop the course data if a speed of 127...129 m/s changed too abruptly since the last position
        boolean  speedFixed     = true;
        if ((127 <= lSpeed) && (lSpeed <= 129))
        {
            if (aLastGPSPosition != null)
            {
                final double acc    = Math.abs(aLastGPSPosition.speedInMps() - lSpeed) * 1000; //mm/s
                final double dtAcc  = (double)(tim - aLastGPSPosition.getReceiveTimestamp());
                if ((acc / dtAcc) > 4.9)
                {
                    speedFixed  = false;
                    lSpeed      = 0;
                }
            }
        }
        else
        {
            speedFixed  = true;
        }
        setCourseData (lBearing, lSpeed * 3.6, (aLocation.hasBearing() && aLocation.hasSpeed() && speedFixed));

        setAccuracy (aLocation.getAccuracy());
        boolean lIsAccurate = !aLocation.hasAccuracy() || (aLocation.getAccuracy() < UserSettings.getInstance().getMaximumAccuracy());
        setIsAccurate (!isOldFix && lIsAccurate);

		if (!aIsPlaceHolder)
		{
			setComment (VRApplication.getAppContext().getString(R.string.GPS_position_type).replace("%U", aLocation.getProvider()));
		}
		else if (!isValid () || !isAccurate())
		{
			setComment (VRApplication.getAppContext().getString(R.string.GPS_calculating_position));
		}
	}

	public VRGPSPosition (VRGPSPosition aGPSPosition)
	{
		set (aGPSPosition);
	}
	
	protected void validatePosition ()
	{
		iPositionDataValid = true;
		
		if (iLongitude < -180.0 || iLongitude > 180.0)
		{
			iPositionDataValid = false;
		}
		else if (iLatitude < -90.0 || iLatitude > 90.0)
		{
			iPositionDataValid = false;
		}
		else if (nearZero (iLongitude) && nearZero (iLatitude))
		{
			iPositionDataValid = false;
		}
	}
	
	public void reset ()
	{
		iLatitude         = 0.0;
		iLongitude        = 0.0;
		
		iPositionDataValid = false;
		iAccuracy = 0.0;
		iHeading = 0.0;
		iSpeedInKph = 0.0;
		iCourseDataValid = false;
		isAccurate = false;
		iTimestamp = 0;
		mComment = null;
		mLastENCountry = -1;
	}

	public void set (double aLongitude, double aLatitude, long aTimestamp)
	{
		iLongitude  = aLongitude;
		iLatitude   = aLatitude;
		iTimestamp = aTimestamp;
		mLastENCountry = -1;
		validatePosition ();
	}
	
	public void set (double aLongitude, double aLatitude, double altitude, long aTimestamp)
	{
		iLongitude      = aLongitude;
		iLatitude       = aLatitude;
		iWGS84Altitude  = altitude;
		iTimestamp      = aTimestamp;
		mLastENCountry  = -1;
		validatePosition ();
	}
	
	/**
	 * Set the value of automatically generated timestamp (when location has been received)
	 * @param aValue time in milliseconds
	 */
	public void setReceiveTimestamp (long aValue)
	{
		mReceiveTimestamp = aValue;
	}
	
	/**
	 * Make a cope of the GPS Position
	 * Re-use the object for efficency
	 * @param aGPSPosition If null, then position is reset.
	 */
	public void set (VRGPSPosition aGPSPosition)
	{
		if (aGPSPosition == null)
		{
			reset ();
		}
		else
		{
			iLongitude = aGPSPosition.iLongitude;
            iLatitude = aGPSPosition.iLatitude;
            iWGS84Altitude  = aGPSPosition.iWGS84Altitude;
            iPositionDataValid = aGPSPosition.iPositionDataValid;
            iAccuracy = aGPSPosition.iAccuracy;
            iHeading = aGPSPosition.iHeading;
            iSpeedInKph = aGPSPosition.iSpeedInKph;
            iCourseDataValid = aGPSPosition.iCourseDataValid;
            iEasting = aGPSPosition.iEasting;
            iNorthing = aGPSPosition.iNorthing;
            isAccurate = aGPSPosition.isAccurate;
            iTimestamp = aGPSPosition.iTimestamp;
            mComment = aGPSPosition.mComment;
            mReceiveTimestamp = aGPSPosition.mReceiveTimestamp;
            mElapsedRealTimeNanos   = aGPSPosition.mElapsedRealTimeNanos;
            mLastENCountry = aGPSPosition.mLastENCountry;
		}
	}

	/**
	 * Update calculated Easting/Northing grid coordinates.
	 */
	private synchronized void updateEN (short aCountry)
	{
		if (iLatitude == 0.0 && iLongitude == 0.0)
		{
			iEasting = 0;
			iNorthing = 0;
		}
		else if (mLastENCountry != aCountry)
		{
			VRDoublePoint lDP = VRUnits.convertLatLongToEN (iLatitude, iLongitude);
			iEasting = (int) lDP.x;
			iNorthing =	(int) lDP.y;
			mLastENCountry = aCountry;
		}
	}
	
	/**
	 * Return the easting value for the country defined by the aCountry argument
	 * @param aCountry the country ID
	 */
	public int easting (short aCountry)
	{
		updateEN (aCountry);
		return iEasting;
	}
	/**
	 * Return the northing value for the country defined by the aCountry argument
	 * @param aCountry the country ID
	 */
	public int northing (short aCountry)
	{
		updateEN (aCountry);
		return iNorthing;
	}

	public void setValid (boolean aValid)
	{
		iPositionDataValid = aValid;
	}
	public void setAccuracy (double aAccuracy)
	{
		iAccuracy = aAccuracy;
	}
	
	public void setIsAccurate (boolean aAccurate)
	{
		isAccurate = aAccurate;
	}
	public boolean isAccurate ()
	{
		return isAccurate
		  &&   getTimeSinceReceiving () < 15  * 1000;
	}
	
	/**
	 * Test whether position is considered accurate enough for being used to show virtual eye (correct camera direction,
	 * so even if accuracy is lower, it works)
	 */
	public boolean isAccurateForVirtualEye(boolean aShowCourseDirection)
	{
		return getTimeSinceReceiving () < (aShowCourseDirection ? 90 * 1000 : 30 * 1000) && iAccuracy < 200;
	}

	public void setCourseData (double aHeading, double aSpeed, boolean aValid)
	{
		iHeading = aHeading;
		iSpeedInKph = aSpeed;
		iCourseDataValid = aValid;
	}

	public void setHeading (double aHeading)
	{
		iHeading = aHeading;
	}

	public void setTimestamp (long aTimestamp)
	{
		iTimestamp = aTimestamp;
	}
	
	/**
	 * returns the longitude value in decimal degrees
	 * @return double	
	 */
	public double longitude()
	{
		return(iLongitude);
	}
	
	/**
	 * returns the latitude value in decimal degrees
	 * @return double	
	 */
	public double latitude()
	{
		return(iLatitude);
	}
	
	/**
	 * returns the 'true' flag if it is possible to get altitude from GPS
	 * @return boolean
	 */
     public boolean altitudeDataValid()
    {
         return !Double.isNaN(iWGS84Altitude);
    }
    
    /**
     * returns WGS 1984 Altitude in meters
     * @return double
     */
   	public double WGS84Altitude()
   	{
           return(iWGS84Altitude);
   	}

	public double heading()
	{
		return( iHeading );
	}
	public double speedInKph()
	{
		return( iSpeedInKph );
	}
	
	public double speedInMps()
	{
		return (iSpeedInKph / 3.6);
	}

	public double speedInMilesPH()
	{
		return( iSpeedInKph / 1.60934 );
	}
	
	public double speedInKnots()
	{
		return( iSpeedInKph / 1.852 );
	}

	public boolean courseDataValid ()
	{
		return iCourseDataValid;
	}

	public double Wgs84Longitude()
	{
		return iLongitude;
	}

	public double Wgs84Latitude()
	{
		return iLatitude;
	}

	@Override
	public VRLatLonCoordinate getCoordinate ()
	{
		return new VRLatLonCoordinate (iLatitude, iLongitude); 
	}
	
	public boolean isValid()
	{
		return (iPositionDataValid);
	}
	
	private final boolean nearZero (double aValue)
    {
		double lVicinity = 0.1; // within 0.1 is okay
    	return (aValue <= lVicinity && aValue >= -lVicinity);
    }
   
	
	public long getTimestamp ()
	{ 
		return iTimestamp;
	}
	
	/**
	 * The time when position was received
	 */
	public long getReceiveTimestamp ()
	{
		return mReceiveTimestamp;
	}
	
	/**
	 * Set the comment for this position
	 * @param aComment comment text
	 */
	public void setComment (String aComment)
	{
		mComment = aComment;
	}
	
	/**
	 * Get the comment set previously
	 */
	public String getComment ()
	{
		return mComment;
	}
	
	@Override
	public String toString()
	{
		StringBuffer lStringBuffer = new StringBuffer();
		lStringBuffer.append("VR GPS Positon: ");
		if (iPositionDataValid)
		{
			lStringBuffer.append("Lat=");
			lStringBuffer.append(iLatitude);
			lStringBuffer.append(",Lon=");
			lStringBuffer.append(iLongitude);
			lStringBuffer.append(",E=");
			lStringBuffer.append(iEasting);
			lStringBuffer.append(",N=");
			lStringBuffer.append(iNorthing);
			lStringBuffer.append(",");
		}
		else
		{
			lStringBuffer.append("Position Invalid. ");
		}
		
		if (iCourseDataValid)
		{
			lStringBuffer.append("Speed=");
			lStringBuffer.append(iSpeedInKph);
			lStringBuffer.append("kph,Bearing=");
			lStringBuffer.append(iHeading);
			lStringBuffer.append("deg. ");
		}
		else
		{
			lStringBuffer.append(" Course data invalid. ");
		}

		if (isAccurate)
		{
			lStringBuffer.append("Accurate: ");
		}
		else
		{
			lStringBuffer.append("Inaccurate: ");
		}
		lStringBuffer.append (iAccuracy);
		lStringBuffer.append ("m.");
		return(lStringBuffer.toString());
	}
	
	/**
	 * Get how many time elapsed from recording this GPS position
	 * @return time in milliseconds
	 */
	public int getTimeSinceReading ()
	{
		return (int)(System.currentTimeMillis () - getTimestamp ());
	}
	
	/**
	 * Get how many time elapsed from receiving this GPS position
	 * @return time in milliseconds
	 */
	public int getTimeSinceReceiving ()
	{
		return (int)(System.currentTimeMillis () - getReceiveTimestamp ());
	}

}
