/*
 * Estimates the travel time of each leg of a route and decides which waypoints become schedule
 * lock points. The entry method waits on the shared track statistics promise. It then times each
 * pair of consecutive waypoints: legs longer than the gap distance are cut into equal pieces, each
 * piece gets heights from the height map, and each piece's slope feeds the statistics' speed
 * guess. The list of per-leg times, led by a zero-time start entry, goes through
 * calculateLockPoints, which locks points spaced by roughly the document's minimum waypoint
 * schedule time, and is then wrapped with the parameters in a VRRouteSchedule.
 */
package com.normetia.viewranger.android.overlay.routescheduling;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.intelnavi.AggregatedTrackStatistics;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.osito.androidpromise.deferred.Converter;
import org.osito.androidpromise.deferred.Promise;

public class VRRouteScheduleCalculator	{

    /**
     * Longest straight-line leg, in metres, that is timed as one piece; longer legs are split so
     * that height changes along them affect the speed.
     */
    static int GAP_METER_DISTANCE_BTW_POINTS = 200; //meters

    /**
     * Returns a Promise with the schedule calculated for the given waypoints
     */
    public static Promise<VRRouteSchedule> calculateScheduleForRouteInteligence(final List<VRUserMarkerPoint> wpoints, final int nextWaypointIndex,
                                                         final VRRouteSchedule.ScheduleParameters scheduleParameters) {

        // The transform runs once the statistics promise delivers, and the returned promise yields
        // the finished schedule.
        return AggregatedTrackStatistics.getInstance().convert(new Converter<AggregatedTrackStatistics, VRRouteSchedule>() {
            @Override
            public VRRouteSchedule transform(AggregatedTrackStatistics data) {
                List<SchedulePoint> schedule = new ArrayList<SchedulePoint>();
                // Entry i describes the leg that ends at waypoint i. calculateLockPoints relies on
                // index 1 being the first real leg.
                schedule.add(new SchedulePoint(0l, -1)); // null point to start the calculation
                // Legs are numbered from the caller's index upward, one per leg, so the first leg
                // carries nextWaypointIndex.
                int nextWpIndex = nextWaypointIndex;
                                                            
                for (int i=1; i<wpoints.size(); i++) {
                    VRIntegerPoint start = wpoints.get(i-1).getPoint();
                    VRIntegerPoint end = wpoints.get(i).getPoint();
                    long time = timebetweenPointsRoute(start, end, data, scheduleParameters);
                    schedule.add(new SchedulePoint(time , nextWpIndex, wpoints.get(i)));
                    nextWpIndex++;
                }

                List<SchedulePoint> schedulePoints = calculateLockPoints(schedule);

                VRRouteSchedule sc = new VRRouteSchedule();
                sc.setSchedulePoints(schedulePoints);
                sc.setScheduleParameters(scheduleParameters);
                return sc;
            }
        });
    }

    /**
     * A missing end point counts as zero time instead of reaching the height-based estimate.
     */
    public static long timebetweenPointsRoute(VRIntegerPoint a, VRIntegerPoint b, AggregatedTrackStatistics data, VRRouteSchedule.ScheduleParameters scheduleParameters) {
        if (a != null && b != null) {
            return timeBetweenPointsInteligence(a, b, data, scheduleParameters);
        }
        return 0;
    }

    /**
     * Times one straight piece: heights at both ends, straight-line distance, slope, then the
     * statistics' speed guess. Distance over speed times 1000 gives milliseconds, so 100 m at a
     * guessed 1.25 yields 80000. Returns zero if a point, the height controller or the statistics
     * are missing.
     */
    public static long timeMillisecsBetweenPoints(VRIntegerPoint a, VRIntegerPoint b, VRHeightMapController hc, AggregatedTrackStatistics data, VRRouteSchedule.ScheduleParameters scheduleParameters) {
        if (a == null || b == null) {
            return 0;
        }
        if (hc == null) {
            return 0;
        }
        if (data != null) {
            double heightA = hc.calculateHeight(a.x, a.y);
            if ((int) heightA == -32000) { // no height data
                heightA = 0;
            }

            double heightB = hc.calculateHeight(b.x, b.y);
            if ((int) heightB == -32000) {
                heightB = 0;
            }

            VRCoordConvertor convertor = VRMapDocument.getDocument().getCoordConvertor();
            double distAB = convertor.distanceBetweenPointsMetres(a, b);
            double deltaHeight = heightB - heightA;
            double slopeAB = convertor.slopeBetweenPoints(distAB, deltaHeight);
            double speedAB = data.guessSpeed(slopeAB, scheduleParameters.flatSpeedMps, scheduleParameters.routeCategory);
            long time2 = (long) (distAB / speedAB * 1000.0);
            return time2;
        }
        return 0;
    }

