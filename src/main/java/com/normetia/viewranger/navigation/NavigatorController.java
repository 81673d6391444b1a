/*
 * Lazily created singleton that owns one route navigator and one point navigator, both built once
 * with a configuration that reads the achievement distance from user settings. start stops any
 * current navigation and picks a navigator by the object's type. It records that navigator as
 * current; routes also start or relink track recording. It then sets the map to follow GPS.
 * Position updates go to the current navigator, and stop halts it, resets the audio guide and
 * cancels the off-route alarm. The public observables merge both navigators' streams, so
 * subscribers need not know which one is active.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Main entry point to walk along a route or go to user marker point.
 */
public class NavigatorController {

	private static NavigatorController sInstance;

	private VRRouteNavigator mRouteNavigator = null;
	private VRPointNavigator mPointNavigator = null;
	private INavigator mCurrentNavigator = null;
	private VRBaseObject mCurrentNaviObject = null;
	private VRGpsCoordinate mUserPos = null;
	private NavigatorConfiguration mNaviConfig = null;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static NavigatorController getInstance() {
		if (sInstance == null) {
			sInstance = new NavigatorController();
		}
		return sInstance;
	}

	/**
	 * Stored even when nothing is being navigated, so getUserPos still returns it, and passed on
	 * at once to the current navigator.
	 */
	public void setUserPosBlocking(VRGpsCoordinate pos) {
		mUserPos = pos;
		if (mCurrentNavigator != null) {
			mCurrentNavigator.setUserPos(mUserPos);
		}
	}

	public VRGpsCoordinate getUserPos() {
		return mUserPos;
	}

	/**
	 * For an object that is not a route, user marker or buddy, no navigator becomes current, but
	 * the map still switches to GPS tracking.
	 */
	public void start(VRBaseObject naviObj) {
		stop(); //stop if we were navigating something

		if (naviObj instanceof VRRoute) {
			VRRouteNavigator naviController = getRouteNavigator();
			naviController.navigateAlong((VRRoute) naviObj);
			mCurrentNaviObject = naviObj;
			mCurrentNavigator = naviController;
			// Only route navigation starts the track recorder.
			autostartTrackRecorder((VRRoute) naviObj);
		} else if (naviObj instanceof VRUserMarkerPoint || naviObj instanceof VRBuddy) {
			VRPointNavigator naviController = getPointNavigator();
			naviController.navigateTo(naviObj);
			mCurrentNaviObject = naviObj;
			mCurrentNavigator = naviController;
		}

        startGpsTrackingOnMap();

	    // The returned instance is not kept; only the call itself is needed here.
	    RecorderAndNaviServiceManager.Companion
			    .getInstance(VRApplication.getAppContext());
    }

	private void startGpsTrackingOnMap() {
		VRMapView mapView = VRMapView.getVRMapView();
		if (mapView != null) {
			// Zooms to a box of radius 100 around the current map centre, then turns on
			// GPS-following mode, asks the GPS holder to connect and centres on the last fix.
			mapView.panAndZoomToBounds(VRCoordinateRect.fromCenterAndRadius(mapView.getCenterCoordinate(), 100.0), false, true);
			mapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
			VRApplication.getApp().getGPSHolder().requestConnect(true);
			mapView.centerOnLastGps();
			mapView.unselect();
		}
	}

	public INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> getCurrentNavigator() {
		return mCurrentNavigator;
	}

	/**
	 * Gives null once the navigator reports it is no longer navigating, even though
	 * mCurrentNaviObject still holds the last object.
	 */
	public VRBaseObject getCurrentNaviObject() {
		if (isNavigating()) {
			return mCurrentNaviObject;
		} else {
			return null;
		}
	}

	public boolean isNavigating() {
		return mCurrentNavigator != null ? mCurrentNavigator.isNavigating() : false;
	}

	public void stop() {
		// The local copy lets the check below keep a navigator that was assigned to
		// mCurrentNavigator while stopNavigating ran, instead of clearing it.
		INavigator currentNavigator = mCurrentNavigator;
		if (currentNavigator != null) {
			currentNavigator.stopNavigating();
		}

		if (currentNavigator == mCurrentNavigator) {
			mCurrentNavigator = null;
		}

		//reset audio guide to make it work next time
		AudioGuidePlayer.Companion.getInstance().reset();

		//cancel off route alarm
		NavigationAlarmUtils.cancelOffRouteAlarm(VRApplication.getAppContext());
	}

	/**
	 * Stop navigation only if we are navigating specified object now
	 */
	public boolean stop(VRBaseObject ob) {
		// Matches by identity or by equal base object id; when nothing is being navigated, the
		// current object is null, so this returns false.
		VRBaseObject currentNaviObject = getCurrentNaviObject();
		if (currentNaviObject != null && ob != null && (ob == currentNaviObject || ob.getBaseObjectId().equals(currentNaviObject.getBaseObjectId()))) {
			stop();
			return true;
		} else {
			return false;
		}
	}

