/*
 * Computes four navigation arrows, each a start and end coordinate with matching spherical
 * positions, either along a stored route or on a straight line to a target. Both public methods
 * pick points at fixed distances from the current position and take the eye height as the terrain
 * height there plus PERSON_HEIGHT. They hand each segment to getArrowData, which reads terrain
 * heights, converts both ends through VESphericalMaths and sets visibility from a terrain
 * occlusion test and from closeness to the target. All terrain heights come from blocking
 * HeightProvider calls.
 */
package com.normetia.viewranger.virtualEye.main;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.heightmap.HeightUtils;
import com.normetia.viewranger.navigation.NavigationUtil;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.virtualEye.main.opengl.Arrow;

import java.util.ArrayList;
import java.util.Vector;

import org.rajawali3d.math.vector.Vector3;

public class VEArrowNavigation {

    // Distances from the current position at which the four arrows are
    // placed, in increasing order
    private static double ARROW_DISTANCE_1 = 12;
    private static double ARROW_DISTANCE_2 = 24;
    private static double ARROW_DISTANCE_3 = 48;
    private static double ARROW_DISTANCE_4 = 84;

    // person height
    private static double PERSON_HEIGHT = 1.8;

    public static ArrayList<Arrow.ArrowData> calculateArrowsForRoute(VRCoordinate position, int indexOfLastPoint, VRRoute route){
        Vector<VRUserMarkerPoint> arrayBlocking = route.getRouteArrayBlocking();
        ArrayList<VRCoordinate> coordinateList = new ArrayList<VRCoordinate>();
        for(VRUserMarkerPoint point: arrayBlocking){
            coordinateList.add(point.getCoordinate());
        }
        // An empty route yields null, while a failed nearest-point lookup below yields an empty
        // list, so callers must handle both.
        if(coordinateList.size()<=0) return null;
        ArrayList<Arrow.ArrowData> data = new ArrayList<Arrow.ArrowData>();

        VRCoordinate nearestPointOnRoute = NavigationUtil.getNearestPointOnRoute(indexOfLastPoint, position, coordinateList);
        if(nearestPointOnRoute==null) return data;
        double distance=nearestPointOnRoute.distanceTo(position);

        // If the distance to the nearest point is less than the max
        // distance shown by the arrows, calculate a last arrow point
        VRCoordinate arrowPoint_4=nearestPointOnRoute;
        // When the nearest route point is closer than ARROW_DISTANCE_4, the fourth arrow instead
        // ends at a route vertex. That vertex lies past indexOfLastPoint by the number of points
        // counted over the remaining distance.
        if(distance<ARROW_DISTANCE_4){
            int points=NavigationUtil.countPointsAlongRoute(indexOfLastPoint, nearestPointOnRoute, coordinateList, ARROW_DISTANCE_4-distance);
            // Clamped to the last vertex, e.g. indexOfLastPoint 3, 5 counted points and 7 vertices
            // give min(9, 6) = 6.
            int index=Math.min(indexOfLastPoint+points+1, coordinateList.size()-1);
            arrowPoint_4=coordinateList.get(index);
        }

        VRCoordinate endPoint = coordinateList.get(coordinateList.size()-1);
        double distanceToNearestPoint = NavigationUtil.getDistanceFromPointAlongRoute(indexOfLastPoint, position, coordinateList);
        // The first point uses the smaller of ARROW_DISTANCE_1 and the distance computed on the
        // line above.
        VRCoordinate arrowPoint_1 = NavigationUtil.getPointAlongRouteFromPosition(indexOfLastPoint, position, coordinateList, Math.min(distanceToNearestPoint, ARROW_DISTANCE_1));
        VRCoordinate arrowPoint_2 = NavigationUtil.getPointAlongRouteFromPosition(indexOfLastPoint, position, coordinateList, ARROW_DISTANCE_2);
        VRCoordinate arrowPoint_3 = NavigationUtil.getPointAlongRouteFromPosition(indexOfLastPoint, position, coordinateList, ARROW_DISTANCE_3);

        VRCoordinate arrowPoint_4b= NavigationUtil.getPointAlongRouteFromPosition(indexOfLastPoint, position, coordinateList, ARROW_DISTANCE_4);
        // This eye height is the observer height used for every arrow below.
        double personHeight_eyeHeight_eyeHeight=HeightProvider.getInstance().getHeightBlocking(position, true)+PERSON_HEIGHT;

        // The end point of the first arrow is placed slightly beyond
        // ARROW_DISTANCE_1 from the position
        VRCoordinate start_1 = arrowPoint_1;
        VRCoordinate end_1 = position.getPointBetween(arrowPoint_1, ARROW_DISTANCE_1 + 1);

        // Only the first arrow skips the occlusion test. The last arrow ends at arrowPoint_4,
        // which is either the vertex chosen above or the nearest route point.
        data.add(getArrowData(position, start_1, end_1, end_1, endPoint, personHeight_eyeHeight_eyeHeight, false));
        data.add(getArrowData(position, arrowPoint_2, arrowPoint_3, arrowPoint_3, endPoint, personHeight_eyeHeight_eyeHeight, true));
        data.add(getArrowData(position, arrowPoint_3, arrowPoint_4b, arrowPoint_4b, endPoint, personHeight_eyeHeight_eyeHeight, true));
        data.add(getArrowData(position, arrowPoint_4b, arrowPoint_4, arrowPoint_4, endPoint, personHeight_eyeHeight_eyeHeight, true));

        return data;
    }

