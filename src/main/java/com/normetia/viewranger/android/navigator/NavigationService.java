/*
 * Keeps navigation state visible while a route is followed. onCreate subscribes to the
 * nearby-waypoint, navigator-status and track-recorder status streams, and every emission runs a
 * full refresh: it decides whether navigation is active, moves the service into or out of the
 * foreground, refreshes or cancels the navigation notification and pushes complication updates. A
 * second subscription on the off-route stream either raises the full-screen alarm with vibration
 * or posts an off-route notification, and cancels it when the user is back on route. Bind and
 * unbind calls count attached activities, and that count decides between foreground and background
 * alerting and sets notification priority.
 */
package com.normetia.viewranger.android.navigator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.complications.PushComplicationUpdate;
import com.normetia.viewranger.android.main.MainActivity;
import com.normetia.viewranger.android.route_off_alarm.OffRouteAlarmActivity;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.utils.TranslateUtils;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.normetia.viewranger.utilsandroid.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NavigationService extends Service {

	/**
	 * The two IDs differ so the navigation and off-route notifications can be shown and cancelled
	 * independently. The foreground notification shares the navigation ID, so updateNotification
	 * replaces its content rather than adding a second entry.
	 */
	private static final int NOTIFICATION_NAVIGATING_ID = 42;
	private static final int NOTIFICATION_OFFROUTE_ID = 44;

	/**
	 * Records whether startForeground is in effect, so start and stop are only called on a state
	 * transition.
	 */
	private boolean mInForeground = false;
	/**
	 * The waypoint that last raised an important notification, compared by reference so one
	 * arrival alerts only once.
	 */
	private RouteWaypoint mPreviousAlarmPoint = null;
	private final IBinder mBinder = new Binder();
	/**
	 * Incremented in onBind and onRebind and decremented in onUnbind; any value above zero is
	 * treated as the app being in the foreground.
	 */
	private int mConnectedActivities = 0;
	/**
	 * Together with mPaused and mNavigating, this caches what the last complication push
	 * reflected; -1 means no target recorded.
	 */
	private int mArrivedWPIndex = -1;
	private boolean mPaused = false;
	private boolean mNavigating = false;

	private Subscription mAchievalSubscription = null;
	private Subscription mOffRouteSubscription = null;

	private NotificationCompat.Builder mNotificationBuilder = null;
	private Notification.WearableExtender mNotificationWearableExtender = null;

	@Override
	public IBinder onBind(Intent intent) {
		intent.getExtras();

		// A bound activity means the user is looking at the app, so any pending off-route
		// notification is cleared.
		mConnectedActivities++;
		onAppForeground();

		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mConnectedActivities++;
		onAppForeground();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mConnectedActivities--;
		// Returning true makes the system call onRebind for later binds, which keeps the client
		// count balanced.
		return true;
	}

	@Override
	public void onCreate() {
		// cast(Object.class) lets the waypoint stream merge with the status streams; the emitted
		// value is ignored and any emission triggers a full refresh.
		mAchievalSubscription = WearNavigatorProvider.getInstance().getNearbyObservable().cast(Object.class)
				.mergeWith(WearNavigatorProvider.getInstance().getStatusChangedObservable())
				.mergeWith(WearTrackRecorderProvider.getInstance().getStatusChangedObservable())
				.subscribe(new Action1<Object>() {
					@Override
					public void call(Object waypoint) {
						updateOnNavigationStateChange();
					}
				});
		// Emissions are delivered on the Android main thread, where the alarm activity is started
		// and notifications are posted.
		mOffRouteSubscription = WearNavigatorProvider.getInstance().getOffRouteObservable()
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean isOffRoute) {
						if (isOffRoute) {
							notifyOffRoute();
						} else {
							cancelOffRouteNotification();
						}
					}
				});

		// Refreshes once at creation so the correct state shows without waiting for the first
		// emission.
		updateOnNavigationStateChange();
	}

	/**
	 * A null navigator counts as not navigating. Foreground handling runs before
	 * updateNotification, so startForeground posts a bare notification that updateNotification
	 * then overwrites, under the same ID, with the message text.
	 */
	private void updateOnNavigationStateChange() {
		boolean navigatingOrTracking;
		INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
		navigatingOrTracking = navigator != null && navigator.isNavigating();
		handleForegroundBackground(navigatingOrTracking);
		updateNotification();
		// An off-route alert no longer applies once navigation stops.
		if (!navigatingOrTracking) {
			cancelOffRouteNotification();
		}
		// The complication push only runs on Android N and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			pushComplicationUpdate();
		}
	}

	@Override
	public void onDestroy() {
		// Stops stream callbacks from reaching a destroyed service.
		if (mOffRouteSubscription != null) {
			mOffRouteSubscription.unsubscribe();
		}
		if (mAchievalSubscription != null) {
			mAchievalSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	private void handleForegroundBackground(boolean navigating) {
		if (navigating && !mInForeground) {
			NotificationCompat.Builder notificationBuilder = getNotification(false);
			if (notificationBuilder != null) {
				startForeground(NOTIFICATION_NAVIGATING_ID, notificationBuilder.build());
				mInForeground = true;
			}
		} else if (!navigating && mInForeground) {
			// Passing true also removes the foreground notification.
			stopForeground(true);
			mInForeground = false;
		}
	}

	private void updateNotification() {
		NotificationCompat.Builder notificationBuilder = getNavigationNotification();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationBuilder != null) {
			notificationManager.notify(NOTIFICATION_NAVIGATING_ID, notificationBuilder.build());
		} else {
			notificationManager.cancel(NOTIFICATION_NAVIGATING_ID);
		}
	}

	private void pushComplicationUpdate() {
		// Pushes a complication update when the target waypoint, the paused state
		// or the navigation state has changed
		INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
		if (navigator != null) {
			if (navigator.isNavigating()) {
				mNavigating = true;
				// A new target always pushes and resets the paused flag. For example, when the
				// target moves from 2 to 3, the code pushes, stores 3 and sets mPaused to false; a
				// later call with target 3 pushes again only if the provider's paused state has
				// become true.
				if (mArrivedWPIndex != navigator.getTargetIndex()) {
					PushComplicationUpdate.updateComplication(0);
					mArrivedWPIndex = navigator.getTargetIndex();
					mPaused = false;
				} else if (mPaused != WearNavigatorProvider.getInstance().isPaused()) {
					PushComplicationUpdate.updateComplication(0);
					mPaused = WearNavigatorProvider.getInstance().isPaused();
				}
			} else {
				// mNavigating is true only if an earlier call saw navigation, so the reset push
				// fires once per stop.
				if (mNavigating != navigator.isNavigating()) {
					PushComplicationUpdate.updateComplication(0);
					mNavigating = false;
					mPaused = false;
					mArrivedWPIndex = -1;
				}
			}
		}
	}

	/**
	 * The returned builder is built fresh on each call. An important notification uses the normal
	 * waypoint-alarm channel, otherwise the low-priority channel is used, and priority is MIN
	 * while an activity is bound and HIGH otherwise.
	 */
	private NotificationCompat.Builder getNotification(boolean importantNotification) {
		if (mNotificationBuilder == null) {
			mNotificationBuilder = new NotificationCompat.Builder(
					this,
					NotificationChannelUtils.getNotificationChannelForWaypointAlarm(this, null)
			);
		}

		if (mNotificationWearableExtender == null) {
			mNotificationWearableExtender = new Notification.WearableExtender();
		}

		mNotificationWearableExtender.clearActions();

		final Intent notificationIntent = MainActivity.createIntent(VRApplication.getApp(), 6L);
		// Request code 3 keeps this PendingIntent separate from the off-route ones (1 and 2), so
		// FLAG_UPDATE_CURRENT does not overwrite their intents.
		final PendingIntent contentPendingIntent = PendingIntent.getActivity(VRApplication.getApp(), 3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationBuilder.setContentIntent(contentPendingIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this,
				importantNotification ? NotificationChannelUtils.getNotificationChannelForWaypointAlarm(this, null) : NotificationChannelUtils.getNotificationChannelForWaypointAlarmLowPriority(this)
		)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.android_wear_app_name))
				.setPriority(isAppInForeground() ? Notification.PRIORITY_MIN : Notification.PRIORITY_HIGH)
				.setContentIntent(contentPendingIntent);

		// On N and below, the Wear background is a 1x1 bitmap filled with the navigation colour,
		// which the platform stretches.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			NotificationCompat.WearableExtender ext = new NotificationCompat.WearableExtender();

			Bitmap backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			backgroundBitmap.eraseColor(getResources().getColor(R.color.navigation_notification_background));
			ext.setBackground(backgroundBitmap);

			builder.extend(ext);
		}

		return builder;
	}

	/**
	 * Returns null when not navigating, which makes updateNotification cancel the navigation
	 * notification.
	 */
	private NotificationCompat.Builder getNavigationNotification() {

		IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();

		boolean isNavigating = navigator != null && navigator.isNavigating();

		RouteWaypoints navigationObject = null;

		if (isNavigating && navigator != null) {
			navigationObject = navigator.getNavigationObject();
		}

		if (isNavigating) {
			RouteWaypoint waypoint = WearNavigatorProvider.getInstance().getWaypointAlarmController().getRecentArrivedFirstTime();

			// Android vibration arrays alternate off and on durations: wait 1500 ms, buzz 500 ms,
			// pause 500 ms, buzz 500 ms.
			long[] vibrationPattern = new long[]{1500, 500, 500, 500};

			// see if we need to set important
			boolean importantNotif = (waypoint != null) && (waypoint != mPreviousAlarmPoint) && !isAppInForeground();

			// keep track of the most recently alerted waypoint
			if (waypoint != null && waypoint != mPreviousAlarmPoint) {
				// getRecentArrivedFirstTime can return the same waypoint on later refreshes.
				// Storing it here means the first refresh for waypoint A is important, and
				// following refreshes with A are not.
				mPreviousAlarmPoint = waypoint;
			}

			NotificationCompat.Builder builder = getNotification(importantNotif);

			String message = getNotificationMessage(waypoint);
			builder.setContentText(message);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
				NotificationCompat.WearableExtender ext = new NotificationCompat.WearableExtender();

				Bitmap backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				backgroundBitmap.eraseColor(getResources().getColor(R.color.navigation_notification_background));
				ext.setBackground(backgroundBitmap);

				builder.extend(ext);
			}

			// From O onward, vibration is controlled by the channel, so the per-notification
			// pattern is only set on older versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (importantNotif) {
					builder.setVibrate(vibrationPattern);
				}
			}

			return builder;
		}

		return null;
	}

	/**
	 * Returns the arrived waypoint's name if there is one, otherwise the next-waypoint template
	 * with the next target's name, otherwise an empty string. It reads the navigator without a
	 * null check, so it relies on being called only while navigating.
	 */
	private String getNotificationMessage(MapObject waypoint) {
		MapObject navigationObject = WearNavigatorProvider.getInstance().getNavigator().getNavigationObject();
		RouteWaypoints routeWithWaypoints;
		if (navigationObject instanceof RouteWaypoints) {
			routeWithWaypoints = (RouteWaypoints) navigationObject;
		} else {
			routeWithWaypoints = null;
		}
		if (waypoint != null) {
			return TranslateUtils.getWaypointName(getApplicationContext(), routeWithWaypoints, waypoint, true);
		} else {
			// show next waypoint info
			MapObject nextWaypoint = WearNavigatorProvider.getInstance().getNavigator().getNextInterestingTarget();
			if (nextWaypoint != null) {
				String waypointName = TranslateUtils.getWaypointName(getApplicationContext(), routeWithWaypoints, nextWaypoint, true);
				// The template's %@ placeholder is replaced with a line break followed by the
				// waypoint name.
				return getString(R.string.android_wear_generic_next_waypoint).replace("%@", "\n" + waypointName);
			}
		}
		return "";
	}

	private void notifyOffRoute() {
		// Waits 1500 ms, then gives four 300 ms buzzes separated by 300 ms pauses.
		long[] vibrationPattern = new long[]{1500, 300, 300, 300, 300, 300, 300, 300};
		boolean appInForeground = isAppInForeground();

		// With an activity bound, the code vibrates once (repeat index -1 means no repeat) and
		// opens the alarm screen. FLAG_ACTIVITY_NEW_TASK is required because a Service context
		// starts the activity.
		if (appInForeground) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(vibrationPattern, -1);
			}

			// present the full screen notification
			Intent intent = new Intent(getApplicationContext(), OffRouteAlarmActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} else {
			// In the background, just use a notification to get the user's attention

			//We need this intent for Viewmap button to work
			Intent notificationIntent = MainActivity.createIntent(VRApplication.getApp(), 8L);
			// Request code 1 for the View map action and 2 for the content tap keep the two
			// PendingIntents distinct.
			PendingIntent replyPendingIntent = PendingIntent.getActivity(VRApplication.getApp(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent notificationIntent2 = MainActivity.createIntent(VRApplication.getApp());
			PendingIntent contentPendingIntent = PendingIntent.getActivity(VRApplication.getApp(), 2, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannelUtils.getNotificationChannelForOffRouteAlarm(this, null))
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getString(R.string.android_wear_app_name))
					.setColor(getResources().getColor(R.color.navigation_notification_background))
					.setContentText(getString(R.string.android_wear_off_route_message));

			// Before O, priority and vibration come from the builder instead of the channel.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				builder
						.setPriority(Notification.PRIORITY_MAX)
						.setVibrate(vibrationPattern);
			}

			// Above N, the View map action is attached through the wearable extender and shown
			// inline. Otherwise it is a normal action, and the notification gets the coloured 1x1
			// background.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				NotificationCompat.Action.WearableExtender actionExtender =
						new NotificationCompat.Action.WearableExtender()
								.setHintLaunchesActivity(true)
								.setHintDisplayActionInline(true);

				NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
				wearableExtender.addAction(
						new NotificationCompat.Action.Builder(
								R.drawable.ic_action_view_map,
								getString(R.string.android_wear_off_route_button_view_map),
								replyPendingIntent)
								.extend(actionExtender)
								.build());

				builder.setContentIntent(contentPendingIntent);
				builder.extend(wearableExtender);
			} else {
				builder.addAction(
						new NotificationCompat.Action.Builder(R.drawable.ic_action_view_map,
								getString(R.string.android_wear_off_route_button_view_map),
								replyPendingIntent).build());

				NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

				// makes a 1x1 bitmap that is the background colour
				Bitmap backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				backgroundBitmap.eraseColor(getResources().getColor(R.color.navigation_notification_background));
				wearableExtender.setBackground(backgroundBitmap);

				builder.setContentIntent(contentPendingIntent);
				builder.extend(wearableExtender);
			}

			// Get an instance of the NotificationManager service
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Build the notification and issues it with notification manager.
			notifyManager.notify(NOTIFICATION_OFFROUTE_ID, builder.build());

			// Only the background path calls this, right after the notification is posted.
			WearNavigatorProvider.getInstance().dismissOffRouteAlarm();
		}
	}

	private void cancelOffRouteNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_OFFROUTE_ID);
	}

	/**
	 * The foreground test rests solely on the bind count, not on actual visibility.
	 */
	private boolean isAppInForeground() {
		return mConnectedActivities > 0;
	}

	private void onAppForeground() {
		cancelOffRouteNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY so that the service keeps running
		return START_STICKY;
	}
}
