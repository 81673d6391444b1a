/*
 * Tracks navigation toward a single destination point rather than a route. The user position and
 * the destination feed recalculateBlocking, which runs on the computation scheduler and stores
 * bearing and distance. It signals the update subject on every pass, and the status subject only
 * when the point first comes within the configured achieved distance. navigateTo and
 * stopNavigating change the target and session and signal status, while the getters return the
 * values from the last finished recalculation.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class AbstractPointNavigator<W extends INavigableWaypoints<P>, P extends INavigableMapObject>
	implements INavigator<W,P>
{

	public AbstractPointNavigator(NavigatorConfiguration config)
	{
		mConfiguration = config;
	}

	@Override
	public void setUserPos(VRCoordinate pos)
	{
		mUserPos = pos;
		recalculate();
	}
	
	/**
	 * Clears the achieved flag so the new destination can be reached, and decrements the session
	 * so observers can tell this navigation from the previous one.
	 */
	public void navigateTo(P destination)
	{
		mNaviPoint = destination;
		mAchievedPoint = false;

		--mSession;

		recalculate();

		mNavigationStateSubject.onNext(null);
	}
	
	@Override
	public void stopNavigating()
	{
		// Returns before touching the session or emitting, so stopping while idle signals nothing.
		if (mNaviPoint == null)
			return;
		
		mNaviPoint = null;
		mDistanceToTarget = Double.NaN;
		mBearingAngle = Double.NaN;
		
		--mSession;
		
		mNavigationStateSubject.onNext(null);
	}
	
	@Override
	public Observable<Void> recalculate()
	{
		// cache() makes the work run once; the subscribe below starts it at once, and later
		// subscribers only receive the cached completion.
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
	
	public void recalculateBlocking()
	{
		// Reads the target once into a local so a concurrent stopNavigating cannot null it between
		// the check and its use.
		P naviPoint = mNaviPoint;
		VRCoordinate naviPointPos = naviPoint != null ? naviPoint.getCoordinate() : null;
		boolean statusChanged = false;
		if (naviPointPos == null)
			return;
		
		if (mUserPos != null)
			mBearingAngle = mUserPos.getBearingToRadians(naviPointPos);
		else
			mBearingAngle = Double.NaN;
		
		if (mUserPos != null)
			mDistanceToTarget = mUserPos.distanceTo(naviPointPos);
		else
			mDistanceToTarget = Double.NaN;

		// Without a user position the distance is NaN and this comparison is false. Example:
		// achieved distance 20 and distance 15 set the flag, which stays set until navigateTo, so
		// status fires once.
		if (mDistanceToTarget < mConfiguration.getRouteWpAchievedDistance())
		{
			if (!mAchievedPoint)
			{
				mAchievedPoint = true;
				statusChanged = true;
			}
		}

		mUpdateSubject.onNext(null);
		
		if (statusChanged)
		{
			mNavigationStateSubject.onNext(null);
		}
	}

	@Override
	public double getDistanceToFinish()
	{
		return mDistanceToTarget;
	}

	@Override
	public P getRecentAchieved()
	{
		return (mAchievedPoint ? mNaviPoint : null);
	}
	
	@Override
	public int getRecentAchievedIndex()
	{
		// A single point is navigated, so the index is 0 once reached and -1 before.
		return (mAchievedPoint ? 0 : -1);
	}
	
	@Override
	public INavigationHistory<P> getHistory()
	{
		return null;
	}

	@Override
	public P getTarget()
	{
		return mNaviPoint;
	}
	
	@Override
	public int getTargetIndex()
	{
		return 0;
	}

	@Override
	public double getDistanceToTarget()
	{
		return mDistanceToTarget;
	}
	
	@Override
	public P getNextInterestingTarget()
	{
		return mNaviPoint;
	}
	
	@Override
	public int getNextInterestingTargetIndex()
	{
		return 0;
	}
	
	@Override
	public VRCoordinate getBearingCoordinate()
	{
		return mNaviPoint.getCoordinate();
	}
	
	@Override
	public double getBearingAngle()
	{
		return mBearingAngle;
	}

	@Override
	public W getNavigationObject()
	{
		return null;
	}
	
	@Override
	public double getCurrentSegmentDistance()
	{
		return mDistanceToTarget;
	}
	
	@Override
	public boolean isNavigating()
	{
		return mNaviPoint != null;
	}
	
	@Override
	public long getNavigationSession()
	{
		return mSession;
	}
	
	public Observable<Void> getStatusChangedObservable()
	{
		return mNavigationStateSubject.asObservable();
	}

	public Observable<Void> getUpdateObservable()
	{
		return mUpdateSubject.asObservable();
	}

	/// Last known user position
	protected VRCoordinate mUserPos = null;

	private P mNaviPoint = null;

	/// distance from user to navigation target
	private double mDistanceToTarget = Double.NaN;
	
	private double mBearingAngle;

	private long mSession = 0;

	private PublishSubject<Void> mNavigationStateSubject = PublishSubject.create();

	private PublishSubject<Void> mUpdateSubject = PublishSubject.create();
	
	private boolean mAchievedPoint = false;
	
	private NavigatorConfiguration mConfiguration;
}
