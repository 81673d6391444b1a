/*
 * Computes and caches distance and elevation figures for one VRRoute. Each calculation works on a
 * snapshot copy of the route's points, held only through a weak reference, so it can be dropped
 * and rebuilt. Results go into the cache fields only if that same snapshot is still current when
 * the work ends, which lets resetCachedStats discard results that are still being computed. Each
 * lock object guards one group of cache fields. Each Observable wrapper runs its blocking
 * counterpart on a background scheduler, then emits one value and completes.
 */
package com.normetia.viewranger.overlay;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;

public class VRRouteStats {

    /**
     * Weakly held, so the snapshot can be collected when no calculation is using it; getPoints
     * then copies the route again.
     */
    private WeakReference<ArrayList<VRUserMarkerPoint>> mRoutePoints = null;
    private Object mSyncLength = new Object();
    private Object mSyncLengthArray = new Object();
    private Object mSyncSampledHeightAndDistance = new Object();
    /**
     * Serialises whole sampled-height generations, while mSyncSampledHeightAndDistance only guards
     * reads and writes of the two cached arrays.
     */
    private Object mSyncGenerateSampledHeightAndDistance = new Object();
    /**
     * -1 marks the length as unknown; any value of zero or more is treated as a valid cached
     * length.
     */
    private double mCachedLength = -1;
    private double[] mLengthArray = null;
    private double[] mCachedSampledHeights = null;
    private double[] mCachedSampledDistances = null;

    private VRRoute mRoute;

    public VRRouteStats(VRRoute route) {
        mRoute = route;
    }

    /**
     * Dropping mRoutePoints makes arePointsValid fail for any calculation still running on the old
     * snapshot, so that calculation cannot repopulate the caches with stale figures.
     */
    protected void resetCachedStats() {

        mRoutePoints = null;
        synchronized (mSyncLength) {
            mCachedLength = -1;
        }
        synchronized (mSyncLengthArray) {
            mLengthArray = null;
        }
        synchronized (mSyncSampledHeightAndDistance) {
            mCachedSampledHeights = null;
            mCachedSampledDistances = null;
        }
    }

    public void setCachedLength(double length) {
        synchronized (mSyncLength) {
            mCachedLength = length;
        }
    }

    public double getCachedLength() {
        synchronized (mSyncLength) {
            return mCachedLength;
        }
    }

    /**
     * Uses indexOf, so the index comes from the snapshot and the first equal point wins; -1 means
     * no snapshot or no match.
     */
    private int getPointIndex(VRUserMarkerPoint pointArg) {
        ArrayList<VRUserMarkerPoint> points = getPoints();
        if (points != null) return points.indexOf(pointArg);
        return -1;
    }

    /**
     * Get route points. Note that these may be from a copy, as mRoute may have some points pending to add
     */
    private ArrayList<VRUserMarkerPoint> getPoints() {
        // A fresh copy is made whenever the weak reference is unset or has been cleared; the copy
        // is then published so later calls share the same snapshot object.
        ArrayList<VRUserMarkerPoint> points = mRoutePoints!= null ? mRoutePoints.get() : null;
        if (points == null) {
            if (mRoute == null) return null;
            Vector<VRUserMarkerPoint> routeArrayBlocking = mRoute.getRouteArrayBlocking();
            if (routeArrayBlocking == null) return null;
            points = new ArrayList<>(routeArrayBlocking);
            mRoutePoints = new WeakReference<>(points);
        }

        return points;
    }

    /**
     * Are the points still validish
     */
    private boolean arePointsValid(ArrayList<VRUserMarkerPoint> pointsRequested) {
        if (mRoutePoints == null) return false;
        ArrayList<VRUserMarkerPoint> points = mRoutePoints.get();
        if (points == null) return false;
        // Identity, not equality: only the exact snapshot currently published counts as valid.
        if (points != pointsRequested) return false;

        return true;
    }

    /**
     * Blocks
     */
    public double getLengthBlocking() {
        synchronized (mSyncLength) {
            if (mCachedLength >= 0.0) return mCachedLength;
        }

        double length = calculateLengths();
        return length;
    }