    /**
     * For a 450 m leg, parts is ceil(450/200) = 3 and partDist is 150. The loop creates interior
     * points at 150 and 300 m and times each from the previous height point. The closing call then
     * covers the rest up to b. Legs of 200 m or less go straight to the single-piece estimate.
     */
    public static long timeBetweenPointsInteligence(VRIntegerPoint a, VRIntegerPoint b, AggregatedTrackStatistics data, VRRouteSchedule.ScheduleParameters scheduleParameters) {
        VRHeightMapController hc = VRHeightMapController.getHeightMapController();
        if (hc == null) {
            return 0;
        }

        VRCoordConvertor convertor = VRMapDocument.getDocument().getCoordConvertor();
        double dist = convertor.distanceBetweenPointsMetres(a, b);
        long time = 0;
        VRIntegerPoint preHeightPoint = a;
        if (dist > GAP_METER_DISTANCE_BTW_POINTS) {
            int parts = (int) Math.ceil(dist / GAP_METER_DISTANCE_BTW_POINTS);
            double partDist = dist / parts;

            for (int j = 0; j < parts - 1; j++) {
                VRIntegerPoint p = getPointBetweenTwo(partDist * (j + 1), a, b);
                if (p == null) {
                    continue;
                }
                double heightA = hc.calculateHeight(preHeightPoint.x, preHeightPoint.y);
                if ((int) heightA == -32000) { // no height data
                    heightA = 0;
                }

                double heightB = hc.calculateHeight(p.x, p.y);
                if ((int) heightB == -32000) {
                    heightB = 0;
                }

                // Pieces with no height change are skipped without moving preHeightPoint. That
                // stretch is then timed together with the next piece that has a height change, or
                // with the closing piece.
                if (heightA == heightB) {
                    continue;
                }

                double distAB = convertor.distanceBetweenPointsMetres(preHeightPoint, p);
                double deltaHeight = heightB - heightA;
                double slopeAB = convertor.slopeBetweenPoints(distAB, deltaHeight);
                double speedAB = data.guessSpeed(slopeAB, scheduleParameters.flatSpeedMps, scheduleParameters.routeCategory);
                preHeightPoint = p;
                long time2 = (long) (distAB / speedAB * 1000.0);
                time += time2;
            }
            // Covers everything from the last point where the height changed to b, including any
            // skipped flat stretches.
            time += timeMillisecsBetweenPoints(preHeightPoint, b, hc, data, scheduleParameters);
            return time;
        } else {
            time += timeMillisecsBetweenPoints(a, b, hc, data, scheduleParameters);
            return time;
        }


    }

    /**
     * Places a point at distanceFromA along the straight line from a to b, as a fraction of the
     * full distance. For example, 150 of 450 m gives a factor of one third. The interpolated
     * coordinates are read back from pt0 and truncated to whole grid units.
     */
    private static VRIntegerPoint getPointBetweenTwo(double distanceFromA, VRIntegerPoint a, VRIntegerPoint b) {
        VRDoublePoint pt0 = a.asDoublePoint();
        VRDoublePoint pt1 = b.asDoublePoint();

        VRCoordConvertor convertor = VRMapDocument.getDocument().getCoordConvertor();
        double distAB = convertor.distanceBetweenPointsMetres(a, b);
        double distanceFactor = distanceFromA / distAB;
        pt0.interpolate(pt1, distanceFactor);
        return new VRIntegerPoint((int) pt0.x, (int) pt0.y);
    }