    public static ArrayList<Arrow.ArrowData> calculateArrowsForTarget(VRCoordinate position, VRCoordinate target) {

        double distanceToTarget = position.distanceTo(target);
        // Each distance is capped at the target distance, so a close target collapses the later
        // points onto it. For example, a target 30 away gives points at 12, 24, 30 and 30.
        VRCoordinate arrowPoint_1 = position.getPointBetween(target, Math.min(ARROW_DISTANCE_1, distanceToTarget));
        VRCoordinate arrowPoint_2 = position.getPointBetween(target, Math.min(ARROW_DISTANCE_2, distanceToTarget));
        VRCoordinate arrowPoint_3 = position.getPointBetween(target, Math.min(ARROW_DISTANCE_3, distanceToTarget));
        VRCoordinate arrowPoint_4 = position.getPointBetween(target, Math.min(ARROW_DISTANCE_4, distanceToTarget));

        ArrayList<Arrow.ArrowData> data = new ArrayList<Arrow.ArrowData>();
        double personHeight_eyeHeight_eyeHeight=HeightProvider.getInstance().getHeightBlocking(position, true)+PERSON_HEIGHT;

        data.add(getArrowData(position, arrowPoint_1, arrowPoint_2, arrowPoint_2, target, personHeight_eyeHeight_eyeHeight, false));
        data.add(getArrowData(position, arrowPoint_2, arrowPoint_3, arrowPoint_3, target, personHeight_eyeHeight_eyeHeight, true));
        data.add(getArrowData(position, arrowPoint_3, arrowPoint_4, arrowPoint_4, target, personHeight_eyeHeight_eyeHeight, true));
        // With that example, arrows three and four start on the target and are hidden by the
        // under-1 check in getArrowData.
        data.add(getArrowData(position, arrowPoint_4, target, target, target, personHeight_eyeHeight_eyeHeight, true));

        return data;
    }

    /**
     * carCoordinate is the viewer's position and startSphericalY its eye height. The end's terrain
     * height is read at occlusionTestPoint, which every caller passes equal to end.
     */
    private static Arrow.ArrowData getArrowData(VRCoordinate carCoordinate, VRCoordinate start, VRCoordinate end, VRCoordinate occlusionTestPoint, VRCoordinate target, double startSphericalY, boolean startVisible) {
        HeightProvider heightProvider = HeightProvider.getInstance();
        double startHeight = heightProvider.getHeightBlocking(start, true);
        double occlusionTestHeight = HeightProvider.getInstance().getHeightBlocking(occlusionTestPoint, true);

        Vector3 sphericalStart = VESphericalMaths.getSpherical(carCoordinate, start, startSphericalY, startHeight);
        Vector3 sphericalEnd = VESphericalMaths.getSpherical(carCoordinate, end, startSphericalY, occlusionTestHeight);

        Arrow.ArrowData arrowData = new Arrow.ArrowData(start, sphericalStart, end, sphericalEnd);
        // Occlusion is tested from 1.8 above the eye height towards the start point. The fifth
        // argument grows with how far the start lies above eye height: 10 above gives 21, while at
        // or below eye height it gives 1.
        if (startVisible) {
            // check occlusion
            double occlusion = HeightUtils.getOcclusion(
                    carCoordinate,
                    startSphericalY+1.8,
                    start,
                    startHeight,
                    Math.max(0.0, startHeight-startSphericalY)*2+1,
                    Double.NaN,
                    1.2
            );
            final int occlusionValue = DebugSettings.getInstance().getVEOcclusionValue();
            // A NaN result counts as not occluded. Otherwise the arrow is hidden when the result
            // exceeds the threshold from DebugSettings.
            boolean occluded = !Double.isNaN(occlusion) && occlusion > occlusionValue;
            arrowData.visible = !occluded;
        }
        // Runs after the occlusion test, so an arrow starting within 1 of the target is hidden
        // whatever that test returned.
        if (start.distanceTo(target) < 1) {
            arrowData.visible = false;
        }
        return arrowData;
    }
}
