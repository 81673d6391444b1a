/*
 * Keeps, for each waypoint, the smallest distance ever measured while it was the current waypoint
 * and while it lay behind the user, plus a set of achieved waypoints. It also keeps the nearest
 * interesting waypoint found by the last update. updateNavigationHistory walks from the current
 * index back towards index 0. It sends the current waypoint to updateDistanceAhead and earlier
 * ones to updateDistanceBehind. Each of those stores a value only when none exists or the new one
 * is smaller. getMinDistance merges both maps, with NaN meaning no record.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.mapobjects.IWaypointsFastImportantLookup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class NavigationHistory <W extends INavigableWaypoints<P>, P extends INavigableMapObject> implements INavigationHistory<P> {

	/**
	 * Running minimum per waypoint, written only for the waypoint at the current index; a missing
	 * key reads back as NaN.
	 */
	private HashMap<P, Double> mMinDistanceAhead = new HashMap<P, Double>();
	/**
	 * Running minimum for waypoints before the current one; those before the previous waypoint are
	 * measured along the route, not in a straight line.
	 */
	private ConcurrentHashMap<P, Double> mMinDistanceBehind = new ConcurrentHashMap<P, Double>();

	private HashSet<P> mHasAchieved = new HashSet<P>();

	/**
	 * Incremented once for each value either update method stores.
	 */
	private long mModificationCount = 0;
	private P mNearestInteresting;

	@Override
	public double getMinDistanceAhead(P waypoint) {
		// NaN stands for "no record", and getMinDistance depends on that.
		if (waypoint == null) return Double.NaN;
		Double value = mMinDistanceAhead.get(waypoint);
		if (value == null) return Double.NaN;
		return value;
	}

	@Override
	public double getMinDistanceBehind(P waypoint) {
		if (waypoint == null) return Double.NaN;
		Double value = mMinDistanceBehind.get(waypoint);
		if (value == null) return Double.NaN;
		return value;
	}

	/**
	 * Example: ahead NaN and behind 12 gives 12; ahead 8 and behind 12 gives 8; both NaN gives
	 * NaN.
	 */
	public double getMinDistance(P waypoint) {
		double d1 = getMinDistanceAhead(waypoint);
		double d2 = getMinDistanceBehind(waypoint);
		if (Double.isNaN(d1)) {
			return d2;
		} else if (Double.isNaN(d2)) {
			return d1;
		} else {
			return Math.min(d1, d2);
		}
	}

	/**
	 * Stores a first measurement or a strictly smaller one, and returns true in those cases; an
	 * equal or larger distance changes nothing and returns false.
	 */
	public boolean updateDistanceAhead(P waypoint, double distance) {
		double oldValue = getMinDistanceAhead(waypoint);
		boolean update = Double.isNaN(oldValue);
		if (update) {
			mMinDistanceAhead.put(waypoint, distance);
		} else if (oldValue > distance) {
			mMinDistanceAhead.put(waypoint, distance);
			update = true;
		}
		if (update) {
			mModificationCount++;
		}
		return update;
	}

	public boolean updateDistanceBehind(P waypoint, double distance) {
		double oldValue = getMinDistanceBehind(waypoint);
		boolean update = Double.isNaN(oldValue);
		if (update) {
			mMinDistanceBehind.put(waypoint, distance);
		} else if (oldValue > distance) {
			mMinDistanceBehind.put(waypoint, distance);
			update = true;
		}
		if (update) {
			mModificationCount++;
		}
		return update;
	}

	public void setAchieved(P waypoint) {
		mHasAchieved.add(waypoint);
	}

	@Override
	public boolean hasAchieved(P waypoint) {
		return mHasAchieved.contains(waypoint);
	}

	/**
	 * Returns true if the current waypoint got a new minimum, or if any earlier waypoint was
	 * processed without ending the walk.
	 */
	public boolean updateNavigationHistory(W waypoints, VRCoordinate coord, int currentIndex, int lastAlreadyVisitedIndex) {
		if (waypoints == null) return false;

		boolean update = false;

		P nearestInteresting = null;
		double nearestInterestingDist = Double.NaN;

		// Waypoints before this index are measured through the previous waypoint instead of
		// straight from the user.
		int prevIndex = currentIndex - 1;
		double distUserToPrevious = Double.NaN;

		for (int i = currentIndex; i >= 0; i--) {
			P wp = waypoints.getWaypoint(i);
			if (wp == null) continue;

			double distance;
			// Example: currentIndex 5 gives prevIndex 4; waypoint 2 gets the straight distance to
			// waypoint 4 plus the route length from 2 to 4, while waypoints 5 and 4 get straight
			// distances.
			if (i < prevIndex) {
				// measure actual distance on route: distance from user to previous waypoint + length of route from previous waypoint to current
				if (Double.isNaN(distUserToPrevious)) {
					P prevOb = waypoints.getWaypoint(prevIndex);
					if (prevOb == null) continue;
					distUserToPrevious = coord.distanceTo(prevOb);
				}
				distance = distUserToPrevious + waypoints.getLengthBetween(i, prevIndex);
			} else {
				// current or previous waypoint
				distance = coord.distanceTo(wp);
			}

			if (i == currentIndex) {
				// traverse forward
				boolean m = updateDistanceAhead(wp, distance);
				if (m) {
					update = true;
				}
			} else {
				// traverse backward

				// stop once an already visited waypoint gets no shorter distance
				boolean m = updateDistanceBehind(wp, distance);
				// The walk ends at the first already-visited waypoint whose minimum did not
				// shrink; waypoints after lastAlreadyVisitedIndex never end it.
				if (!m && i <= lastAlreadyVisitedIndex) {
					break;
				}
				update = true;
			}

			// Testing the distance first skips the interesting lookup for waypoints farther than
			// the best one found so far.
			if (nearestInteresting == null || distance < nearestInterestingDist) {
				boolean isInt;
				// Lists that support lookup by index are asked by index instead of asking the
				// waypoint itself.
				if (waypoints instanceof IWaypointsFastImportantLookup) {
					isInt = ((IWaypointsFastImportantLookup) waypoints).isInteresting(i);
				} else {
					isInt = wp.isInteresting();
				}
				if (isInt) {
					nearestInteresting = wp;
					nearestInterestingDist = distance;
				}
			}
		}

		// Overwritten on every call, so it is null when no interesting waypoint was reached before
		// the walk stopped.
		mNearestInteresting = nearestInteresting;
		return update;
	}

	/**
	 * mModificationCount and mNearestInteresting keep their values.
	 */
	public void clear() {
		mMinDistanceAhead.clear();
		mMinDistanceBehind.clear();
		mHasAchieved.clear();
	}

	/**
	 * Removes records only for indices from fromIndex to the end, so earlier waypoints keep their
	 * history.
	 */
	public void clear(W waypoints, int fromIndex) {
		int count = waypoints.count();
		for (int i = fromIndex; i < count; i++) {
			P wp = waypoints.getWaypoint(i);
			if (wp == null) continue;
			mMinDistanceAhead.remove(wp);
			mMinDistanceBehind.remove(wp);
			mHasAchieved.remove(wp);
		}
	}
}
