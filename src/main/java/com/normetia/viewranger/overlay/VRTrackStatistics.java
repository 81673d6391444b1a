/*
 * Builds resampled series for track graphs from the arrays that VRTrack caches. Each method reads
 * the cached values and times, can ask the track to recompute its statistics when the cache is
 * empty, and hands the data to VRMath to resample onto numValues points between start and finish.
 * The methods differ in which cache they read and which stats call fills it. Most return null when
 * data is missing, but getSpeedGraphData returns an empty array when only the times are missing.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRMath;
import com.normetia.viewranger.coord.VRUnits;

public class VRTrackStatistics {
    public static double [] getSpeedGraphData( VRTrack track, long start, long finish, int numValues, boolean pCalculate ) {
        // Bounds arrive in milliseconds and are truncated to whole seconds to match the time array
        // converted below.
        start /= 1000;
        finish /= 1000;

        double[] d = track.getCachedDistanceArray();
        double[] t = VRUnits.convertMillisecondsToSeconds(track.getCachedTimeArray());
        double[] pts = {};

        // Only the distance cache triggers a recompute here; a null time array leaves pts as the
        // empty array.
        if (d==null) {
            if (pCalculate) {
                track.updateSpeedLengthStats(false);
            }
            d = track.getCachedDistanceArray();
            if (d==null) {
                return null;
            }
        }

        // Distances are resampled onto evenly spaced times, and the speed series comes from these
        // with calculateDeltaYDataPoints.
        if (d!=null && t!=null) {
            d = VRMath.calculateScaledYDataPoints(d, t, start, finish, numValues, Double.MAX_VALUE);
            t = VRMath.calculateScaledXDataPoints(start, finish, numValues);
            pts = VRMath.calculateDeltaYDataPoints(d, t, Double.MAX_VALUE);
        }

        return pts;
    }

    public static double [] getDistanceGraphData(VRTrack track, long pStart, long finish, int numValues, boolean pCalculate) {
        double[] d = track.getCachedDistanceArray();
        double[] t = VRMath.convertLongsToDoubles(track.getCachedTimeArray());

        // Times stay in milliseconds here, so pStart and finish must be milliseconds. Only d is
        // read again after the recompute, so a time array that was null still gives null.
        if ((d==null || t == null) && pCalculate) {
            track.updateSpeedLengthStats( false );
            d = track.getCachedDistanceArray();
        }
        double[] pts = null;

        if (d!=null && t!=null) {
            pts = VRMath.calculateScaledYDataPoints(d, t, pStart, finish, numValues, Double.MAX_VALUE);
        }

        return pts;
    }

    public static double [] getMapHeightGraphData( VRTrack track, long start, long finish, int numValues, boolean pCalculate) {
        double[] d = track.getCachedMapHeightArray();
        double[] t = VRMath.convertLongsToDoubles(track.getCachedTimeArray());

        // Map heights are filled by getHeightStats rather than updateSpeedLengthStats.
        if ((d==null || t==null) && pCalculate) {
            track.getHeightStats();
            d = track.getCachedMapHeightArray();
        }
        double[] pts = null;

        if (d!=null && t!=null) {
            pts = VRMath.calculateScaledYDataPoints(d, t, start, finish, numValues, -32000.0);
        }
        return pts;
    }

    public static double [] getGPSHeightGraphData(VRTrack track, long start, long finish, int numValues, boolean pCalculate) {
        double[] d = track.getCachedGPSHeightArray();
        double[] t = VRMath.convertLongsToDoubles(track.getCachedTimeArray());

        if ((d==null || t == null) && pCalculate) {
            track.updateSpeedLengthStats( false );
            d = track.getCachedGPSHeightArray();
        }
        double[] pts = null;

        if (d!=null && t!=null) {
            pts = VRMath.calculateScaledYDataPoints(d, t, start, finish, numValues, -32000.0 );
        }
        return pts;
    }

    public static double [] getHRGraphData(VRTrack track, long start, long finish, int numValues, boolean pCalculate) {
        double[] d = track.getCachedHRArray();
        double[] t = VRMath.convertLongsToDoubles(track.getCachedTimeArray());

        // Heart rate has its own stats pass.
        if ((d==null || t == null) && pCalculate) {
            track.updateHRStats( false );
            d = track.getCachedHRArray();
        }
        double[] pts = null;

        if (d!=null && t!=null) {
            pts = VRMath.calculateScaledYDataPoints(d, t, start, finish, numValues, -1.0 );
        }
        return pts;

    }

    public static double [] getTimeGraphData(VRTrack track, long start, long finish, int numValues, boolean calculate) {
        // The time cache is used only as a presence check.
        if (track.getCachedTimeArray() == null && calculate) {
            track.updateSpeedLengthStats( false );
        }

        if (track.getCachedTimeArray() == null) {
            return null;
        } else {
            // Returns evenly spaced x values from start to finish, not the recorded times.
            return VRMath.calculateScaledXDataPoints(start, finish, numValues);
        }
    }
}
