/*
 * Runs a foreground Android service that samples GPS fixes, queues them with BuddyManager and
 * sends the newest one at a throttled rate, showing the send result in an ongoing notification.
 * onCreate posts the first notification and calls subscribe(), which opens a location stream; each
 * fix passes isPositionWanted, then onLocationReceived, which queues it and sometimes calls
 * sendLocation. A settings stream calls checkFrequency, which re-subscribes when the report period
 * changes. Notification id 10002 is shared by startForeground, updateNotification and the cancel
 * in onDestroy, so each post replaces the previous one. onDestroy closes both streams before
 * reporting to BuddyManager.
 */
package com.normetia.viewranger.buddybeacon

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.normetia.viewranger.android.R
import com.normetia.viewranger.location.LocationProviderRequest
import com.normetia.viewranger.location.VRGpsCoordinate
import com.normetia.viewranger.location.VRLocationProvider
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.ui.main.MainActivity
import com.normetia.viewranger.utils.rx.AppVisibleFilter
import com.normetia.viewranger.utilsandroid.ForegroundServiceLauncher
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils

import java.text.DateFormat
import java.util.Date

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class BuddyReportService : Service() {
	companion object {
        /**
         * One launcher serves start/stop and the onServiceCreated/onServiceDestroyed hooks, so all
         * four calls act on the same instance.
         */
        private val LAUNCHER = ForegroundServiceLauncher(BuddyReportService::class.java)

        @JvmStatic
        fun start(context: Context) {
	        println("flotest: buddystickytest: start()")
            BuddyReportService.LAUNCHER.startService(context)
        }

        @JvmStatic
        fun stop(context: Context) {
	        println("flotest: buddystickytest: stop()")
            LAUNCHER.stopService(context)
        }
    }
	
	// Things related to position tracking
	private var mLocationSubscription: Subscription? = null
	private var mSettingsSubscription: Subscription? = null 
	/**
	 * The report period used for the live location subscription, and -1 before subscribe runs;
	 * checkFrequency compares the current setting against it.
	 */
	private var mCurrentInterval: Long = -1
	/**
	 * Elapsed-realtime nanos of the last accepted fix; starting at -1 lets the first accurate fix
	 * pass the spacing check in isPositionWanted.
	 */
	private var mNewestPositionTimeNanos: Long = -1
	/**
	 * This starts at construction time, so no send happens until half a report period after the
	 * service object is created, although fixes are still queued.
	 */
	private var mPositionSendRequestedTimestamp: Long = System.currentTimeMillis()
	
	override fun onBind(intent: Intent): IBinder? {
		// Binding to this service is not supported.
		return null
	}

	override fun onCreate() {
		super.onCreate()
		println("flotest: buddystickytest: onCreate")
		
		// The same id 10002 is used later by updateNotification and onDestroy, so updates replace
		// this notification instead of adding new ones.
		startForeground(10002, getInitialNotification(this))
		
		subscribe()
		
		LAUNCHER.onServiceCreated(this)
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		return super.onStartCommand(intent, flags, startId)
	}

	override fun onDestroy() {
		super.onDestroy()
		println("flotest: buddystickytest: onDestroy")
		
		unsubscribe()
		(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(10002)
		
		LAUNCHER.onServiceDestroyed(this)
		
		BuddyManager.getInstance().updateService(this)
	}
	
	
	/* Below is code related to position tracking. */
	
	
	private fun subscribe() {
		// Subscribe to user locations
		mLocationSubscription?.unsubscribe()
		
		// The period is stored before subscribing so that checkFrequency can tell whether the live
		// request still matches the setting.
		mCurrentInterval = UserSettings.getInstance().getBuddyBeaconReportPeriod().toLong()
		// map is used only for its side effect; the coordinate is returned unchanged and the
		// subscriber does nothing with it.
		mLocationSubscription = VRLocationProvider.getGpsInstance(getApplicationContext())
			.getCoordinateObservable(LocationProviderRequest(mCurrentInterval))
			.filter { coordinate -> isPositionWanted(coordinate) }
			.map { coordinate ->
				onLocationReceived(coordinate)
				coordinate
			}
			.subscribe()
			
		// The settings stream is only created when none is active, so a re-subscribe from
		// checkFrequency replaces the location stream but keeps this one.
		if (mSettingsSubscription == null || mSettingsSubscription!!.isUnsubscribed()) {
		// Subscribe to settings changes, to re-subscribe to position if the frequency changed.
			mSettingsSubscription = UserSettings.getInstance().getSettingsObservable()
				.compose(AppVisibleFilter<String>())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( { 
					// The period is re-checked on the main thread for every settings event,
					// whichever setting changed.
					checkFrequency()
				} )
		}
	}

	private fun unsubscribe() {
		mLocationSubscription?.unsubscribe()
		
		// Both streams are ended, so a later onCreate builds a new settings subscription through
		// the null/isUnsubscribed check in subscribe.
		mSettingsSubscription?.unsubscribe()
	}
	
	private fun checkFrequency() {
		
		val beaconFrequency = UserSettings.getInstance().getBuddyBeaconReportPeriod().toLong()
		
		// A re-subscribe needs both a changed period and a live location stream, so a settings
		// event that arrives after unsubscribe() does not restart tracking.
		if (beaconFrequency != mCurrentInterval &&
				mLocationSubscription != null &&
				!mLocationSubscription!!.isUnsubscribed()
				) {
			
			// Subscription has an interval that no longer matches the desired sampling period, so let's re-subscribe.
			subscribe()
		}
		
	}
	
	private fun isPositionWanted(coordinate: VRGpsCoordinate?): Boolean {
		// A fix is kept if it has no accuracy or its accuracy is strictly below the
		// maximum-accuracy setting.
		if (coordinate != null &&
			(!coordinate.hasAccuracy() ||
				coordinate.getAccuracy() < UserSettings.getInstance().getMaximumAccuracy().toFloat())) {
			// The period is scaled by 1,000,000 to nanoseconds and halved; with a period of 60000
			// this gives 30 s, so a fix 20 s after the last accepted one is dropped.
			if (coordinate.getElapsedRealTimeNanos() - mNewestPositionTimeNanos < (UserSettings.getInstance().getBuddyBeaconReportPeriod() * 1_000_000L / 2)) {
				return false
			}
			// Only accepted fixes move the timestamp, so rejected fixes never push the window
			// forward.
			mNewestPositionTimeNanos = coordinate.getElapsedRealTimeNanos()
			return true
		}
		return false
	}
	
	private fun onLocationReceived(coordinate: VRGpsCoordinate) {
		// Every fix that passes the filter is queued, including those that do not start a send.
		BuddyManager.getInstance().getSendQueue().add(coordinate)
		
		val time = System.currentTimeMillis()
		
		// To avoid posting messages too often, we set a time limit before which we don't allow
		// repeated posts.
		if (time - mPositionSendRequestedTimestamp > UserSettings.getInstance().getBuddyBeaconReportPeriod() / 2) {
			// This uses wall-clock milliseconds against half the period. With a period of 60000, a
			// fix 25 s after the last request is only queued, while one at 31 s resets the
			// timestamp and is sent.
			mPositionSendRequestedTimestamp = time

			sendLocation(coordinate)
		}
	}
	
	private fun sendLocation(coordinate: VRGpsCoordinate?) {
		if (coordinate != null) {
			val buddyManager = BuddyManager.getInstance()

			val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
			// The partial wake lock has a 30 s timeout. Both callbacks check isHeld before release
			// because the timeout may already have freed it.
			val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
			(wakeLock.acquire(30000))
			
			// A true result shows the last-sent time, while false or an error shows the
			// network-unreachable text.
			buddyManager.sendNewPosition(coordinate)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {success ->
					updateNotification(success)
					if(wakeLock.isHeld()) { wakeLock.release()}
				}, { fail ->
					updateNotification(false)
					if(wakeLock.isHeld()) { wakeLock.release()}
				} )
			
			
			System.nanoTime()
		}
		
		// This runs even when the coordinate is null, so each send attempt also re-checks the
		// report period.
		checkFrequency()
	}
	
	private fun updateNotification(newPositionSuccessfullySent: Boolean) {
		(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(10002, getNotification(this, newPositionSuccessfullySent))
	}
	
	// Notification shown when the service starts, before any position has been sent
	private fun getInitialNotification(context: Context): Notification {
		
		val resultIntent = Intent(context, MainActivity::class.java)
		val resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0)
		
		val builder = NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForBuddyBeacon(context))
		
		builder.setOngoing(true)
		builder.setAutoCancel(false)
		builder.setWhen(0)
		builder.setSmallIcon(R.drawable.ic_notification_buddybeacon)
		builder.setContentTitle(context.getString(R.string.BuddyBeacon_title))
		builder.setContentIntent(resultPendingIntent)
		builder.setContentText(context.getString(R.string.BuddyBeacon_onNotime))
		
		// Use BroadcastReceiver to be the recipient of pending intents for notification actions
		try {
			// The stop action sends the stop-beacon broadcast to BuddyServiceReceiver. If building
			// it throws, the notification is built without a stop button.
			val buddyIntent = Intent(this, BuddyServiceReceiver::class.java);
			buddyIntent.setAction("com.normetia.viewranger.android_notification_stop_beacon")
			
			val buddyPendingIntent = PendingIntent.getBroadcast(context, 0, buddyIntent, 0)
			builder.addAction(R.drawable.ic_notification_stop, context.getText(R.string.dialog_button_stop), buddyPendingIntent)
		} catch (e:Exception) {
		}
		
		return builder.build()
	}
	
	private fun getNotification(context: Context, newPositionSuccessfullySent: Boolean): Notification {
		val manager: BuddyManager = BuddyManager.getInstance()

		// Set message
		val timeStamp: String
		// There are three possible texts: success with a timestamp above 0 shows the last-sent
		// time, success with no timestamp shows the no-time text, and failure shows the network
		// error.
		if (newPositionSuccessfullySent) {
			// Most recent successfully sent
			val lastSuccessfulSendTimestamp = manager.mostRecentSentPositionTimestamp()
			if (lastSuccessfulSendTimestamp > 0) {
				val time: Date = Date(lastSuccessfulSendTimestamp)
				// Change date into a display format based on user's locale
				val dateFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
				timeStamp = context.getString(R.string.BuddyBeacon_onLasttime) + " " + dateFormat.format(time)
			} else {
				timeStamp = context.getString(R.string.BuddyBeacon_onNotime)
			}
		} else {
			timeStamp = context.getString(R.string.error_networkUnreachable)
		}
		
		val resultIntent = Intent(context, MainActivity::class.java)
		val resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0)
		
		val title = context.getString(R.string.BuddyBeacon_title)
		val builder = NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForBuddyBeacon(context))

		builder.setOngoing(true)
		builder.setAutoCancel(false)
		builder.setWhen(0)
		builder.setSmallIcon(R.drawable.ic_notification_buddybeacon)	
		builder.setContentTitle(title)
		builder.setContentIntent(resultPendingIntent)
		builder.setContentText(timeStamp)
 
		// Use BroadcastReceiver to be the recipient of pending intents for notification actions
		try {
			// This builds the same stop action as getInitialNotification, so the stop button stays
			// present after each status update.
			val buddyIntent = Intent(this, BuddyServiceReceiver::class.java);
			buddyIntent.setAction("com.normetia.viewranger.android_notification_stop_beacon")

			val buddyPendingIntent = PendingIntent.getBroadcast(context, 0, buddyIntent, 0)
			builder.addAction(R.drawable.ic_notification_stop, context.getText(R.string.dialog_button_stop), buddyPendingIntent)
		} catch (e: Exception) {
		}
				
		return builder.build()
	}
	
	
}
