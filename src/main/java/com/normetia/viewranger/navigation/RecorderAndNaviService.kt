/*
 * Runs as a foreground Android service that keeps receiving location fixes while a track is
 * recorded or a route is navigated. Each fix goes to the track recorder and the navigator, and one
 * ongoing notification is refreshed. onCreate posts a placeholder notification, calls subscribe
 * and then swaps in the full notification 500 ms later. subscribe rebuilds the GPS subscription
 * only when its interval or Play Services flag changes, and creates the alarm, off-route and
 * settings subscriptions only when they are missing or ended. Settings, navigator-status and
 * recording-state events call resubscribe, which reruns subscribe. Every notification uses id
 * 10003, and onDestroy releases all subscriptions.
 */
package com.normetia.viewranger.navigation

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.normetia.util.VRDebug
import com.normetia.viewranger.android.R
import com.normetia.viewranger.location.LocationProviderRequest
import com.normetia.viewranger.location.VRGpsCoordinate
import com.normetia.viewranger.location.VRLocationProvider
import com.normetia.viewranger.overlay.RecordTrackObservable
import com.normetia.viewranger.overlay.VRBaseObject
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.ui.main.MainActivity
import com.normetia.viewranger.utilsandroid.DistanceFormatter
import com.normetia.viewranger.utilsandroid.ForegroundServiceLauncher
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class RecorderAndNaviService : Service() {
    companion object {
        /**
         * One launcher is shared by the static start/stop calls and the instance lifecycle
         * callbacks; its isRunning flag is checked before delayed or event-driven work touches the
         * notification or subscriptions.
         */
        private val LAUNCHER = ForegroundServiceLauncher(
            RecorderAndNaviService::class.java
        )

        fun start(context: Context) {
            println("flotest: stickytest: start()")
            LAUNCHER.startService(context)
        }

        fun stop(context: Context) {
            println("flotest: stickytest: stop()")
            LAUNCHER.stopService(context)
        }
    }

    /**
     * Each subscription is kept so subscribe can tell whether it is still live and unsubscribe can
     * release it; fields are never reset to null, so liveness is judged by isUnsubscribed.
     */
    private var mGpsSubscription: Subscription? = null
    private var mSettingsSubscription: Subscription? = null
    private var mAlarmSubscription: Subscription? = null
    private var mOffRouteSubscription: Subscription? = null
    /**
     * Parameters the current GPS subscription was built with; -1 matches no interval subscribe can
     * compute.
     */
    private var mCurrentGpsInterval: Long = -1
    private var mCurrentPlayServicesAllowed = true
    /**
     * Returning null means clients can only start and stop the service, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        println("flotest: stickytest: onBind")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        println("flotest: stickytest: onCreate")
        // Promoting to foreground comes first in onCreate, before subscribing; later notify and
        // cancel calls reuse id 10003 so they replace this placeholder instead of adding a second
        // notification.
        startForeground(
            10003,
            getInitialNotification(this)
        )
        subscribe()
        LAUNCHER.onServiceCreated(this)

        // Replace the initial notification with the full one shortly after start
        Observable.just(null)
            .delay(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (LAUNCHER.isRunning) updateNotification() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("flotest: stickytest: onStartCommand(): $intent")
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null and is only logged.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        println("flotest: stickytest: onDestroy")
        unsubscribe()
        // Reusing id 10003 leaves a paused recording visible with a resume button after the
        // service ends; otherwise the notification is removed.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = getResumeNotification(this)
        if (notification != null) {
            nm.notify(10003, notification)
        } else {
            nm.cancel(10003)
        }
        LAUNCHER.onServiceDestroyed(this)
        RecorderAndNaviServiceManager.getInstance(this)
            .update(this)
    }

    /**
     * Calling this repeatedly with unchanged settings and navigation state does nothing; the
     * alarm, off-route and settings subscriptions are only checked inside the GPS-rebuild branch.
     */
    private fun subscribe() {
        val isNavigating = NavigatorController.getInstance().isNavigating()
        val playServicesAllowed: Boolean
        val gpsInterval: Long

        // Example: GPS mode 1 with an interval setting of 5 gives 5000 ms with Play Services
        // allowed; any other mode gives 1000 ms without Play Services.
        if (UserSettings.getInstance().getGPSMode() == 1) {
            playServicesAllowed = true
            gpsInterval = (UserSettings.getInstance().getGpsIntervalRequest() * 1000).toLong()
        } else {
            playServicesAllowed = false
            gpsInterval = 1000
        }

        // Navigation overrides both values, so starting navigation under the 5000 ms example
        // switches to 1000 ms without Play Services and forces a rebuild.
        val finalInterval = when (isNavigating) {
            true -> 1000L
            false -> gpsInterval
        }
        val isPlayServicesAllowed = when (isNavigating) {
            true -> false
            false -> playServicesAllowed
        }
        val existingGpsSubscription = mGpsSubscription
        val existingSettingsSubscription = mSettingsSubscription
        val existingAlarmSubscription = mAlarmSubscription
        val existingOffRouteSubscription = mOffRouteSubscription

        // A rebuild happens when there is no live subscription or either parameter differs from
        // the values stored at the end of the block.
        val isGpsSubscriptionModified = (existingGpsSubscription == null || existingGpsSubscription.isUnsubscribed() ||
                mCurrentGpsInterval != finalInterval || mCurrentPlayServicesAllowed != isPlayServicesAllowed)

        if (isGpsSubscriptionModified) {
            // The old stream is dropped first so only one GPS stream feeds onGpsPositionUpdate.
            existingGpsSubscription?.unsubscribe()
            val request = LocationProviderRequest(finalInterval)
            request.playServicesAllowed = isPlayServicesAllowed
            println("flotest: playtest: RecorderAndNaviService: registering interval: " + finalInterval + "; play allowed: " + isPlayServicesAllowed)
            // No observeOn is applied here, so onGpsPositionUpdate runs on whatever thread the
            // provider emits on.
            mGpsSubscription =
                VRLocationProvider.getGpsInstance(this).getCoordinateObservable(request)
                    .subscribe { coord: VRGpsCoordinate? ->
                        println("flotest: playtest: LocationDrivenService: got position: $coord")
                        onGpsPositionUpdate(coord);
                    }

            // Created only when missing or ended, so a settings event that reruns subscribe does
            // not stack duplicate alarm, off-route or settings subscriptions.
            if (existingAlarmSubscription == null || existingAlarmSubscription.isUnsubscribed()) {
                mAlarmSubscription = subscribeAlarms()
            }
            if (existingOffRouteSubscription == null || existingOffRouteSubscription.isUnsubscribed()) {
                mOffRouteSubscription = subscribeOffRoute()
            }
            if (existingSettingsSubscription == null || existingSettingsSubscription.isUnsubscribed()) {
                // Casting to Any lets three streams of different types merge; the emitted values
                // are ignored and every emission just triggers the checks below.
                mSettingsSubscription = UserSettings.getInstance().getSettingsObservable()
                    .cast(Any::class.java)
                    .mergeWith(
                        NavigatorController.getInstance().getStatusChangedObservable()
                            .cast(Any::class.java)
                    )
                    .mergeWith(RecordTrackObservable.getStateChangeObservable().cast(Any::class.java))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (LAUNCHER.isRunning) {
                            resubscribe()
                        }

                        // Runs on every event regardless of isRunning, clearing navigation alarm
                        // notifications whenever navigation is not active.
                        if (!NavigatorController.getInstance().isNavigating()) {
                            NavigationAlarmUtils.clearNotifications(this)
                        }
                    }
            }

            // Stored only after a rebuild, so the next comparison is against what is actually
            // subscribed.
            mCurrentGpsInterval = finalInterval
            mCurrentPlayServicesAllowed = isPlayServicesAllowed
        }
    }

    /**
     * Returns without change once the launcher has stopped, or when neither navigation nor
     * recording is active, leaving the current GPS subscription and notification as they are.
     */
    private fun resubscribe() {
        if (!LAUNCHER.isRunning) {
            return
        }

        if (NavigatorController.getInstance().isNavigating() || VRRecordTrackControllerKeeper.isRecording()) {
            updateNotification()
            subscribe()
        }
    }

    /**
     * Assigns the field itself and also returns it, so the caller's assignment stores the same
     * value. Only mode 1 passes the filter, and the one-second debounce turns a burst of emissions
     * into one alarm fired after the last of them.
     */
    private fun subscribeAlarms(): Subscription? {
        mAlarmSubscription?.unsubscribe()
        mAlarmSubscription =
            NavigatorController.getInstance().getAlarmObservable()
                .filter { mode: Int? -> mode != null && mode == 1 }
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { mode: Int? ->
                    val alarmController =
                        NavigatorController.getInstance().getWaypointAlarmController()
                    // Skips the alarm when the navigator has no waypoint alarm controller or the
                    // recent arrival is not a VRBaseObject.
                    val object_ = alarmController?.getRecentArrivedFirstTime()
                    if (object_ != null && object_ is VRBaseObject) {
                        VRDebug.logDebug(
                            11,
                            "Navi: WP alarm!"
                        )
                        NavigationAlarmUtils.waypointAlarm(this, (object_ as VRBaseObject))
                    }
                }
        return mAlarmSubscription
    }

    private fun subscribeOffRoute(): Subscription? {
        mOffRouteSubscription?.unsubscribe()
        // With no off-route stream the method returns null and the field keeps its old, ended
        // subscription, so a later rebuild in subscribe tries again.
        val observable = NavigatorController.getInstance().getOffRouteObservable()
            ?: return null
        mOffRouteSubscription = observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ off ->
                VRDebug.logDebug(11, "Navi: service should notify off route: $off")
                if (off) {
                    NavigationAlarmUtils.notifyOffRoute(this)
                } else {
                    NavigationAlarmUtils.cancelOffRouteAlarm(this)
                }
            }, { throwable: Throwable? -> })
        return mOffRouteSubscription
    }

    private fun unsubscribe() {
        val existingGpsSubscription = mGpsSubscription
        val existingSettingsSubscription = mSettingsSubscription
        val existingAlarmSubscription = mAlarmSubscription
        val existingOffRouteSubscription = mOffRouteSubscription
        existingGpsSubscription?.unsubscribe()
        existingSettingsSubscription?.unsubscribe()
        existingAlarmSubscription?.unsubscribe()
        existingOffRouteSubscription?.unsubscribe()
    }

    /**
     * Example with a maximum accuracy of 50: a valid fix with accuracy 30 is recorded, one with 80
     * is not, and one without accuracy is recorded. The navigator receives every non-null fix
     * whatever its validity or accuracy.
     */
    fun onGpsPositionUpdate(coord: VRGpsCoordinate?) {
        val trackRecorder = RecorderAndNaviServiceManager.getInstance(this).trackRecorder
        val isRecording = trackRecorder.isRecording
        var needsNotificationUpdate = false
        if (isRecording && coord != null && coord.isValid() && (
                    (coord.hasAccuracy() && coord.getAccuracy() < UserSettings.getInstance().getMaximumAccuracy())
                            || !coord.hasAccuracy())
        ) {
            trackRecorder.updateTrackFromPosition(coord, System.currentTimeMillis(), false)
            needsNotificationUpdate = true
        }
        if (coord != null) {
            NavigatorController.getInstance().setUserPosBlocking(coord)
            needsNotificationUpdate = true
        }
        // The notification is refreshed on every non-null fix, about once per second while
        // navigating.
        if (needsNotificationUpdate) {
            updateNotification()
        }
    }


    private fun updateNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            10003,
            getNotification(this, true)
        )
    }

    /**
     * Shares the channel, ongoing and non-cancellable flags and tap action with the full
     * notification, but shows only the please-wait text.
     */
    private fun getInitialNotification(context: Context): Notification {
        val contentIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        val recordName = resources.getString(R.string.dialog_message_pleaseWait)
        val notificationBuilder = NotificationCompat.Builder(
            context,
            NotificationChannelUtils.getNotificationChannelForTrackRecording(context)
        )
        notificationBuilder.setOngoing(true)
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setWhen(0)
        notificationBuilder.setSmallIcon(R.drawable.ic_vr_mountain)
        notificationBuilder.setContentTitle(recordName)
        notificationBuilder.setContentIntent(contentIntent)
        return notificationBuilder.build()
    }

    private fun getNotification(context: Context, fullNotification: Boolean): Notification {
        val contentTitle: String = getNotificationTitleText()
        val contentInfo: String = getNotificationInfoText()
        val contentIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        val notificationBuilder = NotificationCompat.Builder(
            context,
            NotificationChannelUtils.getNotificationChannelForTrackRecording(context)
        )
        notificationBuilder.setOngoing(true)
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setWhen(0)
        notificationBuilder.setSmallIcon(R.drawable.ic_vr_mountain)
        notificationBuilder.setContentTitle(contentTitle)
        notificationBuilder.setContentIntent(contentIntent)
        notificationBuilder.setContentText(contentInfo)
        // Paused takes priority over recording, so at most one action button is added; if adding
        // it throws, the notification is still built without it.
        try {
            if (VRRecordTrackControllerKeeper.isPaused()) {
                addResumeButton(context, notificationBuilder)
            } else if (VRRecordTrackControllerKeeper.isRecording()) {
                addPauseButton(context, notificationBuilder)
            }
        } catch (ex: Exception) {
        }
        return notificationBuilder.build()
    }

    /**
     * Posted only for a paused recording after the service ends; it is not marked ongoing, so the
     * user can dismiss it.
     */
    private fun getResumeNotification(context: Context): Notification? {
        if (!VRRecordTrackControllerKeeper.isPaused()) {
            return null
        }
        val contentTitle: String = getNotificationTitleText()
        val contentInfo: String = getNotificationInfoText()
        val notificationBuilder = NotificationCompat.Builder(
            context,
            NotificationChannelUtils.getNotificationChannelForTrackRecording(context)
        )
        notificationBuilder.setWhen(0)
        notificationBuilder.setSmallIcon(R.drawable.ic_vr_mountain)
        notificationBuilder.setContentTitle(contentTitle)
        notificationBuilder.setContentInfo(contentInfo)
        try {
            addResumeButton(context, notificationBuilder)
        } catch (ex: Exception) {
        }
        return notificationBuilder.build()
    }

    private fun addResumeButton(
        context: Context,
        notificationBuilder: NotificationCompat.Builder
    ) {
        // Both buttons use request code 5 and the same receiver, but PendingIntent matching
        // compares intent actions, so the resume and pause intents stay distinct.
        val pauseIntent = Intent(this, RecorderServiceReceiver::class.java)
        pauseIntent.setAction("recorder_resume")
        val pausePendingIntent = PendingIntent.getBroadcast(this, 5, pauseIntent, 0)
        val icon: Int = R.drawable.ic_notification_stop
        notificationBuilder.addAction(
            icon,
            context.getText(R.string.dialog_button_resume),
            pausePendingIntent
        )
    }

    private fun addPauseButton(
        context: Context,
        notificationBuilder: NotificationCompat.Builder
    ) {
        // The action string tells RecorderServiceReceiver which command was tapped.
        val pauseIntent = Intent(this, RecorderServiceReceiver::class.java)
        pauseIntent.setAction("recorder_pause")
        val pausePendingIntent = PendingIntent.getBroadcast(this, 5, pauseIntent, 0)
        val icon: Int = R.drawable.ic_notification_pause
        notificationBuilder.addAction(
            icon,
            context.getText(R.string.dialog_button_pause),
            pausePendingIntent
        )
    }

    /**
     * Example: recording while navigating gives the recording text, a middle dot and the
     * navigating text; the separator is added only after earlier text, and the title is empty when
     * neither applies.
     */
    private fun getNotificationTitleText(): String {
        val contentTitle = StringBuilder()
        if (VRRecordTrackControllerKeeper.isRecording()) {
            contentTitle.append(getString(R.string.recording_notification_is_recording))
        } else if (VRRecordTrackControllerKeeper.isPaused()) {
            contentTitle.append(getString(R.string.recording_notification_is_paused))
        }
        if (NavigatorController.getInstance().isNavigating()) {
            if (contentTitle.isNotEmpty()) {
                contentTitle.append(" \u00b7 ")
            }
            contentTitle.append(getString(R.string.navigation_notification_navigating))
        }
        return contentTitle.toString()
    }

    /**
     * Builds the recorded length, then the distance to finish, joined by a middle dot; each
     * template's "%@" is replaced with a distance formatted in the user's length unit.
     */
    private fun getNotificationInfoText(): String {
        val lengthType = UserSettings.getInstance().getLengthType()
        val recorderController = VRRecordTrackControllerKeeper.getInstance(this)
        var contentInfo = ""
        if (recorderController != null) {
            val track = recorderController.getRecordTrack()
            if (track != null) {
                // Distance is computed blocking on the caller's thread, which for GPS updates is
                // the provider's thread.
                val length = track.getStats().getDistanceBlocking(true, null)
                val len = getString(R.string.recording_notification_length).replace(
                    "%@",
                    DistanceFormatter.writeLengthToString(getApplicationContext(), length, lengthType, true)
                )
                contentInfo += len
            }
        }
        if (NavigatorController.getInstance().isNavigating()) {
            val navigator = NavigatorController.getInstance().getCurrentNavigator()
            // A NaN distance to finish is left out, so the info text never shows an undefined
            // distance.
            if (navigator != null && navigator.isNavigating() && !java.lang.Double.isNaN(navigator.getDistanceToFinish())) {
                if (contentInfo.isNotEmpty()) {
                    contentInfo += " \u00b7 "
                }
                val dist = getString(R.string.navigation_notification_distance_to_finish).replace(
                    "%@",
                    DistanceFormatter.writeLengthToString(
                        getApplicationContext(),
                        navigator.getDistanceToFinish(),
                        lengthType,
                        true
                    )
                )
                contentInfo += dist
            }
        }
        return contentInfo
    }
}
