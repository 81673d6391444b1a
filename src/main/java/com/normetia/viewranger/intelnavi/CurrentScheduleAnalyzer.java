/*
 * Measures how the user's actual pace on the navigated route compares with its planned schedule
 * and returns a multiplier for speed estimates. The scheduled time to reach the farthest arrived
 * point is divided by the actual elapsed time minus breaks, and the result is phased in as route
 * progress grows. A missing schedule, a schedule for another route, or too little time, distance
 * or progress yields a neutral 1.
 */
package com.normetia.viewranger.intelnavi;

import com.normetia.viewranger.android.overlay.routescheduling.SchedulePoint;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;

/**
 * Analyze current schedule progress to find out whether or not we are too fast/slow
 */
class CurrentScheduleAnalyzer {

    /**
     * Wall-clock milliseconds of the latest getCorrectionFactor call; -1 before the first.
     */
    public long analyzeTimestamp = -1;

    public double getCorrectionFactor()  {

        // Stays -1 when no point has been reached, which the final check turns into 1.
        double correctionFactor = -1;

        analyzeTimestamp = System.currentTimeMillis();

        VRRouteSchedule currentSchedule = VRRouteScheduleKeeper.getInstance().getCurrentSchedule();
        VRRouteSchedule preSchedule = VRRouteScheduleKeeper.getInstance().getPreSchedule();

        VRRoute naviRoute = VRNavigator.getInstance().getNaviRoute();

        //if either schedule is missing or for different route then return 1
        if ((preSchedule == null) || (currentSchedule == null) || !preSchedule.validForRoute(naviRoute)) {
            return 1;
        }

        int maxArrivedIndex = currentSchedule.getFarestArrivedPoint();

        if (maxArrivedIndex > -1) {
            SchedulePoint currentPoint = currentSchedule.get(maxArrivedIndex);

            if (currentPoint == null) {
                return 1;
            }

            long timeScheduled = preSchedule.getTimeSinceFirst(maxArrivedIndex);

            // Milliseconds from the planned start to the actual arrival at that point.
            long timeActual = currentPoint.getTimeArrived() - preSchedule.getStartingTime();
            //take into account stops the user may have made
            long breakTime = 0;
            // Sums break time for every point up to and including the farthest arrived one.
            for (int t = 0; t <= maxArrivedIndex; t++) {
                SchedulePoint p = currentSchedule.get(t);
                breakTime += currentSchedule.getBreakTime(t);
            }
            timeActual -= breakTime;

            if (timeScheduled < 10000 || timeActual < 10000) {
                //we'll need at least 10 s to estimate
                return 1;
            }

            double distanceArrived = naviRoute.getLengthFromPositionToWaypointAlongRoute(preSchedule.getStartingPoint(), currentPoint.getEndPoint());
            double distanceTotal = naviRoute.getLengthFromPositionToWaypointAlongRoute(preSchedule.getStartingPoint(), naviRoute.getLastPointBlocking());
            if (distanceArrived < 10 || distanceTotal < 10) {
                //we'll need at least 10 m to estimate
                return 1;
            }

            // Positive when ahead of schedule: 30 planned minutes taken in 40 gives 30 / 40 - 1 =
            // -0.25.
            double error = timeScheduled / (double) timeActual - 1;
            double progress = distanceArrived / distanceTotal;

            if (timeActual < 2 * 60 * 1000 || progress < 0.1) {
                //we'll need at least 2 min to estimate
                return 1;
            }
            else if (progress < 0.5) {
                // Phased in by progress: that -0.25 at 30% progress gives 1 - 0.075 = 0.925, while
                // from halfway on the full 0.75 applies.
                correctionFactor = 1 + error * progress;
            }
            else {
                correctionFactor = 1 + error;
            }
        }
        // Keeps the multiplier non-negative and covers the no-arrival case.
        if (correctionFactor < 0) {
            correctionFactor = 1;
        }
        return correctionFactor;
    }
}
