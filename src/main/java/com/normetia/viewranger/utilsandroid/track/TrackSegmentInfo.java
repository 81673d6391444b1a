package com.normetia.viewranger.utilsandroid.track;

import java.io.Serializable;

/**
 * Info about a track segment. Used for Google Fit
 */

public class TrackSegmentInfo implements Serializable {
    /**
     * -1 and NaN mark values that have not been set. Times and duration are in milliseconds,
     * length in meters.
     */
    public long startTime = -1; // ms
    public long stopTime = -1; // ms
    public double length = Double.NaN; // meters
    public long duration = -1; // ms

    public int startIndex = -1;
    public int stopIndex = -1;

    @Override
    public String toString() {
        return "startTime: " + startTime + "; stopTime: " + stopTime + "; length: " + length + "; startIndex: " + startIndex + "; stopIndex: " + stopIndex + " (duration: " + duration + ")";
    }
}
