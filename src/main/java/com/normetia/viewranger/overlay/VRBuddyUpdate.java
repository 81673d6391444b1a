/*
 * Holds one position report for a named buddy: coordinates, timestamp, altitude, speed and
 * heading. Every field is set once in the constructor and then only read.
 */
package com.normetia.viewranger.overlay;

public class VRBuddyUpdate{

    private String  mBuddyName = null;
    private double  mLat = 0.0;
    private double  mLon = 0.0;
    private long     mTimeOfUpdate = 0;
    private double  mSpd = -1.0;
    private int     mHdg = -1;
    private int     mAlt = -32000;

    /**
     * The parameter order (alt, spd, hdg) differs from the field order, so callers must pass
     * altitude before speed. The constructor overwrites all field defaults.
     */
    public VRBuddyUpdate(String pBuddyName, double pLat, double pLon, long pTimeOfUpdate, int pAlt, double pSpd, int pHdg) {

        mBuddyName = pBuddyName;
        mLat = pLat;
        mLon = pLon;
        mTimeOfUpdate = pTimeOfUpdate;
        mSpd = pSpd;
        mHdg = pHdg;
        mAlt = pAlt;

    }

    public String getName() {
        return mBuddyName;
    }

    public double getLon() {
        return mLon;
    }

    public double getLat() {
        return mLat;
    }

    public long getTimestamp() {
        return mTimeOfUpdate;
    }

    public double getSpd() {
        return mSpd;
    }

    public int getHdg() {
        return mHdg;
    }

    public int getAlt() {
        return mAlt;
    }

}