    /**
     * Sets lock state on schedule points and returns the same list. whereLock holds the sorted
     * indices of the current anchors. Each pass sums the leg times between consecutive anchors. If
     * the sum exceeds the minimum time, the interior point whose running time is nearest that
     * minimum is locked and replaces the earlier anchor. Otherwise the earlier anchor is dropped.
     * Passes repeat until nothing changes. Example with a 60 min minimum and legs of 20, 30, 25
     * and 40 min at indices 1 to 4: index 1 stays unlocked and index 4 is locked. The gap totals
     * 95, so index 3 is locked, since its running time of 55 is nearest 60. The gap from 3 to 4 is
     * 40, so anchor 3 is dropped and the loop ends.
     */
    public static List<SchedulePoint> calculateLockPoints(List<SchedulePoint> schedulePoints) {
        // An empty input yields null rather than an empty list.
        if (schedulePoints.size() == 0) {
            schedulePoints = null;
        } else {
            Vector<Integer> whereLock = new Vector<Integer>();

            // The first real leg is locked only if its arrival comes later than the minimum
            // schedule time after the start.
            setPointLock(schedulePoints.get(1), SchedulePoint.getTimeSinceFirst(schedulePoints, 1) > (VRMapDocument.getDocument().getMinTimeWPSchedule()));
            whereLock.add(1);

            // The final waypoint is always locked.
            setPointLock(schedulePoints.get(schedulePoints.size()-1), true);
            whereLock.add(schedulePoints.size()-1);

            // Waypoints whose description is longer than 10 characters also become anchors, locked
            // by the same time test as the first leg.
            for (int i=1; i<schedulePoints.size(); i++) {
                VRUserMarkerPoint point = schedulePoints.get(i).getEndPoint();
                if (point != null && point.getDescription() != null) {
                    if (point.getDescription().length() > 10) {
                        setPointLock(schedulePoints.get(i), SchedulePoint.getTimeSinceFirst(schedulePoints, i) > (VRMapDocument.getDocument().getMinTimeWPSchedule()));
                        if (!whereLock.contains(i)) {
                            whereLock.add(i);
                        }
                    }
                }
            }

            Collections.sort(whereLock);

            boolean checkAgain;
            do {
                checkAgain = false;

                // The scan stops at the first change because removing or adding entries shifts the
                // indices; the outer loop restarts it.
                for (int i=1; i< whereLock.size() && !checkAgain; i++) {
                    long time = 0;
                    for (int j = whereLock.get(i-1); j<whereLock.get(i); j++) {
                        time += schedulePoints.get(j+1).getTimeSincePrevious(true);
                    }

                    // Legs j+1 for j from the earlier anchor up to the later anchor minus one
                    // cover exactly the travel between the two anchors.
                    if(time > VRMapDocument.getDocument().getMinTimeWPSchedule()) {
                        int indexToLock = findPoint(schedulePoints, whereLock.get(i-1), whereLock.get(i));
                        // Adjacent anchors have no interior point, so -1 leaves this pair
                        // unchanged and the scan moves on.
                        if (indexToLock != -1) {
                            setPointLock(schedulePoints.get(indexToLock), true);
                            if (!whereLock.contains(indexToLock)) {
                                // Vector.remove(int) removes by position. The replaced anchor
                                // keeps whatever lock state it already had.
                                whereLock.remove(i-1);
                                whereLock.add(indexToLock);
                                Collections.sort(whereLock);
                                checkAgain = true;
                            }
                        }
                    } else {  // time <= VRMapDocument.getDocument().getMinTimeWPSchedule()
                        // A short gap drops only the earlier anchor from the working list; its
                        // lock state on the point is left as set.
                        whereLock.remove(i-1);
                        checkAgain = true;
                    }
                }

            } while (checkAgain);
        }
        return schedulePoints;
    }

    /**
     * Builds running times from the point after startIndex up to, but not including, endIndex. It
     * then maps the best offset back to a schedule index.
     */
    private static int findPoint(List<SchedulePoint> schedulePoints, int startIndex, int endIndex) {
        int closerIndex = 0;
        Vector<Long> times = new Vector<Long>();
        long time = 0;
        for (int currentIndex = startIndex + 1; currentIndex < endIndex; currentIndex++) {
            time += schedulePoints.get(currentIndex).getTimeSincePrevious(true);
            times.add(time);
        }
        //find the one closest to the minimum schedule time
        closerIndex = getIndexCloser(times, startIndex + 1);
        return closerIndex;
    }

    /**
     * Returns startIndex plus the offset whose time differs least from the minimum schedule time.
     * Ties keep the earliest offset, and an empty list gives -1.
     */
    private static int getIndexCloser(Vector<Long> times, int startIndex) {
        int i;
        if (times.size() == 0) {
            return -1;
        }
        i =  startIndex;
        long distance = Math.abs(times.get(0) - VRMapDocument.getDocument().getMinTimeWPSchedule());
        for (int c = 1; c<times.size(); c++) {
            long cdistance = Math.abs(times.get(c) - VRMapDocument.getDocument().getMinTimeWPSchedule());
            if (cdistance < distance) {
                i = startIndex + c;
                distance = cdistance;
            }
        }
        return i;
    }

    private static void setPointLock(SchedulePoint point, boolean activate) {
        point.setState(activate? SchedulePoint.ScheduleState.Lock_Activated : SchedulePoint.ScheduleState.Lock_Desactivated);
    }

}
