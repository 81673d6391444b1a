package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;

import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Follows an ordered list of waypoints. mTargetIndex is the point being headed for and
 * mMaxAchievedIndex the furthest point reached (-1 for none). In auto-follow the target moves with
 * the user; otherwise it moves only by stepping.
 */
public abstract class AbstractRouteNavigator<W extends INavigableWaypoints<P>, P extends INavigableMapObject>
	implements INavigator<W,P>, IPathNavigator
{

	public AbstractRouteNavigator(NavigatorConfiguration config)
	{
		mConfiguration = config;
	}

	@Override
	public W getNavigationObject()
	{
		return mWaypoints;
	}

	@Override
	public P getRecentAchieved()
	{
		if (mWaypoints == null)
			return null;

		return mWaypoints.getWaypoint(mMaxAchievedIndex);
	}
	
	@Override
	public int getRecentAchievedIndex()
	{
		return mMaxAchievedIndex;
	}
	
	@Override
	public VRCoordinate getBearingCoordinate()
	{
		return mBearingPoint;
	}
	
	@Override
	public double getBearingAngle()
	{
		return mBearingAngle;
	}
	
	@Override
	public P getNextInterestingTarget()
	{
		if (mWaypoints == null)
			return null;

		return mWaypoints.getWaypoint(getNextInterestingTargetIndex());
	}
	
	@Override
	public int getNextInterestingTargetIndex()
	{
		if (mWaypoints == null)
			return -1;

		return mWaypoints.getNextInteresting(mTargetIndex);
	}

	@Override
	public P getTarget()
	{
		W navWaypoints = mWaypoints;
		if (navWaypoints == null)
			return null;

		return navWaypoints.getWaypoint(mTargetIndex);
	}

	@Override
	public int getTargetIndex()
	{
		return mTargetIndex;
	}

	@Override
	public double getDistanceToTarget()
	{
		return mDistanceToTarget;
	}

	@Override
	public void setUserPos(VRCoordinate pos)
	{
		mUserPos = pos;
		recalculate();
	}

	@Override
	public Observable<Void> recalculate()
	{
		// cache() plus the immediate subscribe() start one calculation now, on the computation
		// scheduler. Callers subscribing to the result get that same run instead of a new one.
		Observable<Void> recalculateObservable = Observable.create(new Observable.OnSubscribe<Void>()
		{
			@Override
			public void call(Subscriber<? super Void> subscriber)
			{
				recalculateBlocking();

				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.computation()).cache();

		recalculateObservable.subscribe();

		return recalculateObservable;
	}

	/**
	 * Check if achieved point progress has changed
	 * @return true if changed
	 */
	private boolean recalculateAchievedPoint()
	{
		W navWaypoints = mWaypoints;
		NavigationHistory<W, P> history = mHistory;
		int oldMaxIndex;
		int newTargetIndex;

		if ((history == null) || (navWaypoints == null))
			return false;

		// Mark the target, or the point before it, as achieved once the
		// travelled history came close enough to it.
		oldMaxIndex = mMaxAchievedIndex;
		newTargetIndex = getTargetIndex();
		// Achievement only moves forward. The target counts as achieved once history came within
		// the achieved distance, otherwise the point just before it can. E.g. target 5, max
		// achieved 2, history near point 4: max becomes 4.
		if (newTargetIndex > oldMaxIndex)
		{
			if (mHistory.getMinDistance(navWaypoints.getWaypoint(newTargetIndex)) < mConfiguration.getRouteWpAchievedDistance())
			{
				oldMaxIndex = newTargetIndex;
			}
		}
		if (oldMaxIndex < (newTargetIndex - 1))
		{
			if (mHistory.getMinDistance(navWaypoints.getWaypoint(newTargetIndex - 1)) < mConfiguration.getRouteWpAchievedDistance())
			{
				oldMaxIndex = newTargetIndex - 1;
			}
		}

		// History is told of an achieved point only when the index changes.
		if (oldMaxIndex != mMaxAchievedIndex)
		{
			mMaxAchievedIndex = oldMaxIndex;

			// Notify history about the achieved waypoint
			P achievedPoint = navWaypoints.getWaypoint(mMaxAchievedIndex);
			if (achievedPoint != null)
			{
				history.setAchieved(achievedPoint);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Update the current target and achieved point based on given user position
	 * <p/>
	 * Calculation is performed in the same thread, thus it should not be
	 * called from the UI thread.
	 * <p/>
	 */
	public void recalculateBlocking()
	{
		double distanceToTarget = 0;
		double distanceToCurrentSegment = 0;
		boolean statusChanged = false;
		W navWaypoints = mWaypoints;
		VRCoordinate userPos = mUserPos;

		if (navWaypoints == null)
			return;
		
		if (userPos != null)
		{
			// History update and achieved point calculation are done together
			// so that they stay in sync.
			synchronized (this)
			{
				NavigationHistory<W, P> history = mHistory;
				if (history != null)
				{
					history.updateNavigationHistory(navWaypoints, userPos, getTargetIndex(), mMaxAchievedIndex);
				}
				statusChanged = recalculateAchievedPoint();
			}
		}
		
		if (getTarget() == null)
			return;
		
		if (mAutoFollow)
		{
			int nearestRouteWpIndex = 0;
			P wpCandidate=null;
			
			int waypointCount = navWaypoints.count();
			// Pick the first candidate target: 0 with nothing achieved, otherwise one past the
			// achieved point, clamped so it never passes the last point. E.g. with 5 points,
			// achieved 4 is clamped to 3, giving candidate 4; achieved 1 gives candidate 2.
			int startIndex = mMaxAchievedIndex;
			if (startIndex >= (waypointCount-1))
				startIndex = waypointCount-2;
			if (startIndex < -1)
				startIndex = 0;
			if (mMaxAchievedIndex >= 0)
			{
				startIndex++;
			}
			else
			{
				startIndex = 0;
			}
			
			wpCandidate = navWaypoints.getWaypoint(startIndex);
			
			// A third of the achieved distance; e.g. 30 m gives 10 m.
			double pointProximity = mConfiguration.getRouteWpAchievedDistance()/3.0;

			// NaN without a user position and 0 if the candidate is missing. Above index 1 it is
			// the distance to the segment ending at the candidate; otherwise it is the
			// straight-line distance to the candidate.
			distanceToCurrentSegment = 
					(userPos==null?
							Double.NaN:
							(wpCandidate == null ?
							0:
							(startIndex > 1 ?
							navWaypoints.distanceToRouteSegmentBlocking(userPos, startIndex - 1) :
							wpCandidate.getCoordinate().distanceTo(userPos))));
			
			if (	Double.isNaN(distanceToCurrentSegment) ||
					(distanceToCurrentSegment < pointProximity) )
			{
				// In case there is no user position or if we are near enough
				// to the current segment, we just stay on the current segment.
				nearestRouteWpIndex = startIndex;
			}
			else
			{
				// We're further away from last achieved point that we needed
				// to move to if we started the route immediately, so start
				// finding nearest point again.
				nearestRouteWpIndex = startIndex;
				double nearestRouteWpDist = Double.MAX_VALUE;
				
				// When calculating the "current" route segment, we want to account for regions of
				// the route that loop back on themselves, and prefer breadcrumbs from earlier
				// history. To that end, we weight distances to certain parts of the line by
				// distance from where we have travelled. Each started 100m of travel adds the
				// point proximity as equivalent distance.
				// Adjustment limits are used to stop contours around the ends of polygons from
				// forcing users to travel all the way around.
				boolean isInArc = false;

				// The arc test at point 0 runs only before any point is achieved and with at least
				// two points. Inside the arc, a best target of 1 is held back to 0 in the loop
				// below.
				if (mMaxAchievedIndex >= 0 || navWaypoints.count() <= 1)
				{
					isInArc = false;
				}
				else
				{
					VRCoordinate v0 = navWaypoints.getWaypoint(0).getCoordinate();
					VRCoordinate v1 = navWaypoints.getWaypoint(1).getCoordinate();
					
					isInArc = VRMath.isInArc(v0.getBearingToRadians(userPos), VRMath.cap_to_0_to_2pi(v0.getBearingToRadians(v1) + Math.PI/2.0), Math.PI);
				}

				// Segment i runs from point i to i+1, and the best segment makes i+1 the target.
				// The search starts one segment before the candidate.
				for (int i = Math.max(0, startIndex - 1); i < waypointCount-1; i++)
				{
					VRCoordinate wp0 = navWaypoints.getWaypoint(i).getCoordinate();
					VRCoordinate wp1 = navWaypoints.getWaypoint(i + 1).getCoordinate();
					double dist = VRCoordinate.getDistanceToLineSegment(userPos, wp0, wp1);

					// Adjust by additional distance travelled. Users are
					// less likely to move around significantly. This can
					// lead to look-behind issues around self-intersections
					// on the root line. (For example, a figure-8 could make
					// us jump straight to the second half of the 8 if we
					// travel too close to the cross-over). Demoting earlier
					// parts of the line based on distance helps avoid this.
					double distanceTravelled = 0;
					if (mMaxAchievedIndex == i)
					{
						// Special case so target doesn't move back to previous point.
					}
					else
					{
						// We're heading toward a point we haven't travelled to yet.
						distanceTravelled = navWaypoints.getLengthBetween(mMaxAchievedIndex + 1, i);
					}

					// Don't allow the route to battle with the user. If the user chooses to
					// go in a different direction, then allow the contours to change
					// significantly.
					double distanceFactor = Math.ceil(distanceTravelled / 100.0);
					// E.g. proximity 10 m and 250 m of route from the point after the achieved
					// one: ceil(2.5) = 3, so the penalty is 30 m. It is capped at 40 times
					// proximity (400 m here), reached from about 3.9 km on.
					double penalty = pointProximity * distanceFactor;

					penalty = Math.min(penalty, pointProximity * 40);
					
					if (dist + penalty < nearestRouteWpDist)
					{
						nearestRouteWpIndex = i + 1;
						nearestRouteWpDist = dist + penalty;
						distanceToCurrentSegment = dist;
					}
					else 
					if (penalty > nearestRouteWpDist)
					{
						// Since penalties will only increase with each iteration and the best
						// distance includes the previous penalty, we know that subsequent
						// best contours will have a much worse best-case than the current
						// best. Stop the search.
						break;
					}

					// Don't swap to the second point if it would be a
					// complete 180 from current heading. We will start
					// approaching the first point.
					if ((nearestRouteWpIndex == 1) && isInArc)
						nearestRouteWpIndex = 0;
				}
			}

			// A target switch counts as a status change, which also triggers the second
			// achieved-point check below.
			if (nearestRouteWpIndex != mTargetIndex)
			{
				// Switch nav point
				mTargetIndex = nearestRouteWpIndex;
				statusChanged = true;
			}
		}
		else
		{
			if (userPos != null)
				distanceToCurrentSegment = navWaypoints.distanceToRouteSegmentBlocking(userPos, mTargetIndex - 1);
			else
				distanceToCurrentSegment = Double.NaN;
		}

		mCurrentSegmentDistance = distanceToCurrentSegment;

		// We may still have some achieved points we missed so need to check
		// for them.
		if (statusChanged)
		{
			NavigationHistory<W, P> history = mHistory;
			if ((history != null) && (userPos != null))
			{
				// History must see the new target index before achieved points are rechecked
				// against it.
				history.updateNavigationHistory(navWaypoints, userPos, getTargetIndex(), mMaxAchievedIndex);
			}
			statusChanged |= recalculateAchievedPoint();
		}

		// Calculate distance to target
		P targetPoint = navWaypoints.getWaypoint(mTargetIndex);
		
		double pointNaviDistance = 0;
		if (userPos == null)
			pointNaviDistance = Double.NaN;
		else
			pointNaviDistance = userPos.distanceTo(targetPoint); 

		calculateBearingPoint(userPos);

		//Update instance variables once processing is complete.
		distanceToTarget = pointNaviDistance;
	
		mDistanceToTarget = distanceToTarget;
		
		// Without a position the distance to finish is NaN. Otherwise, e.g., 120 m to the target
		// plus 800 m of route from the target to the last point gives 920 m.
		if (userPos == null || Double.isNaN(distanceToTarget))
		{
			mDistanceToFinish = Double.NaN;
		}
		else
		{
			double distanceToFinish = mDistanceToTarget;
			distanceToFinish += navWaypoints.getLengthBetween(mTargetIndex, navWaypoints.count() - 1);
			mDistanceToFinish = distanceToFinish;
		}

		// The update event fires on every run that gets this far; the status event fires only when
		// the target or achieved point changed.
		mUpdateSubject.onNext(null);

		if (statusChanged)
		{
			mNavigationStateSubject.onNext(null);
		}
	}

	private void calculateBearingPoint(VRCoordinate userPos)
	{
		VRCoordinate bearingCoordinate;
		bearingCoordinate = getBearingPointBetweenNextPoints(userPos);
		P targetPoint = getTarget();

		// Falls back to the target itself when no look-ahead point is found.
		if (bearingCoordinate == null && targetPoint != null)
			bearingCoordinate = targetPoint.getCoordinate();
		mBearingPoint = bearingCoordinate;
		if (userPos != null && bearingCoordinate != null)
			mBearingAngle = userPos.getBearingToRadians(bearingCoordinate);
		else
			mBearingAngle = Double.NaN;
	}

	@Override
	public double getCurrentSegmentDistance()
	{
		return mCurrentSegmentDistance;
	}

	/**
	 * Returns the point the bearing aims at. Interesting and last targets are used directly.
	 * Otherwise it is a point a look-ahead distance along the route, measured from the nearest
	 * point on the segment into the target, so the bearing does not snap at each plain waypoint.
	 */
	private VRCoordinate getBearingPointBetweenNextPoints(VRCoordinate userPos)
	{
		W navWaypoints = mWaypoints;
		int targetIndex = mTargetIndex;
		VRCoordinate bearingCoordinate;
		
		if (navWaypoints == null)
			return null;
		
		P targetPoint = getTarget();
		if (targetPoint==null || targetIndex<0) return null;
		
		// Without a user position the target coordinate stands in, so the base point is the target
		// and the extra look-ahead is 0.
		if (userPos == null)
			userPos = targetPoint.getCoordinate();

		if (targetPoint.isInteresting())
			return targetPoint.getCoordinate();

		if (navWaypoints.isLast(targetPoint))
			return targetPoint.getCoordinate();

		VRCoordinate previousPoint = null;
		if (mTargetIndex > 0)
		{
			P previous = navWaypoints.getWaypoint(mTargetIndex-1);
			if (previous != null)
				previousPoint = previous.getCoordinate();
		}
		
		VRCoordinate targetCoordinate = targetPoint.getCoordinate();
		double bearingPointLookAheadDistance = mConfiguration.getRouteWpAchievedDistance();
		if (previousPoint != null)
		{
			VRCoordinate bearingBasePoint = VRCoordinate.getNearestCoordinateBetweenTwoCoordiates(userPos, previousPoint, targetCoordinate);
			double mppExtraLookupDistance = bearingBasePoint.distanceTo(userPos) * 2;
			bearingPointLookAheadDistance +=  mppExtraLookupDistance;
			// Look-ahead grows with the user's offset from the segment: a 30 m achieved distance
			// and a 20 m offset give 30 + 40 = 70 m. It is never more than 200 m.
			bearingPointLookAheadDistance = Math.min(200.0, bearingPointLookAheadDistance);

			double newPpDistance = bearingBasePoint.distanceTo(targetCoordinate);
			// Measured from the base point, so the first value is the rest of the segment into the
			// target.
			double lookAheadDistance = newPpDistance;
			VRCoordinate previous = navWaypoints.getWaypoint(targetIndex).getCoordinate();
			VRCoordinate bearingAtPoint = previous;

			for (targetIndex++; targetIndex < navWaypoints.count(); ++targetIndex)
			{
				P np = navWaypoints.getWaypoint(targetIndex);
				// Null waypoints are skipped without advancing previous, so the next segment is
				// measured from the last real point.
				if (np == null)
					continue;
				
				if (np.isInteresting())
				{
					bearingAtPoint = np.getCoordinate();
					break;
				}
				else
				{
					VRCoordinate vc = np.getCoordinate();
					double dist = vc.distanceTo(previous);
					double newLookAheadDistance = lookAheadDistance + dist;
					if (newLookAheadDistance > bearingPointLookAheadDistance)
					{
						// Fraction of this segment still needed to cover the look-ahead distance
						double segmentFrac = (bearingPointLookAheadDistance - lookAheadDistance) / dist;
						// Clamped to 0..1. When the target already lies beyond the look-ahead, the
						// fraction is negative and the bearing point stays at the target. E.g.
						// look-ahead 70 m, 50 m covered and a 40 m segment give a fraction of 0.5.
						segmentFrac = Math.max(0, segmentFrac);
						segmentFrac = Math.min(1, segmentFrac);
						bearingAtPoint = VRCoordinate.getPointBetween(previous, vc, segmentFrac);
						break;
					}
					else if (np.isInteresting())
					{
						bearingAtPoint = vc;
						break;
					}
					bearingAtPoint = vc;
					lookAheadDistance = newLookAheadDistance;
					previous = vc;
				}
			}
			bearingCoordinate = bearingAtPoint;
		}
		else
		{
			// At index 0 there is no segment to project onto, so aim straight at the target.
			bearingCoordinate = targetCoordinate;
		}
		return bearingCoordinate;
	}

	/**
	 * Return current best estimate of total distance to finish.
	 * 
	 * It is the distance to the current target plus the route length
	 * from the current target to the last point.
	 */
	@Override
	public double getDistanceToFinish()
	{
		return mDistanceToFinish;
	}

	public void reset()
	{
		// reset keeps the waypoints, the user position, the distances to target and finish, and
		// the session; callers renew the session themselves.
		mMaxAchievedIndex = -1;
		mCurrentSegmentDistance = Double.NaN;
		mBearingPoint = null;
		mBearingAngle = Double.NaN;
		mTargetIndex = 0;
		mHistory.clear();
	}

	@Override
	public void stopNavigating()
	{
		mWaypoints = null;
		reset();
		// The session is a random 64-bit value, not a counter. It changes on every start, stop and
		// resetAutoFollow, so listeners can tell sessions apart.
		mSession = UUID.randomUUID().getLeastSignificantBits();
		mTargetIndex = 0;

		mUpdateSubject.onNext(null);

		mNavigationStateSubject.onNext(null);
	}

	public boolean navigateAlong(W path)
	{
		// Stopping first sends the old route's update and status events before the new route's.
		if (isNavigating()) 
		{
			stopNavigating();
		}
		
		W filteredWaypoints = path;
		
		mWaypoints = filteredWaypoints;
		
		reset();
		mSession = UUID.randomUUID().getLeastSignificantBits();

		// No recalculation runs here; distances keep their old values until the next position
		// update or recalculate().
		mUpdateSubject.onNext(null);

		mNavigationStateSubject.onNext(null);
		return true;
	}

	@Override
	public boolean isNavigating()
	{
		return mWaypoints != null;
	}

	@Override
	public long getNavigationSession()
	{
		return mSession;
	}

	@Override
	public void stepTargetForward()
	{
		int forwardTargetIndex = getStepForwardTargetOnRoute();
		// Only indices above 0 count as a forward step. mWaypoints must be set, because the
		// auto-follow branch dereferences it.
		if (forwardTargetIndex > 0)
		{
			if (mAutoFollow)
			{
				// In auto follow mode we switch target index according to user movements
				// so must simulate past position by moving achieved point, leaving recalculate
				// to take care of next point.
				int achievedIndex = forwardTargetIndex - 1;
				mMaxAchievedIndex = mWaypoints.getPreviousInteresting(achievedIndex);
			}
			else
			{
				// In manual mode, we directly switch target index.
				mTargetIndex = forwardTargetIndex;
			}
		}

		recalculate();
		// Sent right after scheduling, so listeners may see it before the recalculation has run.
		mNavigationStateSubject.onNext(null);
	}
	
	@Override
	public boolean canStepTargetForward()
	{
		int forwardTargetIndex = getStepForwardTargetOnRoute();
		return (forwardTargetIndex > 0);
	}

	private int getStepForwardTargetOnRoute()
	{
		W navWaypoints = mWaypoints;
		if (navWaypoints == null)
			return -1;

		int target = navWaypoints.getNextInteresting(mTargetIndex);
		target++;
		target = navWaypoints.getNextInteresting(target);
		return target;
	}
	
	@Override
	public void stepTargetBackward()
	{
		int backwardTargetIndex = getStepBackwardTargetOnRoute();
		if (backwardTargetIndex > -1)
		{
			if (mAutoFollow)
			{
				if (backwardTargetIndex > 0)
				{
					int newAchievedIndex = backwardTargetIndex - 1;
					newAchievedIndex = mWaypoints.getPreviousInteresting(newAchievedIndex);
					mMaxAchievedIndex = newAchievedIndex;
				}
				else
				{
					// Stepping back to point 0 means no point is achieved.
					mMaxAchievedIndex = -1;
				}

				mTargetIndex = backwardTargetIndex;
				
				// Clear history as the location on the path we assume user is now
				// at should not conflict with history prior to target point.
				mHistory.clear(mWaypoints, backwardTargetIndex);
			}
			else
			{
				mTargetIndex = backwardTargetIndex;
			}
			
			recalculate();
			mNavigationStateSubject.onNext(null);
		}
	}
	
	@Override
	public boolean canStepTargetBackward()
	{
		int backwardTargetIndex = getStepBackwardTargetOnRoute();
		return (backwardTargetIndex > -1);
	}
	
	private int getStepBackwardTargetOnRoute()
	{
		W navWaypoints = mWaypoints;
		if (navWaypoints == null)
			return -1;

		int target = navWaypoints.getNextInteresting(mTargetIndex);
		target--;
		target = navWaypoints.getPreviousInteresting(target);
		return target;
	}

	@Override
	public void setEnableAutoFollow(boolean isEnabled)
	{
		mAutoFollow = isEnabled;
		recalculate();
	}
	
	@Override
	public boolean canSwitchAutoFollowOn()
	{
		return (mAutoFollow == false && isNavigating());
	}
	
	@Override
	public boolean canSwitchAutoFollowOff()
	{
		return (mAutoFollow && isNavigating());
	}
	
	@Override
	public boolean canResetAutoFollow()
	{
		return (mAutoFollow && isNavigating());
	}
	
	@Override
	public void resetAutoFollow()
	{
		// Clear remembered achieved points so received updates will cause
		// absolute calculation from first point.
		mMaxAchievedIndex = -1;
		mHistory.clear();
		mTargetIndex = 0;
		
		// We need to announce that the set of achieved points may be different
		mSession = UUID.randomUUID().getLeastSignificantBits();
		
		recalculate();
	}

	public Observable<Void> getStatusChangedObservable()
	{
		// Events a subscriber has not requested are dropped rather than buffered.
		return mNavigationStateSubject.asObservable().onBackpressureDrop();
	}
	
	public Observable<Void> getUpdateObservable()
	{
		return mUpdateSubject.onBackpressureDrop().asObservable();
	}
	
	private boolean mAutoFollow = true;
	
	/// Waypoints being navigated along
	protected W mWaypoints;
	
	private NavigationHistory<W, P> mHistory = new NavigationHistory<W, P>();

	@Override
	public NavigationHistory<W, P> getHistory()
	{
		return mHistory;
	}

	/// Last known user position
	protected VRCoordinate mUserPos = null;
	
	/// Distance from user to nearest point on current route
	private double mCurrentSegmentDistance;
	
	private double mBearingAngle;
	
	private double mDistanceToFinish = Double.NaN;

	/// distance from user to navigation target
	private double mDistanceToTarget = Double.NaN;
	
	private VRCoordinate mBearingPoint = null;

	/// Index of point in trail array we last achieved
	private int mMaxAchievedIndex = -1;
	
	/// Index of point in trail array we are heading toward (if following the route)
	private int mTargetIndex;
	
	/// Changes with each navigation session
	private long mSession = 0;

	private PublishSubject<Void> mNavigationStateSubject = PublishSubject.create();

	private PublishSubject<Void> mUpdateSubject = PublishSubject.create();
	private NavigatorConfiguration mConfiguration;
}
