/*
 * Turns navigation events into system notifications and audio guide playback. waypointAlarm reads
 * a reached waypoint and builds the notification texts. It passes them to
 * notifyWaypointArrivalAlarm, which posts under a fixed id. It then either starts the waypoint's
 * audio guide or tells the player the user is no longer at a map object. notifyOffRoute posts a
 * second notification under its own id, with a silence action whose broadcast also fires on
 * dismissal. cancelOffRouteAlarm removes that notification and dismisses the off-route controller,
 * while clearNotifications cancels only the arrival notification.
 */
package com.normetia.viewranger.navigation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.normetia.viewranger.wearable.WearDevices;

import java.io.File;

public class NavigationAlarmUtils {
	/** Shows the waypoint arrival notification and plays the waypoint's audio guide, if any */
	public static void waypointAlarm(Context context, VRBaseObject wp) {
		// audio link ?
		String audioLink = null;
		// Only waypoints flagged as interesting are searched for an audio link; for others
		// audioLink stays null, which later stops any playing guide.
		if (wp.isInteresting())
			audioLink = findAudioLink(context, wp);

		// reach waypoint alarm ?
		String shortMessage = null;
		String title = null;
		String subMessage = null;
		String bigTitle = null;
		String bigText = null;

		// Waypoints that belong to a route get a name and a cleaned description; an object with no
		// route only gets the generic arrived message, with no title or expanded text.
		if (wp.getRoute() != null) {
			shortMessage = context.getString(R.string.navigation_notification_waypoint_arrived);
			bigText = wp.getDescription();
			// The description is reduced to plain text and the play-audio prompt is removed in
			// both capitalisations. A description holding only that prompt therefore trims to
			// empty and becomes null, and the notification then has no expanded style.
			bigText = MiscUtils.getTextOnlyFromHTML(bigText);
			// remove the "play audio" click here text
			bigText = bigText.replace("Click here to play", "");
			bigText = bigText.replace("click here to play", "");
			bigText = bigText.trim();
			if (bigText.length() == 0)
				bigText = null;

			if (audioLink != null) {
				subMessage = context.getString(R.string.navigation_notification_audio_available);
			}
			// The name is used both as the collapsed content text and as the expanded title; with
			// an empty name both stay null, so the audio hint becomes the content text instead.
			if (wp.getNameWithFallback() != null && !wp.getNameWithFallback().isEmpty()) {
				title = wp.getNameWithFallback();
				bigTitle = wp.getNameWithFallback();
			}
		} else {
			shortMessage = context.getString(R.string.notification_alarm_arrived);
		}
		// The notification is skipped when the user chose no waypoint alarms, but the audio
		// handling below still runs.
		if (UserSettings.getInstance().getOnWhichWaypointsToAlarm() != UserSettings.WHICH_WAYPOINT_TO_ALARM_NONE) {
			notifyWaypointArrivalAlarm(context, UserSettings.getInstance().getArrivalAlarmSound(), shortMessage, title, subMessage, bigTitle, bigText);
		}

		if (audioLink != null) {
			AudioGuidePlayer.Companion.getInstance().playAudioGuide(audioLink, wp);
		} else {
			AudioGuidePlayer.Companion.getInstance().notAtMapObjectAnyMore();
		}

	}

