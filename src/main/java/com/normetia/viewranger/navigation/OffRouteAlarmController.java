package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;

/**
 * Class that controls the calculation if user has gone off the route
 * Responsibilities:
 * - calculate hysteresis if we are off route (alarm) or on route
 * - don't produce alarm in some cases user has set to decline
 *
 * Use like this:
 * OffRouteAlarmController controller = new OffRouteAlarmController(config);
 * boolean wantToAlarm = controller.calculateOffRoute(navigator, nearestDistance, nearestPointOnRoute, accuracy, gpsTime);
 * if (wantToAlarm) doAlarm();
 */
public class OffRouteAlarmController {

	private OffRouteAlarmConfiguration mConfig;


	private long mNavigatorSession = 0;
	private VRCoordinate mPreviousAlarmLocation = null;
	private long mPreviousAlarmTime = -1L;
	private boolean mWasEverOnRoute = false;
	private boolean mUserDismissedAlarm = false;
	int mAlarmCountOnSameOffRouteSession = 0;
	private boolean mIsOnRoute = true;
	private boolean mIsOffRoute = false;
	private INavigationLogger mLogger = null;

	/**
	 * Use this constructor - new OffRouteAlarmController(new OffRouteAlarmConfiguration() {...})
	 */
	public OffRouteAlarmController(OffRouteAlarmConfiguration conf) {
		mConfig = conf;
	}

	/**
	 * A controller whose radius is set with setOffRouteRadius; alarms repeat as on the phone
	 * (after 20 m or 30 s).
	 */
	public OffRouteAlarmController() {
		this(new RadiusConfiguration());
	}

	/** Only for a controller made with the no-argument constructor */
	public void setOffRouteRadius(double radius) {
		((RadiusConfiguration) mConfig).mRadius = radius;
	}

	private static class RadiusConfiguration extends OffRouteAlarmConfiguration {
		double mRadius;

		@Override
		public double getOffRouteRadius() { return mRadius; }

		@Override
		int getAlarmRepeatDistance() { return 20; }

		@Override
		int getAlarmRepeatInterval() { return 30 * 1000; }
	}

	public void setLogger(INavigationLogger logger) {
		mLogger = logger;
	}

	/**
	 * @param navigator - if its navigation session differs from the previous one,
	 *                  we reset internal state to make new alarm
	 * @param distance - distance to the route
	 * @param alarmLocation  - location of the alarm
	 * @param accuracy - accuracy of your gps
	 * @param gpsTime - time from gps
	 * @return true if we want to alarm user
	 */
	public boolean calculateOffRoute(INavigator navigator, double distance, VRCoordinate alarmLocation, double accuracy, long gpsTime) {
		//if we navigate for the first time or navigate again, then route for which we navigate now, is not the same route as before
		//in this case - reset our state
		long currentSession = navigator.getNavigationSession();
		// A new navigation session clears all alarm state. reset() zeroes the session, so the new
		// value is stored after it.
		if (currentSession != mNavigatorSession) {
			reset();
			mNavigatorSession = currentSession;
		}

		//remember - accuracy affects BOTH when we consider ourself off and when we consider ourself on, and rightly so
		double offRouteCorridor = mConfig.getOffRouteRadius() + (int)Math.max(0, (accuracy - 10.0) / 2);
		mIsOffRoute = distance > offRouteCorridor;
		// the on-route corridor is narrower than the off-route corridor, hence the poor man's hysteresis
		double onRouteRadius = offRouteCorridor / 2;
		// With the same numbers, onRouteRadius is 30 and the corridor is max(15, 30 - 10) = 20.
		// Accuracy can at most halve it. A distance between 20 and 60 counts as neither on nor off
		// route.
		double onRouteCorridor = Math.max(onRouteRadius / 2, onRouteRadius - (int)Math.max(0, (accuracy - 10.0) / 2));
		mIsOnRoute = distance < onRouteCorridor;

		if (mLogger != null) {
			mLogger.log("calculateOffRoute: isOnRoute: " + mIsOnRoute + "; isOffRoute: " + mIsOffRoute + "; offRouteCorridor: " + offRouteCorridor + "; onRouteCorridor: " + onRouteCorridor + "; onRouteRadiusSetting: " + onRouteRadius + "; accuracy: " + accuracy + "; distance: " + distance);
		}

		boolean alarmUser = false;
		if (mIsOnRoute) {
			mUserDismissedAlarm = false; // rearm alarm
			mAlarmCountOnSameOffRouteSession = 0;
			mWasEverOnRoute = true;
			if (mLogger != null) {
				mLogger.log("calculateOffRoute: no alarm because: on route");
			}
		} else if (mIsOffRoute) {
			alarmUser = true;

			// There is no alarm until the user has been inside the on-route corridor at least once
			// this session.
			if (!mWasEverOnRoute) {
				if (mLogger != null) {
					mLogger.log("calculateOffRoute: no alarm because: must be on route before become off route");
				}
				alarmUser = false;
			}

			if (alarmUser && mUserDismissedAlarm) {
				if (mLogger != null) {
					mLogger.log("calculateOffRoute: no alarm because: user doesn't want to be alarmed again");
				}
				alarmUser = false;
			}
			// mPreviousAlarmLocation is cleared only by reset(), not by returning to the route. So
			// a new alarm near the last alarm spot stays suppressed.
			if (alarmUser && mPreviousAlarmLocation != null && mPreviousAlarmLocation.distanceTo(alarmLocation) < mConfig.getAlarmRepeatDistance()) {
				if (mLogger != null) {
					mLogger.log("calculateOffRoute: no alarm because: not moved enough since last alarm");
				}
				alarmUser = false;
			}
			// The time gate applies only after an alarm in the current off-route stretch. gpsTime
			// and getAlarmRepeatInterval must use the same unit.
			if (alarmUser && mAlarmCountOnSameOffRouteSession > 0 && mPreviousAlarmTime > 0 && gpsTime - mPreviousAlarmTime < mConfig.getAlarmRepeatInterval()) {
				if (mLogger != null) {
					mLogger.log("calculateOffRoute: no alarm because: not waited long enough since last alarm");
				}
				alarmUser = false;
			}
			if (alarmUser) {
				if(mLogger != null) {
					mLogger.log("calculateOffRoute: ALARM!!!!!!!! ALARM!!!!!");
				}
				mPreviousAlarmLocation = alarmLocation;
				mPreviousAlarmTime = gpsTime;
				mAlarmCountOnSameOffRouteSession++;
			}
		} else {
			alarmUser = false;
			if (mLogger != null) {
				mLogger.log("calculateOffRoute: no alarm because: neither on route nor off route");
			}
		}

		return alarmUser;
	}

	/**
	 * Suppresses alarms until the user is back on route or reset() runs.
	 */
	public void dismiss() {
		mUserDismissedAlarm = true;
	}

	/**
	 * Leaves mIsOnRoute and mIsOffRoute as they are.
	 */
	public void reset() {
		mNavigatorSession = 0;
		mWasEverOnRoute = false;
		mPreviousAlarmLocation = null;
		mPreviousAlarmTime = -1;
		mAlarmCountOnSameOffRouteSession = 0;
		mUserDismissedAlarm = false;
	}

	public boolean isOnRoute() {
		return mIsOnRoute;
	}

	public boolean isOffRoute() {
		return mIsOffRoute;
	}

	/**
	 * The package-private abstract methods mean subclasses must live in this package.
	 */
	public static abstract class OffRouteAlarmConfiguration {
		public abstract double getOffRouteRadius();
		abstract int getAlarmRepeatDistance();
		abstract int getAlarmRepeatInterval();
	}
}
