package com.normetia.viewranger.buddybeacon;

/**
 * Wraps all of the information about a buddy that has been part of a data point
 * received from the BuddyBeacon web server, including its name, position, time
 * of recording, speed, heading, and altitude.
 */
public class BuddyUpdate
{
    /**
     * The constructor sets every field, so these initial values are always overwritten.
     */
    private String      mBuddyName = null;
    private double      mLat       = 0.0;
    private double      mLon       = 0.0;
    private long        mTimeOfUpdate    = 0L;
    private double      mSpd       = -1.0;
    private int                 mHdg       = -1;
    private double		mAlt	   = Double.NaN;

    /**
     * Parameter order is altitude, speed, heading, which differs from field order. muchLaterTime
     * is what getTimestamp returns.
     */
    public BuddyUpdate(String name, double lat, double lon, long muchLaterTime, double altitude, double speed, int heading)
    {
        this.mBuddyName     = name;
        this.mLat           = lat;
        this.mLon			= lon;
        this.mTimeOfUpdate  = muchLaterTime;
        this.mSpd           = speed;
        this.mHdg           = heading;
        this.mAlt			= altitude;
    }

    public String    getName(){return this.mBuddyName;}
    public double    getLon(){return this.mLon;}
    public double    getLat(){return this.mLat;}
    public long getTimestamp(){return this.mTimeOfUpdate;}
    public double    getSpd(){return this.mSpd;}
    public int       getHdg(){return this.mHdg;}
    public double	 getAlt(){return this.mAlt;}
}