	/**
	 * Resolves the waypoint's alarm link to something the audio guide can play. A local file found
	 * by the search wins: an audio file becomes a file URI, and a video file yields null. With no
	 * local match, only a link that is both an audio file name and a web link is returned as it
	 * stands. Example: an audio web link with no local copy is returned unchanged, while the same
	 * name found in an app folder returns that file's URI.
	 */
	private static String findAudioLink(Context context, VRBaseObject wp) {
		String alarmFile = VRTagField.findAlarmLink(wp.getDescription());
		// file name or web name ?
		boolean isAudio = FileUtils.isAudioFile(alarmFile);
		boolean isVideo = false;
		if (!isAudio) {
			isVideo = FileUtils.isVideoFile(alarmFile);
		}
		boolean isWeb = FileUtils.isWebLink(alarmFile);

		// The search skips the folders excluded from media searching, and only the first hit is
		// examined.
		File[] afs = VRAppFolderManager.findFilesBlocking(alarmFile, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
		if (afs != null && afs.length > 0) {
			// prefer Audio files over Video files.
			if (FileUtils.isAudioFile(afs[0].getName())) {
				return Uri.fromFile(afs[0]).toString();
			} else if (FileUtils.isVideoFile(afs[0].getName())) {
				return null;
			}
		} else if (isAudio || isVideo) {
			if (isAudio && isWeb) {
				// Audio from links are played for sure.
				return alarmFile;
			}
		}
		return null;
	}

	/**
	 * The ticker becomes the content title. When a title is present it is the content text and
	 * bigTextHeading becomes subtext; otherwise bigTextHeading moves up into the content text. The
	 * channel is picked from the stored arrival sound setting, while soundUri sets the builder
	 * sound.
	 */
	public static void notifyWaypointArrivalAlarm(Context context, String soundUri, String ticker, String title, String bigTextHeading, String bigTitle, String bigText) {
		String channelId = NotificationChannelUtils.getNotificationChannelForWaypointAlarm(context, UserSettings.getInstance().getArrivalAlarmSound());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(R.drawable.ic_vr_mountain);
		builder.setContentTitle(ticker);
		builder.setColor(context.getResources().getColor(R.color.colorPrimaryDarkGreen));
		if (title != null) {
			builder.setContentText(title);
			if (bigTextHeading != null) {
				builder.setSubText(bigTextHeading);
			}
		} else {
			if (bigTextHeading != null) {
				builder.setContentText(bigTextHeading);
			}
		}
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		// With a wearable connected, the notification is kept local to the phone.
		if (WearDevices.getInstance().hasAnyDevice()) {
			builder.setLocalOnly(true);
		}

		// set the notification sound
		try {
			// A parse failure is printed and the notification is still posted without a custom
			// sound.
			builder.setSound(Uri.parse(soundUri));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent notificationIntent = MainActivity.createIntent(context);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		builder.setContentIntent(contentIntent);
		if (bigText != null) {
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(bigText);
			if (bigTitle != null) {
				style.setBigContentTitle(bigTitle);
			}
			builder.setStyle(style);
		}
		Notification arrivalNotification = builder.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing id 10004 replaces any earlier arrival notification instead of stacking, and it
		// is the id clearNotifications cancels.
		manager.notify(10004, arrivalNotification);
	}

	public static void clearNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(10004);
	}

	public static void notifyOffRoute(Context context) {
		long ONEPOINTHALF_SECS_BLINK = 1500;
		long HALF_SECS = 300;
		// Values alternate wait and vibrate times in milliseconds, starting with a 1500 ms wait.
		// The seven 300 ms entries then give four buzzes separated by three pauses.
		long[] pattern = {ONEPOINTHALF_SECS_BLINK, HALF_SECS, HALF_SECS, HALF_SECS, HALF_SECS, HALF_SECS, HALF_SECS, HALF_SECS};

		// create an intent to go to the MainActivity
		Intent intentMainActivity = MainActivity.createIntent(context);
		// set the active tab
		MainActivity.IntentBuilder.switchTab(intentMainActivity, MainActivity.Tab.Map);
        // Request code 1 keeps this PendingIntent apart from the arrival one, which uses code 0.
        // FLAG_UPDATE_CURRENT refreshes its extras, so the Map tab is the one opened.
        PendingIntent piMainActivity = PendingIntent.getActivity(context, 1, intentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

		// build the notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForOffRouteAlarm(context, UserSettings.getInstance().getOffRouteAlarmSound()));
		notificationBuilder.setContentTitle(context.getString(R.string.app_name));
		notificationBuilder.setSmallIcon(R.drawable.ic_vr_mountain);
		notificationBuilder.setColor(context.getResources().getColor(R.color.colorPrimaryDarkGreen));
		notificationBuilder.setContentIntent(piMainActivity);
		notificationBuilder.setContentText(context.getString(R.string.android_wear_off_route_message));
		// From Android O the channel decides priority, vibration and sound, so these are set on
		// the builder only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notificationBuilder.setVibrate(pattern);
			// on pre-oreo devices, set a notification sound if available
			String offRouteAlarmSound = UserSettings.getInstance().getOffRouteAlarmSound();
			if (offRouteAlarmSound != null)
				notificationBuilder.setSound(Uri.parse(offRouteAlarmSound));
		}

		// create a stop action for wear devices
		Intent intentStop = new Intent(context, RecorderServiceReceiver.class);
		intentStop.setAction("navi_stop_off_route_alarm");
		// The same broadcast serves both the silence action and the delete intent, so swiping the
		// notification away also sends the stop action to RecorderServiceReceiver.
		final PendingIntent piStopNavigation = PendingIntent.getBroadcast(context, 5, intentStop, 0);
		NotificationCompat.Action actionStopNavigation = new NotificationCompat.Action.Builder(R.drawable.ve_audio, context.getString(R.string.navigation_silence_alarm), piStopNavigation).build();
		
		// set the user action
		notificationBuilder.addAction(actionStopNavigation);
		notificationBuilder.setDeleteIntent(piStopNavigation);
		
		Notification notificationOffRoute = notificationBuilder.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(10005, notificationOffRoute);
	}
	
	public static void cancelOffRouteAlarm(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both lookups are null-checked, so this can be called when no notification service or
		// off-route controller is available.
		if (manager!=null) {
			manager.cancel(10005);
		}
		OffRouteAlarmController controller = NavigatorController.getInstance().getOffRouteAlarmController();
		if (controller!=null) {
			controller.dismiss();
		}
	}
}
