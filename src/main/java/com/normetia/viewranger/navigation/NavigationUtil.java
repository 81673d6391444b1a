/*
 * Geometry helpers for a route stored as a list of coordinates, each taking an index of the last
 * achieved point. Each segment runs from an index to the next one, with the next index capped at
 * the last point. getNearestPointOnRoute projects a position onto the current segment, clamped to
 * its ends. getDistanceFromPointAlongRoute builds on it to sum the distance left to the route end.
 * The other helpers step a given distance forward along the route, either returning the point
 * reached or counting the route points passed.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that contains geometry helpers for handling location along a route
 */
@Deprecated
public class NavigationUtil {

	/**
	 * An index past the end returns null; at the last point, the next index is capped to that same
	 * point, so the segment has zero length.
	 */
	public static VRCoordinate getNearestPointOnRoute(int lastAchievedRouteIndex, VRCoordinate currentPos, List<VRCoordinate> route) {
		if (lastAchievedRouteIndex >= route.size()) {
			return null;
		}

		VRCoordinate fromPoint = route.get(lastAchievedRouteIndex);
		int toRouteIndex = Math.min((lastAchievedRouteIndex + 1), route.size() - 1);
		if (toRouteIndex >= route.size()) {
			return null;
		}

		VRCoordinate toPoint = route.get(toRouteIndex);

		Double distanceAlongLine = VRCoordinate.distanceAlongLineSegment(currentPos, fromPoint, toPoint);

		// if currentPos is behind or in front, then return fromPoint or toPoint, otherwise return coordinate of projected point on route line segment
		VRCoordinate resultPos;
		// Example: on a 100-long segment, a projection at -5 gives fromPoint, 130 gives toPoint,
		// and 40 gives the point 40 along the segment bearing.
		if (distanceAlongLine <= 0) {
			resultPos = fromPoint;
		} else if (fromPoint.distanceTo(toPoint) <= distanceAlongLine) {
			resultPos = toPoint;
		} else {
			resultPos = fromPoint.getPointInDirectionRadians(Math.toRadians(fromPoint.getBearingTo(toPoint)), distanceAlongLine);
		}

		return resultPos;
	}

	/**
	 * Example: if the position is 30 from startPos and distance is 50, the remaining 20 is
	 * measured along the route from startPos; if distance were 25, the result lies 25 from the
	 * position towards startPos.
	 */
	public static VRCoordinate getPointAlongRouteFromPosition(int lastAchievedRouteIndex, VRCoordinate currentPos, ArrayList<VRCoordinate> route, double distance) {
		VRCoordinate startPos = route.get(lastAchievedRouteIndex);
		double distanceStartPos = currentPos.distanceTo(startPos);
		if (distanceStartPos >= distance) {
			return currentPos.getPointInDirectionRadians(Math.toRadians(currentPos.getBearingTo(startPos)), distance);
		} else {
			double totalDistance = distance - distanceStartPos;
			return getPointAlongRouteFromPositionOnRoute(lastAchievedRouteIndex, startPos, route, totalDistance);
		}
	}

	/**
	 * Each pass uses up one segment and projects from its start by the whole remaining distance,
	 * so the pass that takes the remainder to zero or below leaves the point inside that segment.
	 * Running past the last index returns the last point, and a zero or negative totalDistance
	 * returns startPos.
	 */
	public static VRCoordinate getPointAlongRouteFromPositionOnRoute(int lastAchievedRouteIndex, VRCoordinate startPos, ArrayList<VRCoordinate> route, double totalDistance) {
		double distanceRest = totalDistance;
		VRCoordinate lastCoord = startPos;

		VRCoordinate resultPos = lastCoord;
		while (distanceRest > 0) {
			VRCoordinate nowCoord = route.get(lastAchievedRouteIndex);
			lastAchievedRouteIndex++;
			int toRouteIndex = Math.min(lastAchievedRouteIndex, route.size() - 1);
			VRCoordinate nextCoord = route.get(toRouteIndex);

			double segmentDistance = lastCoord.distanceTo(nextCoord);

			double routeBearing = nowCoord.getBearingTo(nextCoord);

			resultPos = lastCoord.getPointInDirection(routeBearing, distanceRest);

			distanceRest = distanceRest - segmentDistance;
			lastCoord = nextCoord;

			if (lastAchievedRouteIndex >= route.size()) {
				return nextCoord;
			}
		}
		return resultPos;
	}

	/**
	 * returns distance from specified point along the route
	 */
	public static double getDistanceFromPointAlongRoute(int lastAchievedRouteIndex, VRCoordinate currentPos, ArrayList<VRCoordinate> route) {
		// The remaining distance is the user's gap to the route, plus the part of the current
		// segment beyond the projection, plus every later segment. Example: 10 off the route, a
		// 100-long segment and a projection at 40 give 10 + 60 + the later segments.
		VRCoordinate prevWp = route.get(lastAchievedRouteIndex);
		VRCoordinate nextWpPoint = route.get(Math.min((lastAchievedRouteIndex + 1), route.size() - 1));

		VRCoordinate nearestPointOnRoute = NavigationUtil.getNearestPointOnRoute(lastAchievedRouteIndex, currentPos, route);
		// Without a nearest point there is no distance, and NaN is returned.
		if (nearestPointOnRoute == null) {
            return Double.NaN;
        }
		double distanceFromUserToRoute = currentPos.distanceTo(nearestPointOnRoute);

		Double distanceAlongLine = VRCoordinate.distanceAlongLineSegment(currentPos, prevWp, nextWpPoint);
		double distanceRest = distanceFromUserToRoute + (prevWp.distanceTo(nextWpPoint) - distanceAlongLine);

		// Adds each segment after the current one; the loop is empty when the current segment is
		// the last.
		for (int i = (lastAchievedRouteIndex + 1); i < (route.size() - 1); i++) {
			final VRCoordinate pointOnRoute = route.get(i);
			distanceRest += pointOnRoute.distanceTo(route.get(i + 1));
		}
		return distanceRest;
	}

	/**
	 * Example: offset 150 with two 100-long segments ahead: the first pass leaves 50 with count 1,
	 * the second leaves -50 with count 2, and the decrement returns 1. Reaching the end of the
	 * route returns the count without the decrement.
	 */
	public static int countPointsAlongRoute(int idx, VRCoordinate startPos, ArrayList<VRCoordinate> route, double routeOffset) {
		int count = 0;
		double distanceRest = routeOffset;
		VRCoordinate lastCoord = startPos;
		while (distanceRest > 0) {
			idx++;
			int toRouteIndex = Math.min(idx, route.size() - 1);
			VRCoordinate nextCoord = route.get(toRouteIndex);
			double segmentDistance = lastCoord.distanceTo(nextCoord);
			distanceRest -= segmentDistance;

			if (idx >= route.size()) {
				return count;
			}
			count++;
			lastCoord = nextCoord;
		}
		// Drops the point whose segment took the remainder to zero or below.
		count--;
		return count;
	}
	
}