	public void resetNavigation() {
		INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = getCurrentNavigator();
		// Only a route navigator is reset; point navigation is left unchanged.
		if ((Object) currentNavigator instanceof VRRouteNavigator) {
			((VRRouteNavigator) (Object) currentNavigator).reset();
		}
	}


	/**
	 * The route navigator is created on first use and shared by every later start and observable
	 * call.
	 */
	private VRRouteNavigator getRouteNavigator() {
		if (mRouteNavigator != null) return mRouteNavigator;
		mRouteNavigator = new VRRouteNavigator(getNaviConfig());
		return mRouteNavigator;
	}

	private VRPointNavigator getPointNavigator() {
		if (mPointNavigator != null) return mPointNavigator;
		mPointNavigator = new VRPointNavigator(getNaviConfig());
		return mPointNavigator;
	}

	private NavigatorConfiguration getNaviConfig() {
		if (mNaviConfig != null) return mNaviConfig;
        // Reads the setting on each call, so a changed achievement distance takes effect without
        // rebuilding the navigators.
        mNaviConfig = new NavigatorConfiguration() {
			@Override
			public double getRouteWpAchievedDistance() {
				return UserSettings.getInstance().getRouteAchievalDistance();
			}
		};
		return mNaviConfig;
    }

	private void autostartTrackRecorder(final VRRoute route) {

		// Observable.just emits one item, so the subscriber below runs exactly once, on the
		// Android main thread because of observeOn.
		Observable<Void> observable = Observable.just(null);
		VRTrack currentRecordTrack = VRRecordTrackControllerKeeper.getRecordTrack();
		// A paused recording is relinked to this route's POI id, but it is not resumed here.
		if (currentRecordTrack != null && VRRecordTrackControllerKeeper.isPaused()) {
			if (currentRecordTrack.getRoutePoiId() != route.getPOIID()) {
				currentRecordTrack.setRoutePoiId(route.getPOIID());
			}
		}
		observable
		.observeOn(AndroidSchedulers.mainThread())
		 .subscribe(new Action1<Object>() {
				public void call(Object s) {
					// A recording that is already running is left as it is; otherwise a new one is
					// started, linked to the route, and named from a template whose "%@" is
					// replaced by the route name, or by an empty string when the name is null.
					if (!VRRecordTrackControllerKeeper.isRecording()) {
						VRRecordTrackController recorder = VRRecordTrackControllerKeeper.getInstance();
						if (recorder != null) {
							//autostart track recorder if it was not recording before
							recorder.startRecording(true, route.getPOIID()).subscribe(new Action1<VRTrack>() {
								@Override
								public void call(VRTrack recordTrack) {
								if (recordTrack != null) {
			                        recordTrack.setName(VRApplication.getAppContext().
			                                getString(R.string.tracks_defaultname_followroute).
			                                replace("%@", route.getName() == null ? "" : route.getName()));
			                    }
							}
							}, new Action1<Throwable>() {
								@Override
								public void call(Throwable throwable) {
									throwable.printStackTrace();
								}
							});
						}
					} //else, don't touch it...
				}
			});
	}


//PUBLIC OBSERVABLES


	public Observable<Void> getStatusChangedObservable() {
		// Calling this creates both navigators if needed, so events arrive whichever navigator
		// later becomes current.
		return getRouteNavigator().getStatusChangedObservable().mergeWith(getPointNavigator().getStatusChangedObservable());
    }

	public Observable<Void> getUpdateObservable() {
		return getRouteNavigator().getUpdateObservable().mergeWith(getPointNavigator().getUpdateObservable());
	}

	public Observable<Integer> getAlarmObservable() {
		return getRouteNavigator().getAlarmObservable().mergeWith(getPointNavigator().getAlarmObservable());
	}

	/**
	 * Use this to dismiss alarm if you have already informed the user.
	 * @return waypoint alarm controller of the current route or point navigator, or null
	 */
	public WaypointAlarmController getWaypointAlarmController() {
		// Null when no navigator is current.
		INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = getCurrentNavigator();

		if ((Object) currentNavigator instanceof VRRouteNavigator) {
			return ((VRRouteNavigator) (Object) currentNavigator).getWaypointAlarmController();
		} else if ((Object) currentNavigator instanceof VRPointNavigator) {
			return ((VRPointNavigator) (Object) currentNavigator).getWaypointAlarmController();
		} else {
			return null;
		}
	}

	/**
	 * Only route navigation has an off-route controller; any other case returns null.
	 */
	public OffRouteAlarmController getOffRouteAlarmController() {
		INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = getCurrentNavigator();

		if ((Object) currentNavigator instanceof VRRouteNavigator) {
			return ((VRRouteNavigator) (Object) currentNavigator).getOffRouteAlarmController();
		}
		return null;
	}

	/**
	 * Comes from the route navigator only, unlike the merged observables above.
	 */
	public Observable<Boolean> getOffRouteObservable() {
		return getRouteNavigator().getOffRouteObservable();
	}

}
