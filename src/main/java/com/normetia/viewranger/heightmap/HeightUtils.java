/*
 * Estimates how far terrain rises above the straight sight line between two points of known
 * height. getOcclusion walks from p1 along the bearing to p2 in growing steps and samples terrain
 * through HeightProvider. At each step it compares the terrain with the height the sight line
 * reaches at that horizontal distance, and returns the largest excess found.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;

public class HeightUtils {

    public static double getOcclusion(VRCoordinate p1, double fromHeight, VRCoordinate p2, double toHeight, double distanceDoNotCheckBeyondSuccess, double minHeightForFailure, double fractionOfHeightDrop) {
        VRDoublePoint location = p1.getLatLon();

        double bearingTo_rad = Math.toRadians(p1.getBearingTo(p2));

        double distance = p1.distanceTo(p2);
        // Horizontal metres per metre of height change; equal heights give infinity, which makes
        // the height drop zero and the sight line level.
        double distancePerMetre = distance / Math.abs(fromHeight - toHeight);
        boolean reverse = !(toHeight > fromHeight);

        VRDoublePoint works = new VRDoublePoint();

        double localMax = Double.NaN;
        double stepIndex = 0;
        boolean asFarAsDistanceDoNotCheckBeyondSuccess = true;
        double metres;

        // At least one sample is always taken; the loop stops once a sample lies within
        // distanceDoNotCheckBeyondSuccess of p2 or has exceeded minHeightForFailure.
        do {
            stepIndex += 1;

            // step n lies n^fractionOfHeightDrop metres along the bearing
            works.set(location.x, location.y);
            // An exponent of 2 places steps at 1, 4, 9, 16 metres, squaring directly instead of
            // calling Math.pow.
            if (fractionOfHeightDrop == 2.0) {
                works.latLongStep(bearingTo_rad, stepIndex * stepIndex);
            } else {
                works.latLongStep(bearingTo_rad, Math.pow(stepIndex, fractionOfHeightDrop));
            }

            // interpolate only for the first few (close) steps
            double pointHeight = HeightProvider.getInstance().getHeightLatLonBlocking(works.x, works.y, stepIndex < 10.0);

            metres = CoordConvertor.distanceBetweenLatLonDegreePointsInMetres(works.x, works.y, location.x, location.y);

            double metresHeightDrop = metres / distancePerMetre;

            double toThisPointFromCameraHeight;

            if (reverse) {
                toThisPointFromCameraHeight = fromHeight - metresHeightDrop;
            } else {
                toThisPointFromCameraHeight = fromHeight + metresHeightDrop;
            }

            // Positive values mean the terrain stands above the sight line by that many metres.
            double occBy = pointHeight - 0 - toThisPointFromCameraHeight;

            // A NaN threshold disables the early stop, leaving only the distance condition to end
            // the loop.
            if (!Double.isNaN(minHeightForFailure) && occBy > minHeightForFailure) {
                asFarAsDistanceDoNotCheckBeyondSuccess = false;
            }

            // A NaN sample only sets the maximum while it is still NaN, so later real samples
            // replace it.
            if (Double.isNaN(localMax) || occBy > localMax) {
                localMax = occBy;
            }
        } while (metres < distance - distanceDoNotCheckBeyondSuccess && asFarAsDistanceDoNotCheckBeyondSuccess);

        return localMax;
    }
}
