/*
 * Mirrors navigation state that TetheredNavigationModel computes rather than computing it here:
 * each model modification runs recalculateBlocking, which copies the achieved, arrived and target
 * waypoints, bearing and distances into fields, then signals through the update and status
 * subjects. When the model names a route id or modification date that the cached route does not
 * match, the route's waypoints are requested with a MapObjectWearRequest, the JSON reply is parsed
 * and stored, and completion triggers another recalculation. A local location subscription fills
 * mUserPosFromGps, which updateHistory uses when the model's position yields no history update.
 * start must be called before anything is followed; stop releases both subscriptions.
 */
package com.normetia.viewranger.android.navigator;

import android.location.Location;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.model.VRModel;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.NavigationHistory;
import com.normetia.viewranger.wearcommunication.requests.MapObjectWearRequest;
import com.normetia.viewranger.wearcommunication.requests.mapobject.WearRouteJsonSerializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class TetheredRouteNavigator implements IWearNavigator {

	// data:
	private Route mRoute;
	private RouteWaypoints mWaypoints;
	/**
	 * Last non-null position reported by the model; a null from the model leaves the previous
	 * value in place.
	 */
	private VRCoordinate mUserPos = null;
	/**
	 * Set by setUserPos or by the location subscription; a null location fix resets it to null.
	 */
	private VRCoordinate mUserPosFromGps = null;

	// status:
	private boolean mIsNavigating = false;
	/**
	 * Incremented on every flip of mIsNavigating, so consumers can tell one navigation run from
	 * the next.
	 */
	private long mNavigationSession = 0;

	// internal:
	private TetheredNavigationModel mModel = null;
	private Subscription mModelSubscription = null;
	private PublishSubject<Void> mUpdateSubject = PublishSubject.create();
	/**
	 * A BehaviorSubject replays the latest status signal to late subscribers, while mUpdateSubject
	 * only reaches current ones.
	 */
	private BehaviorSubject<Void> mStatusChangedSubject = BehaviorSubject.create();

	// location:
	private Subscription mLocationSubscription = null;

	// offline mode
	private NavigationHistory<RouteWaypoints, RouteWaypoint> mHistory = new NavigationHistory<RouteWaypoints, RouteWaypoint>();

	// state:
	private RouteWaypoint mAchievedWaypoint = null;
	/**
	 * An index of -1 means no waypoint; each index changes only together with its waypoint.
	 */
	private int mAchievedWaypointIndex = -1;
	private RouteWaypoint mArrivedWaypoint = null;
	private int mArrivedWaypointIndex = -1;

	private RouteWaypoint mTargetWaypoint = null;
	private int mTargetWaypointIndex = -1;
	private RouteWaypoint mInterestingTargetWaypoint = null;
	private int mInterestingTargetWaypointIndex = -1;

	// distances and directions:
	private double mOffRouteDistance = Double.NaN;

	private VRCoordinate mBearingCoordinate = null;
	private double mBearingAngle = Double.NaN;

	private double mDistanceToTarget = Double.NaN;
	private double mDistanceToFinish = Double.NaN;
	private double mDistanceCovered = Double.NaN;

	private long mDataReceivedTimestamp = 0;

	/**
	 * Together with the timestamp this prevents duplicate route requests, but a flag older than
	 * 5000 ms is ignored so that a reply that never arrives cannot block reloading.
	 */
	private AtomicBoolean mIsLoadingMapObject = new AtomicBoolean( false );
	private long mIsLoadingMapObjectTimestamp = 0;

	// ctor:
	public TetheredRouteNavigator() {
		mModel = TetheredNavigationModel.getInstance();
	}

	// controls (start):
	public void start() {
		// Dropping the previous subscription keeps repeated start calls from running each
		// recalculation twice.
		if ( mModelSubscription != null ) {
			mModelSubscription.unsubscribe();
		}

		// subscribe to model modifications; recalculate internal state:
		mModelSubscription = mModel.getModificationObservable()
				.flatMap( new Func1<VRModel, Observable<Void>>() {
					@Override
					public Observable<Void> call( VRModel model ) {
						// Every model change ends in one update signal, in addition to any that
						// recalculateBlocking emits itself.
						return recalculate();
					}
				} )
				.subscribe( new Action1<Void>() {
					@Override
					public void call( Void v ) {
						mUpdateSubject.onNext( v );
					}
				} );

		// stop() released the location subscription; take it up again while navigating.
		if ( mIsNavigating ) {
			updateLocationSubscription( true );
		}
	}

	// controls (stop):
	public void stop() {
		if ( mModelSubscription != null ) {
			mModelSubscription.unsubscribe();
		}
		updateLocationSubscription( false );
	}

	/** Navigation runs on the phone; stopping here stops following the phone's model. */
	@Override
	public void stopNavigating() {
		stop();
	}

	/** The phone sends the position; one given here stands in while the phone's updates are missing. */
	@Override
	public void setUserPos( VRCoordinate coordinate ) {
		mUserPosFromGps = coordinate;
	}

	// update internal state:
	public Observable<Void> recalculate() {
		// Nothing runs until subscription; it then recalculates on the subscribing thread, emits
		// one null and completes.
		return Observable.create( new Observable.OnSubscribe<Void>() {
			@Override
			public void call( Subscriber<? super Void> subscriber ) {
				recalculateBlocking();
				subscriber.onNext( null );
				subscriber.onCompleted();
			}
		} );
	}

	// update internal state (blocking impl):
	public void recalculateBlocking() {
		// remember old data:
		Route oldRoute = mRoute;
		// The previous route is kept to decide whether it still matches the object the model is
		// navigating.
		RouteWaypoints oldWaypoints = mWaypoints;

		// get mData:
		mDataReceivedTimestamp = mModel.getUpdateTimestamp();
		boolean navigating = mModel.isNavigating();

		// simply exit if not navigating:
		if ( !navigating ) {
			// Clearing route and waypoints forces a reload when navigation resumes; target,
			// bearing and distance fields keep their old values.
			mRoute = null;
			mWaypoints = null;
			mAchievedWaypointIndex = -1;
			mAchievedWaypoint = null;
			mArrivedWaypoint = null;
			mArrivedWaypointIndex = -1;

			// cleanup:
			updateLocationSubscription( false );

			// if there are changes, notify about those:
			if ( mIsNavigating ) {
				// Signals only on the transition out of navigation, so repeated idle model updates
				// stay silent.
				mIsNavigating = false;
				mNavigationSession = mNavigationSession + 1;

				mStatusChangedSubject.onNext( null );
				mUpdateSubject.onNext( null );
			}
		} else {
			// lets check actual modifications:
			boolean isRecalcNeeded = oldRoute == null || oldWaypoints == null;
			// Reload when nothing is cached, the id differs, or the cached copy is older, e.g.
			// cached modDate 100 against model 120.
			if ( !isRecalcNeeded ) {
				isRecalcNeeded = !oldRoute.getMapObjectId().equals( mModel.getNavigatingObjectBaseId() ) ||
						oldRoute.getModDate() < mModel.getNavigatingObjectModDate();
			}

			// no reload needed: update state from the model:
			if ( !isRecalcNeeded ) {
				if ( mModel.isNavigating() ) {
					// ensure the location subscription happens:
					updateLocationSubscription( true );

					// fill actual data:
					int wpIndex = mModel.getAchievedWaypointIndex();
					// When the model is not navigating a route, the first waypoint is used as the
					// target.
					int targetIndex = mModel.isNavigatingRoute() ? mModel.getNextWaypointIndex() : 0;
					boolean statusChanged = false;

					// new status:
					if ( mIsNavigating != mModel.isNavigating() ) {
						mIsNavigating = mModel.isNavigating();
						mNavigationSession = mNavigationSession + 1;
						statusChanged = true;
					}

					// update navigation history:
					boolean offRouteUpdated = updateHistory();

					// update achieved wp:
					RouteWaypoint result = mWaypoints.getWaypoint( wpIndex );
					// Counts null to value, value to null and unequal values as a change; null to
					// null is no change.
					if ( ( result == null && mAchievedWaypoint != null ) ||
							( result != null && mAchievedWaypoint == null ) ||
							( result != null && !result.equals( mAchievedWaypoint ) ) ) {
						mAchievedWaypoint = result;
						mAchievedWaypointIndex = wpIndex;
						statusChanged = true;

						if ( mHistory != null ) {
							mHistory.setAchieved( mAchievedWaypoint );
						}
					}

					// update arrived wp:
					int arrIndex = mModel.getArrivedWaypointIndex();
					result = mWaypoints.getWaypoint( arrIndex );
					if ( ( result == null && mArrivedWaypoint != null ) ||
							( result != null && mArrivedWaypoint == null ) ||
							( result != null && !result.equals( mArrivedWaypoint ) ) ) {
						mArrivedWaypoint = result;
						mArrivedWaypointIndex = arrIndex;
						statusChanged = true;
					}

					// update target index:
					result = mWaypoints.getWaypoint( targetIndex );
					if ( ( result == null && mTargetWaypoint != null ) ||
							( result != null && mTargetWaypoint == null ) ||
							( result != null && !result.equals( mTargetWaypoint ) ) ) {
						mTargetWaypoint = result;
						mTargetWaypointIndex = targetIndex;
						// The next interesting waypoint is recomputed only when the target itself
						// changes.
						mInterestingTargetWaypointIndex = mWaypoints.getNextInteresting( targetIndex );
						mInterestingTargetWaypoint = mWaypoints.getWaypoint( mInterestingTargetWaypointIndex );
						statusChanged = true;
					}

					// fill:
					mBearingCoordinate = mModel.getBearingCoordinate();
					mBearingAngle = mModel.getBearingAngle();

					VRCoordinate userCoord = mModel.getUserPos();
					if ( userCoord != null ) {
						mUserPos = userCoord;
					}
					// With no position or target, the distance to target keeps its previous value,
					// while the distance to finish becomes NaN.
					if ( mUserPos != null && mTargetWaypoint != null ) {
						mDistanceToTarget = mUserPos.distanceTo( mTargetWaypoint );
					}
					if ( mUserPos != null && mTargetWaypoint != null ) {
						// Straight line to the target plus the along-route length from the target
						// to the last waypoint: 200 m to index 3 plus 1500 m from 3 to the end
						// gives 1700 m.
						mDistanceToFinish = mUserPos.distanceTo( mTargetWaypoint ) + mWaypoints.getLengthBetween( mTargetWaypointIndex, mWaypoints.count() - 1 );
					} else {
						mDistanceToFinish = Double.NaN;
					}

					// distances and durations
					mOffRouteDistance = mModel.getOffRouteDistance();

					// The first history update ran with the old indices; when the status changed
					// it runs again with the new ones, and either update counts.
					if ( statusChanged && updateHistory() ) {
						offRouteUpdated = true;
					}

					// notify:
					if ( statusChanged ) {
						mStatusChangedSubject.onNext( null );
					}
					// Bearing or distance changes alone do not signal here.
					if ( statusChanged || offRouteUpdated ) {
						mUpdateSubject.onNext( null );
					}
				}
			} else {
				// Navigation is reported as stopped before reloading, so getNavigationObject
				// returns null until new waypoints are in place.
				if ( mIsNavigating ) {
					mIsNavigating = false;
					mNavigationSession = mNavigationSession + 1;

					// notify status/data:
					mStatusChangedSubject.onNext( null );
					mUpdateSubject.onNext( null );
				}

				// simply load new mMapModel, and start recalc again:
				if ( mModel.getNavigatingObjectBaseId() == null ) {
					return;
				}
				// getAndSet marks loading even when it returns here; a flag already set less than
				// 5 s ago means a request is in flight.
				if ( mIsLoadingMapObject.getAndSet( true ) &&
						System.currentTimeMillis() - mIsLoadingMapObjectTimestamp < 5000 ) {
					return; // was loading map object - so skip
				}
				mIsLoadingMapObjectTimestamp = System.currentTimeMillis();
				String mapObjectId = mModel.getNavigatingObjectBaseId();
				MapObjectWearRequest req = new MapObjectWearRequest( mapObjectId );
				// The request is sent before its observable is subscribed.
				VRApplication.getApp().getRequestHandler().sendRequest( req );
				req.getObservable()
						.observeOn( AndroidSchedulers.mainThread() )
						.subscribe( new Subscriber<String>() {
							@Override
							public void onCompleted() {
								// Recalculating again takes the no-reload path if onNext stored
								// matching waypoints; otherwise another request goes out.
								mIsLoadingMapObject.set( false );
								recalculateBlocking();
							}

							@Override
							public void onError( Throwable e ) {
								// Only the flag is cleared; the next model modification retries
								// the request.
								mIsLoadingMapObject.set( false );
							}

							@Override
							public void onNext( String jsonString ) {
								if ( jsonString == null ) {
									return;
								}
								// The reply is cast to a JsonObject.
								JsonElement elem = new JsonParser().parse( jsonString );

								// process:
								RouteWaypoints waypoints = WearRouteJsonSerializer.jsonToRouteWaypoints(
										(JsonObject) elem );
								// The reply is dropped if navigation stopped, the id differs, or
								// it is older than the model's modification date.
								if ( mModel == null || !( mModel.isNavigating() ) ||
										waypoints == null ||
										mModel.getNavigatingObjectBaseId() == null ||
										!mModel.getNavigatingObjectBaseId().equals( waypoints.getMapObjectId() ) ||
										mModel.getNavigatingObjectModDate() > waypoints.getModDate() ) {
									return; // different map object/version received
								}

								// new mMapModel:
								mRoute = waypoints.getRoute();
								mWaypoints = waypoints;
							}
						} );
			}
		}
	}

	/**
	 * Feeds the model's position into the history first, and the GPS position only if that
	 * produced no update; nothing happens without waypoints and a model position.
	 */
	private boolean updateHistory() {
		NavigationHistory<RouteWaypoints, RouteWaypoint> history = getHistory();
		RouteWaypoints flattenedWaypoints = mWaypoints;
		VRCoordinate userPos = mUserPos;
		boolean hasUpdates = false;

		if ( userPos != null && flattenedWaypoints != null ) {
			hasUpdates = history.updateNavigationHistory(
					flattenedWaypoints,
					userPos,
					getTargetIndex(),
					mAchievedWaypointIndex
			);

			if ( !hasUpdates && mUserPosFromGps != null ) {
				// try location offline:
				userPos = mUserPosFromGps;
				hasUpdates = history.updateNavigationHistory(
						flattenedWaypoints,
						userPos,
						getTargetIndex(),
						mAchievedWaypointIndex
				);
			}
		}

		return hasUpdates;
	}

	private void updateLocationSubscription( boolean subscribe ) {
		// Subscribes only when no subscription is active and unsubscribes only an active one, so
		// repeated calls with the same argument do nothing.
		if ( subscribe && ( mLocationSubscription == null || mLocationSubscription.isUnsubscribed() ) ) {
			mLocationSubscription = LocationProvider.getInstance( VRApplication.getAppContext() )
					.getLocationObservable( 6000.0 )
					.subscribe( new Action1<Location>() {
						@Override
						public void call( Location location ) {
							// Each fix, including a null one, emits an update.
							if ( location != null ) {
								mUserPosFromGps = new VRGpsCoordinate( location );
							} else {
								mUserPosFromGps = null;
							}
							mUpdateSubject.onNext( null );
						}
					} );
		} else if ( !subscribe && mLocationSubscription != null && !mLocationSubscription.isUnsubscribed() ) {
			mLocationSubscription.unsubscribe();
		}
	}

	// data (navigation):
	@Override
	public double getDistanceToFinish() {
		return mDistanceToFinish;
	}

	@Override
	public RouteWaypoint getRecentAchieved() {
		return mAchievedWaypoint;
	}

	@Override
	public int getRecentAchievedIndex() {
		return mAchievedWaypointIndex;
	}

	@Override
	public RouteWaypoint getTarget() {
		return mTargetWaypoint;
	}

	@Override
	public int getTargetIndex() {
		return mTargetWaypointIndex;
	}

	@Override
	public RouteWaypoint getNextInterestingTarget() {
		return mInterestingTargetWaypoint;
	}

	@Override
	public int getNextInterestingTargetIndex() {
		return mInterestingTargetWaypointIndex;
	}

	@Override
	public double getDistanceToTarget() {
		return mDistanceToTarget;
	}

	@Override
	public VRCoordinate getBearingCoordinate() {
		return mBearingCoordinate;
	}

	@Override
	public double getBearingAngle() {
		return mBearingAngle;
	}

	@Override
	public double getCurrentSegmentDistance() {
		// Returns the model's off-route distance.
		return mOffRouteDistance;
	}

	@Override
	public RouteWaypoints getNavigationObject() {
		// Waypoints are withheld whenever not navigating, including while a reload is pending.
		if ( !isNavigating() ) {
			return null;
		}

		return mWaypoints;
	}

	// data (status):
	@Override
	public boolean isNavigating() {
		return mIsNavigating;
	}

	@Override
	public long getNavigationSession() {
		return mNavigationSession;
	}

	// notifications:
	@Override
	public Observable<Void> getStatusChangedObservable() {
		return mStatusChangedSubject.asObservable();
	}

	@Override
	public Observable<Void> getUpdateObservable() {
		// Update signals that a slow subscriber cannot take are dropped.
		return mUpdateSubject.asObservable()
				.onBackpressureDrop();
	}

	@Override
	public boolean hasValidData() {
		// Data counts as valid when the model was updated within the last 120000 ms.
		return mModel != null && mModel.getUpdateTimestamp() > System.currentTimeMillis() - 120000;
	}

	@Override
	public NavigationHistory<RouteWaypoints, RouteWaypoint> getHistory() {
		return mHistory;
	}
}