    public Observable<Double> getLengthFromStart(final int nPointIndex) {
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                subscriber.onNext(getLengthFromStartBlocking(nPointIndex));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /** Non-observable method */
    public double getLengthFromStartBlocking(final int nPointIndex) {
        // This first check is outside the lock; the locked block below re-reads the field, so it
        // copes with a null array or an index that is out of range.
        if (mLengthArray == null) {
            calculateLengths();
        }

        synchronized (mSyncLengthArray) {
            // Still null if the route had no points or the snapshot was replaced during
            // calculateLengths.
            if (mLengthArray == null) {
                return 0.0;
            }

            // Out-of-range indexes, negative ones included, give 0.0 rather than an exception.
            if (nPointIndex >= mLengthArray.length || nPointIndex < 0) {
                return 0.0;
            }
            return mLengthArray[nPointIndex];
        }
    }

    /**
     * Get length
     */
    public Observable<Double> getLength(){
        synchronized (mSyncLength) {
            // A cached length is emitted straight away on the subscriber's thread; only a miss is
            // moved to the CPU scheduler.
            if (mCachedLength >= 0.0) return Observable.just(mCachedLength);
        }

        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                subscriber.onNext(getLengthBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /**
     * Get length to point from start
     */
    public Observable<Double> getLengthFromStart(final VRUserMarkerPoint to_pt) {
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                int to_pt_index = getPointIndex(to_pt);
                if (to_pt_index < 0) {
                    // A point not on the route gives NaN here, unlike getLengthToEndBlocking,
                    // which returns 0.0.
                    subscriber.onNext(Double.NaN);
                    subscriber.onCompleted();
                    return;
                }

                subscriber.onNext(getLengthFromStartBlocking(to_pt_index));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /**
     * Builds cumulative distances from the first point: for points A, B and C with A to B 10 m and
     * B to C 15 m, lengths is [0, 10, 25] and the total is 25. With zero or one point the total is
     * 0. The total is returned even when the snapshot went stale and nothing was cached.
     */
    private double calculateLengths(){
        ArrayList<VRUserMarkerPoint> points = getPoints();
        if (points == null) {
            return 0.0;
        }

        double cumulativeLength = 0.0;
        double[] lengths = new double[points.size()];
        Arrays.fill(lengths, 0.0);

        if(points.size() > 1) {
            VRCoordinate coord0 = points.get(0).getCoordinate();
            for (int i=1; i<points.size(); i++) {
                VRCoordinate coord1 = points.get(i).getCoordinate();
                cumulativeLength += coord0.distanceTo(coord1);
                lengths[i] = cumulativeLength;
                coord0 = coord1;
            }
        }

        if (arePointsValid(points)) {
            synchronized (mSyncLength) {
                mCachedLength = cumulativeLength;
            }
            synchronized (mSyncLengthArray) {
                mLengthArray = lengths;
            }
        }

        return cumulativeLength;
    }

    /**
     * Observable method
     */
    public Observable<double[]> getStatistics(final CancelIndicator cancel){
        return Observable.create(new Observable.OnSubscribe<double[]>() {
            @Override
            public void call(Subscriber<? super double[]> subscriber) {
                // If already cancelled, the subscriber gets onCompleted with no value; otherwise
                // getStatisticsBlocking may still emit null.
                if (cancel == null
                        || !cancel.isCancelled()) {
                    subscriber.onNext(getStatisticsBlocking(cancel));
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /**
     * Non observable method
     * Return array of
     * [length] [distance] [ascent] [descent] [maxHeight] [minHeight]
     * @return null if not possible
     */
    public double[] getStatisticsBlocking(final CancelIndicator cancel) {
        final ArrayList<VRUserMarkerPoint> points = getPoints();
        final HeightProvider heightProvider = HeightProvider.getInstance();

        if (heightProvider == null || points == null || points.size() <= 1) {
            return null;
        }

        if (cancel != null && cancel.isCancelled()) {
            return null;
        }

        double length = 0.0;
        double distance = 0.0;
        double ascent = 0.0;
        double descent = 0.0;
        double maxHeight = Double.NaN;
        double minHeight = Double.NaN;

        VRCoordinate fromCoord = points.get(0).getCoordinate();
        double fromHeight = heightProvider.getHeightBlocking(
                fromCoord,
                true,
                true);
        // The first point's height counts towards max and min like every sample after it.
        maxHeight = minHeight = fromHeight;

        for (int i = 1; i < points.size(); i++) {
            if (cancel!=null && cancel.isCancelled()) return null;

            VRCoordinate toCoord = points.get(i).getCoordinate();
            double pointLength = fromCoord.distanceTo(toCoord);
            length += pointLength;

            // Calc samples. Maybe be quicker to cache, but may affect accuracy
            int samples = (int)Math.floor(pointLength / 20.0);
            if (samples == 0 && pointLength != 0.0) {
                samples = 1;
            }

            // The 10000 cap bounds height lookups on very long segments, which then get longer
            // steps.
            samples = Math.min(samples, 10000);
            double sampleLength = 0.0;
            if (samples != 0){
                sampleLength = pointLength / samples;
            }
            double sampleLength2 = sampleLength * sampleLength;
            double toHeight = 0.0;
            for (int j = 1; j <= samples; j++) {
                if (cancel!=null && cancel.isCancelled()) return null;

                double fractionPos = ((double) j) / ((double) samples);
                VRCoordinate coordInterpolated = toCoord;
                // With a single sample the fraction is 1.0, so the end coordinate is used directly
                // without interpolating.
                if (samples > 1) {
                    coordInterpolated = VRCoordinate.getPointBetween(
                            fromCoord,
                            toCoord,
                            fractionPos);
                }

                toHeight = heightProvider.getHeightBlocking(coordInterpolated, true, true);
                if (!Double.isNaN(toHeight)
                        && !Double.isNaN(fromHeight)) {
                    double heightChange = toHeight - fromHeight;
                    distance += Math.sqrt(sampleLength2 + (heightChange * heightChange));

                    if (Double.isNaN(maxHeight) || toHeight > maxHeight) {
                        maxHeight = toHeight;
                    }
                    if (Double.isNaN(minHeight) || toHeight < minHeight) {
                        minHeight = toHeight;
                    }
                    // A zero change lands in the else branch and subtracts nothing, so descent
                    // stays the sum of drops.
                    if (heightChange > 0) {
                        ascent += heightChange;
                    } else {
                        descent -= heightChange;
                    }
                } else {
                    // If either end height is missing, the sample counts as flat and adds nothing
                    // to ascent, descent or the extremes.
                    distance += sampleLength;
                }
                // A NaN height is carried forward too, so the sample after a missing one also
                // counts as flat.
                fromHeight = toHeight;

            }
            fromCoord = toCoord;
        }
        double[] stats = {length, distance, ascent, descent, maxHeight, minHeight};
        return stats;
    }

    /**
     * Return array of heights
     */
    public double[] getSampledHeightsBlocking(final int number_of_samples, final CancelIndicator cancel) {
        Pair<double[], double[]> result = generateSampledDistancesAndHeights(number_of_samples, cancel);
        if (result != null) {
            return result.second;
        }

        return null;
    }

    /**
     * Returns cumulative distances per route point (first) and evenly spaced heights (second), or
     * null on cancel or too few points. A cached pair is reused only if it has the requested
     * sample count and one distance per current point.
     */
    private Pair<double[], double[]> generateSampledDistancesAndHeights(final int number_of_samples, final CancelIndicator cancel) {
        ArrayList<VRUserMarkerPoint> points = getPoints();
        if (points == null) return null;
        final int pointCount = points.size();
        if (pointCount < 2) return null;

        synchronized (mSyncGenerateSampledHeightAndDistance) {
            synchronized (mSyncSampledHeightAndDistance) {
                if (mCachedSampledHeights != null
                        && number_of_samples == mCachedSampledHeights.length
                        && mCachedSampledDistances != null
                        && pointCount == mCachedSampledDistances.length) {
                    Pair<double[], double[]> result = new Pair<>(mCachedSampledDistances, mCachedSampledHeights);
                    return result;
                }
            }
            // From here on
            // Generate the array

            if (number_of_samples < 2) return null;

            HeightProvider heightProvider = HeightProvider.getInstance();
            // Java zero-fills new arrays, so if the route's total distance is zero, every height
            // stays 0.0.
            double[] distances = new double[pointCount];
            double[] heights = new double[number_of_samples];

            VRCoordinate coord0 = points.get(0).getCoordinate();
            distances[0] = 0;

            double totalDistance = 0.0;
            for (int i = 1; i < pointCount; i++) {
                if (cancel != null && cancel.isCancelled()) {
                    return null;
                }

                VRCoordinate coord1 = points.get(i).getCoordinate();
                double len = coord0.distanceTo(coord1);
                totalDistance += len;
                distances[i] = distances[i - 1] + len;
                coord0 = coord1;
            }

            // Generate some evenly spaced samples
            if (totalDistance > 0.0) {
                // For distances [0, 100, 300] and 5 samples, the spacing is 75, giving positions
                // 0, 75, 150, 225 and 300.
                double sample_inc = totalDistance / ((double) (number_of_samples - 1));
                int p0_i = 0;
                try {
                    for (int i = 0; i < number_of_samples; i++) {
                        if (cancel != null && cancel.isCancelled()) {
                            return null;
                        }
                        double pos = ((double) i) * sample_inc;

                        // Lookup segment
                        while (p0_i < pointCount && distances[p0_i] < pos) {
                            p0_i++;
                        }

                        VRCoordinate coord = null;
                        // Rounding can push the last position just past the total, which runs off
                        // the end; the last point is used then.
                        if (p0_i >= pointCount) {
                            coord = points.get(pointCount - 1).getCoordinate();
                        } else if (p0_i == 0) {
                            coord = points.get(0).getCoordinate();
                        } else {
                            int p1_i = p0_i;
                            // The decrement makes the next search restart from the segment's start
                            // point, which is still below any later position.
                            p0_i--;

                            // Never zero: distances[p0_i] < pos <= distances[p1_i]. For pos 150
                            // that gives range 200, amount 50 and fraction 0.25 between points 1
                            // and 2.
                            double range = distances[p1_i] - distances[p0_i];
                            double amount = pos - distances[p0_i];

                            double fractionPos = amount / range;

                            VRCoordinate c0 = points.get(p0_i).getCoordinate();
                            VRCoordinate c1 = points.get(p1_i).getCoordinate();

                            if (c0 != null && c1 != null) {
                                coord = VRCoordinate.getPointBetween(c0, c1, fractionPos);
                            }
                        }

                        double height = Double.NaN;
                        if (coord != null) {
                            height = heightProvider.getHeightLatLonBlocking(coord.getLatitude(), coord.getLongitude(), true);
                        }

                        heights[i] = height;
                    }
                } catch (Throwable t) {
                    // Remaining samples keep their default height
                }
            }

            synchronized (mSyncSampledHeightAndDistance) {
                if (arePointsValid(points)) {
                    mCachedSampledDistances = distances;
                    mCachedSampledHeights = heights;
                }
            }

            Pair<double[], double[]> result = new Pair<>(distances, heights);
            return result;
        }
    }

    /**
     * Get length to end from waypoint
     * @param from_pt
     */
    public Observable<Double> getLengthToEnd(final VRUserMarkerPoint from_pt) {
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                subscriber.onNext(getLengthToEndBlocking(from_pt));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /**
     * A point not on the route returns 0.0. Otherwise the result is the total length minus the
     * cumulative length at that point, so the last point gives 0.
     */
    public double getLengthToEndBlocking(VRUserMarkerPoint from_pt){
        int from_pt_index = getPointIndex(from_pt);
        if (from_pt_index < 0) {
            return 0.0;
        }

        double to_pt_dist = getLengthFromStartBlocking(from_pt_index);
        double totalLength = getLengthBlocking();
        return totalLength - to_pt_dist;
    }

    /**
     * Return length between two indexes within route
     */
    public double getLengthBetweenBlocking(int fromIndex, int toIndex) {
        // Order-free: indexes 5 and 2 give the same positive length. An out-of-range index counts
        // as 0.0 from the start.
        return Math.abs(getLengthFromStartBlocking(fromIndex) - getLengthFromStartBlocking(toIndex));
    }

    /**
     * Get Length
     * @param locn (coord?)
     * @param to_pt
     * @param absoluteValue    If set, return the absolute value of the length
     */
    public Observable<Double> getLengthFromPositionToWaypointAlongRoute(final VRCoordinate locn,
                                                                        final VRUserMarkerPoint to_pt,
                                                                        final boolean absoluteValue) {
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                subscriber.onNext(getLengthFromPositionToWaypointAlongRouteBlocking(
                        locn, to_pt, absoluteValue));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

    /**
     * The position is converted to grid coordinates for the map's country to find the nearest
     * segment. That search returns the index of the segment's end point. The sign shows direction:
     * positive when the waypoint lies ahead along the route, negative when it lies behind.
     */
    public double getLengthFromPositionToWaypointAlongRouteBlocking(
            final VRCoordinate locn,
            final VRUserMarkerPoint to_pt,
            final boolean absoluteValue
    ){
        ArrayList<VRUserMarkerPoint> points = getPoints();
        if (points == null) {
            return Double.NaN;
        }

        VRIntegerPoint en = locn.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint();

        Integer includeSnapPointLength = findNearestWaypointBlocking(en.asIntegerPoint());
        if (includeSnapPointLength == null) {
            return Double.NaN;
        }

        // Looked up in the same snapshot as the nearest-segment search, so both indexes refer to
        // one list.
        int to_pt_index = points.indexOf(to_pt);
        int from_pt_index = includeSnapPointLength;
        if (from_pt_index < 0 || to_pt_index < 0) {
            return 0.0;
        }

        VRCoordConvertor.getConvertor();

        VRCoordinate from;
        VRCoordinate to;

        // The waypoint closes the segment the position is on, so the straight-line distance to it
        // is used.
        if (to_pt_index == from_pt_index) {
            from = locn;
            to = to_pt.getCoordinate();
            double length = from.distanceTo(to);
            return length;

        } else if (to_pt_index < from_pt_index) {
            from = locn;

            to = points.get(from_pt_index -1).getCoordinate();

            double dist = getLengthBetweenBlocking(to_pt_index, from_pt_index -1);
            double oth_dist = -dist - from.distanceTo(to);
            if (absoluteValue) return Math.abs(oth_dist);
            return oth_dist;

        } else {

            from = locn;
            to = points.get(from_pt_index).getCoordinate();

            double dist = getLengthBetweenBlocking(from_pt_index, to_pt_index);
            double oth_dist = dist + from.distanceTo(to);

            if (absoluteValue) return Math.abs(oth_dist);
            return oth_dist;
        }
    }

    public double[] getMapHeightGraphData(final int number_of_samples, final CancelIndicator cancel) {
        return getSampledHeightsBlocking(number_of_samples, cancel);
    }


    /**
     * Find the nearest waypoint to position
     */

    public Integer findNearestWaypointBlocking(final VRIntegerPoint position) {
        return findNearestWaypoingFromIndexBlocking(0, position);
    }

    public Observable<Integer> findNearestWaypoint(final VRIntegerPoint position){
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(findNearestWaypointBlocking(position));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Find the nearest waypoint to position
     */
    private Integer findNearestWaypoingFromIndexBlocking(int nFromIndex, final VRIntegerPoint position) {
        if (position == null) {
            return null;
        }
        ArrayList<VRUserMarkerPoint> points = getPoints();
        int waypointCount = points.size();
        if (nFromIndex >= waypointCount || waypointCount == 1) {
            return 0;
        }
        if (nFromIndex == waypointCount -1) {
            return nFromIndex;
        }

        int nBest =  -1;
        double dfBestDistance = nBest; // -1

        VRIntegerPoint fromPoint;
        double dfThisDist;
        for(int i=nFromIndex; i<waypointCount-1; i++)
        {
            fromPoint = points.get(i).getCenterPoint();
            VRIntegerPoint nextPoint = points.get(i + 1).getCenterPoint();
            dfThisDist = VRIntegerPoint.distanceSqdToLine(fromPoint, nextPoint, position);
            // The first segment is always taken; after that only a strictly smaller distance
            // replaces it, so ties keep the earlier segment.
            if (nBest < 0 || dfThisDist < dfBestDistance)
            {
                dfBestDistance = dfThisDist;
                if (dfBestDistance < 0) {
                    dfBestDistance = 0;
                }
                nBest = i+1;
            }
        }
        VRIntegerPoint point0 = points.get(nBest - 1).getCenterPoint();
        VRIntegerPoint point1 = points.get(nBest).getCenterPoint();
        // The chosen segment needs both centre points; if either is null, no index is returned.
        if (point0 == null || point1 == null) {
            return null;
        }
        return nBest;
    }

    /**
     * nLine names the segment from point nLine to nLine+1. The last index, and any index of zero
     * or below, fall back to the distance from that single point, so a one-point route is measured
     * from point 0. Indexes past the end give NaN.
     */
    public double distanceToRouteSegmentBlocking(VRCoordinate locn, int nLine) {
        ArrayList<VRUserMarkerPoint> points = getPoints();
        if (points ==null || points.size() == 0){
            return Double.NaN;
        }
        if (nLine == points.size() - 1) {
            return locn.distanceTo(points.get(nLine));
        }
        if (nLine <= 0) {
            return locn.distanceTo(points.get(0));
        }

        if (nLine >= points.size()) {
            return Double.NaN;
        }
        return VRCoordinate.getDistanceToLineSegment(locn, points.get(nLine).getCoordinate(), points.get(nLine + 1).getCoordinate());
    }

}
