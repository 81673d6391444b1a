/*
 * Turns a track's cached statistics into graph series of numPointsWanted values spread evenly
 * between a start and end time. Each series method waits on the distance stats, slices the time
 * array and the wanted value array to indices 0..getMaxTrackPointIndex(), and passes them to
 * VRMath.calculateScaledYDataPoints with its own fill argument. getTimeGraphData supplies the
 * matching x values. Missing stats or arrays give null, and getMapHeightGraphData runs the height
 * method inside an Observable.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.coord.VRUnits;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TLongArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class VRTrackGraphStats {

    public static double[] getSpeedGraphData(VRTrack track, long startTimeMillis, long endTimeMillis, int numPointsWanted, CancelIndicator cancel) {
        // Integer division truncates, so 1999 ms becomes 1 s; the bounds must be in seconds
        // because the time array is converted to seconds below.
        long startTimeSeconds = startTimeMillis / 1000;
        long endTimeSeconds = endTimeMillis / 1000;
        VRTrackStats.SpeedDistanceDurationHeightStats stats = track.getStats().getUpdatedDistanceStatsBlocking(cancel);

        if (stats == null) {
            return null;
        }

        int maxPointIndex = stats.getMaxTrackPointIndex();

        TDoubleArrayList cumulativeDistances = stats.getElapsedDistanceArray();
        if (cumulativeDistances == null) {
            return null;
        }
        // Slicing to maxPointIndex + 1 keeps only the points the stats cover; a maximum index of
        // 99 gives 100 entries.
        double[] cumulativeDistancesArray = cumulativeDistances.toArray(0, (maxPointIndex + 1));

        TLongArrayList timesSeconds = stats.getTimeArray();
        if (timesSeconds == null) {
            return null;
        }
        double[] times = VRUnits.convertMillisecondsToSeconds(timesSeconds.toArray(0, (maxPointIndex + 1)));

        if ((cumulativeDistancesArray == null || cumulativeDistancesArray == null) || (times == null || cumulativeDistancesArray == null)) {
            // something went wrong calculating the statistics, return something
            return new double[0];
        }
        //Calculate the scaled data points
        double[] scaledDistances = VRMath.calculateScaledYDataPoints(cumulativeDistancesArray, times, startTimeSeconds, endTimeSeconds, numPointsWanted, Double.MAX_VALUE);
        // The x values use the same second-based bounds and count as the resampled distances, so
        // the two arrays line up index for index before differencing.
        double[] scaledX = VRMath.calculateScaledXDataPoints(startTimeSeconds, endTimeSeconds, numPointsWanted);

        //Convert cumulative distances to deltas
        double[] scaledDeltaDistances = VRMath.calculateDeltaYDataPoints(scaledDistances, scaledX, Double.MAX_VALUE);
        return scaledDeltaDistances;
    }

    public static double[] getDistanceGraphData(VRTrack track, long startTimeMillis, long endTimeMillis, int numPointsWanted, CancelIndicator cancel) {
        VRTrackStats.SpeedDistanceDurationHeightStats stats = track.getStats().getUpdatedDistanceStatsBlocking(cancel);
        if (stats == null) {
            return null;
        }
        int maxPointIndex = stats.getMaxTrackPointIndex();

        TLongArrayList times = stats.getTimeArray();
        if (times == null) {
            return null;
        }

        double[] timesMillisDoubles = VRMath.convertLongsToDoubles(times.toArray(0, maxPointIndex + 1));
        TDoubleArrayList elapsedDistances = stats.getElapsedDistanceArray();
        if (elapsedDistances == null) {
            return null;
        }
        double[] distances = elapsedDistances.toArray(0, maxPointIndex + 1);

        if (distances == null || timesMillisDoubles == null) {
            return null;
        }
        // Get the scaled data points
        return VRMath.calculateScaledYDataPoints(distances, timesMillisDoubles, startTimeMillis, endTimeMillis, numPointsWanted, Double.NaN);
    }

    public static double[] getMapHeightGraphDataBlocking(VRTrack track, long startTimeMillis, long endTimeMillis, int numPointsWanted, CancelIndicator cancel) {
        VRTrackStats.MapHeightStats heightStats = track.getStats().getUpdatedHeightStatsBlocking(cancel);
        VRTrackStats.SpeedDistanceDurationHeightStats stats = track.getStats().getUpdatedDistanceStatsBlocking(cancel);

        // Both blocking stats calls have already returned, so a cancellation during either one is
        // caught here before any array work.
        if (cancel != null && cancel.isCancelled()) {
            return null;
        }

        if (heightStats == null || stats == null) {
            return null;
        }
        // Takes the smaller of the two maximum indices so the height and time slices have equal
        // length; maxima of 120 and 100 give 101 entries each.
        int maxPointIndex = Math.min(
                stats.getMaxTrackPointIndex(),
                heightStats.getMaxTrackPointIndex()
        );

        TDoubleArrayList heights = heightStats.getMapHeightArray();
        if (heights == null) {
            return null;
        }

        TLongArrayList times = stats.getTimeArray();
        if (times == null) {
            return null;
        }

        double[] timesDouble = VRMath.convertLongsToDoubles(times.toArray(0, maxPointIndex + 1));
        if (timesDouble == null) {
            return null;
        }

        return VRMath.calculateScaledYDataPoints(heights.toArray(0, maxPointIndex + 1), timesDouble, startTimeMillis, endTimeMillis, numPointsWanted, Double.NaN);
    }

    public static Observable<double[]> getMapHeightGraphData(final VRTrack track, final long startTimeMillis, final long endTimeMillis, final int numPointsWanted, final CancelIndicator cancel) {
        // subscribeOn moves the blocking stats work onto the computation scheduler instead of the
        // subscribing thread.
        return Observable.create(
            new Observable.OnSubscribe<double[]>() {
                @Override
                public void call(Subscriber<? super double[]> subscriber) {

                    // A cancellation before the work starts emits a null item and completes, as
                    // the normal path does with its result, so subscribers see one value on either
                    // path.
                    if (cancel != null && cancel.isCancelled()) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                        return;
                    }

                    subscriber.onNext(getMapHeightGraphDataBlocking(track, startTimeMillis, endTimeMillis, numPointsWanted, cancel));
                    subscriber.onCompleted();

                }

            }
        )
        .subscribeOn(Schedulers.computation());
    }

    public static double[] getGPSHeightGraphData(VRTrack track, long startTimeMillis, long endTimeMillis, int numPointsWanted, CancelIndicator cancel) {
        VRTrackStats.SpeedDistanceDurationHeightStats stats = track.getStats().getUpdatedDistanceStatsBlocking(cancel);
        if (stats == null) {
            return null;
        }
        int maxPointIndex = stats.getMaxTrackPointIndex();

        TDoubleArrayList heights = stats.getGpsHeightArray();
        if (heights == null) {
            return null;
        }

        TLongArrayList times = stats.getTimeArray();
        if (heights == null || times == null) {
            return null;
        }
        // -32000.0 is the same value that VRTrackPoint.readFromJson treats as no altitude.
        return VRMath.calculateScaledYDataPoints(heights.toArray(0, maxPointIndex + 1), VRMath.convertLongsToDoubles(times.toArray(0, maxPointIndex + 1)), startTimeMillis, endTimeMillis, numPointsWanted, -32000.0);
    }

    /*
     *
     * Calculates the HR graph data (measured in BPM) at the given start time, end time and resolution. If the HR data has not been cached yet,
     * this method will populate the cache
     */
    public static double[] getHRGraphData(VRTrack track, long startTimeMillis, long endTimeMillis, int numPointsWanted) {
        // No cancel indicator is passed, so this wait cannot be cancelled.
        VRTrackStats.SpeedDistanceDurationHeightStats distanceStats = track.getStats().getUpdatedDistanceStatsBlocking(null);
        if (distanceStats == null) {
            //Can't get the distance stats, return
            return null;
        }
        TLongArrayList times = distanceStats.getTimeArray();
        if (times == null) {
            return null;
        }
        int maxIndex = distanceStats.getMaxTrackPointIndex();

        // The cached heart-rate array is used whole, not sliced to maxIndex as the times are. When
        // it is missing, updateHRStats(false) fills the cache and it is read again; if it is still
        // null the method returns null.
        double[] heartRates = track.getStats().getCachedHRArray();
        double[] timesMilliseconds = VRMath.convertLongsToDoubles(times.toArray(0, maxIndex + 1));

        if (heartRates == null || timesMilliseconds == null) {
            //Cache the heart rate data
            track.getStats().updateHRStats(false);
            heartRates = track.getStats().getCachedHRArray();
        }

        if (heartRates == null || timesMilliseconds == null) {
            return null;
        }

        return VRMath.calculateScaledYDataPoints(heartRates, timesMilliseconds, startTimeMillis, endTimeMillis, numPointsWanted, Double.NaN);
    }

    /**
     * Ignores the track and the cancel indicator; the result depends only on the bounds and the
     * count, and gives the x axis for the millisecond-based series.
     */
    public static double[] getTimeGraphData(VRTrack aTrack, long aStartTimeMS, long aEndTimeMS, int aNumPointsWanted, CancelIndicator cancel) {
        // Generate time data
        return VRMath.calculateScaledXDataPoints((double) aStartTimeMS, (double) aEndTimeMS, aNumPointsWanted);
    }
}
