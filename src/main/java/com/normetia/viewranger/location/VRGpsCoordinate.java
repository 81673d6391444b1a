/*
 * Snapshots an Android Location as a latitude/longitude coordinate with optional altitude,
 * accuracy, speed and heading, each NaN when absent, plus the timestamp of the fix. Age is
 * measured against the same clock the timestamp came from, and the wall-clock fix time is derived
 * by subtracting that age from the current time.
 */
package com.normetia.viewranger.location;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.MemoryKeyValueStore;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;

import java.util.Locale;

public class VRGpsCoordinate extends VRLatLonCoordinate implements HasCoordinate {
    /**
     * NaN means unknown; a reported altitude of exactly 0 is also stored and treated as unknown.
     */
    private double mAltitude = Double.NaN;
    private double mAccuracy = Double.NaN;
    /**
     * Nanoseconds on the elapsed-realtime clock, or System.nanoTime before API 17, the same clock
     * getSystemTimeNanos reads.
     */
    private long mElapsedRealTimeNanos = -1;
    private double mSpeed = Double.NaN;
    private double mHeading = Double.NaN;
    private LocationStats.StatsSnapshot mStatsSnapshot = null;
    private String mPositionProvider = null;
    private MemoryKeyValueStore mProperties = null;
    private boolean mFromGps = false;

    public VRGpsCoordinate(final Location location, final LocationStats locationStats) {
        super(location.getLatitude(), location.getLongitude());
        if (locationStats != null) {
            mStatsSnapshot = locationStats.getSnapshot();
        }
        if (location.hasAltitude() && location.getAltitude() != 0.0f) {
            mAltitude = location.getAltitude();
        }
        if (location.hasAccuracy()) {
            mAccuracy = location.getAccuracy();
        }
        if (location.hasSpeed()) {
            mSpeed = location.getSpeed();
        }
        if (location.hasBearing()) {
            mHeading = location.getBearing();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mElapsedRealTimeNanos = location.getElapsedRealtimeNanos();
        } else {
            mElapsedRealTimeNanos = System.nanoTime();
        }
        mPositionProvider = location.getProvider();
    }

    public VRGpsCoordinate(final VRCoordinate coordinate) {
        super(coordinate.getLatitude(), coordinate.getLongitude());
        // A coordinate without a fix time is stamped as fresh, so its age counts from
        // construction.
        mElapsedRealTimeNanos = getSystemTimeNanos();
        mPositionProvider = "viewranger";
    }

    public VRGpsCoordinate(final Location location) {
        this(location, null);
    }

    public double getAltitude() {
        return mAltitude;
    }

    public boolean hasAltitude() {
        return !Double.isNaN(mAltitude) && (mAltitude != 0);
    }

    /**
     * Rejects out-of-range values and points within 0.01 degrees of 0,0 on both axes; latitude
     * 0.005 with longitude -0.008 is invalid, latitude 51.0 with longitude 0.005 is valid.
     */
    public boolean isValid() {
        return !((mLongitude < -180) || (mLongitude > 180) || (mLatitude < -90) || (mLatitude > 90) ||
                (nearZero(mLongitude) && nearZero(mLatitude)));
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public boolean hasAccuracy() {
        return !Double.isNaN(mAccuracy);
    }

    public long getAgeInNanoseconds() {
        return getSystemTimeNanos() - mElapsedRealTimeNanos;
    }

    public long getAgeInMilliseconds() {
        return getAgeInNanoseconds() / 1000000L;
    }

    public long getElapsedRealTimeNanos() {
        return mElapsedRealTimeNanos;
    }

    /**
     * Example: an age of 2,500 ms gives the current wall-clock time minus 2,500 ms.
     */
    public long getTimeOfFixMilliseconds() {
        return System.currentTimeMillis() - getAgeInMilliseconds();
    }

    public double getHeading() {
        return mHeading;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public String getPositionProvider() {
        return mPositionProvider;
    }

    public static long getSystemTimeNanos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        } else {
            return System.nanoTime();
        }
    }

    public LocationStats.StatsSnapshot getStatsSnapshot() {
        return mStatsSnapshot;
    }

    /**
     * Without a stored snapshot, builds one from this coordinate's speed and heading only; its
     * other fields keep their defaults.
     */
    public LocationStats.StatsSnapshot getStatsSnapshotOrMakeUp() {
        if (mStatsSnapshot != null) {
            return mStatsSnapshot;
        }

        final LocationStats.StatsSnapshot pos = new LocationStats.StatsSnapshot();
        pos.speed = getSpeed();
        pos.heading = getHeading();
        return pos;
    }

    @Override
    public String toString() {
        // Age is printed in seconds, so 1,500,000,000 ns shows as 1.5.
        return String.format(Locale.ENGLISH, "(%.12f, %.12f age: %.12f)",
                mLatitude,
                mLongitude,
                ((double) getAgeInNanoseconds())/1000000000D);
    }

    /**
     * Bounds are inclusive, so exactly 0.01 or -0.01 counts as near zero.
     */
    private final boolean nearZero(double val) {
        return (val <= 0.01) && (val >= -0.01);
    }

    @Override
    public VRCoordinate getCoordinate() {
        return this;
    }
}
