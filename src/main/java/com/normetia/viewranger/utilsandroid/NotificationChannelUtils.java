/*
 * Returns notification channel ids for track recording, buddy beacon, waypoint and off-route
 * alarms, push messages and background work. On API 26 and later, each channel and its group are
 * created on first use. Every getter follows the same steps: below API 26 it returns the id at
 * once, since channels do not exist there. Otherwise it checks the static sInitializedChannels
 * set, and only on a miss does it create the group, build and register the channel, then record
 * the id. The set lasts for the process, so callers can fetch the id before each notification at
 * little cost.
 */
package com.normetia.viewranger.utilsandroid;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class NotificationChannelUtils {

    /**
     * Ids already registered in this process, so repeat calls skip the system calls. It starts
     * empty in each new process, so the first call after a restart registers the channel again.
     */
    private static Set<String> sInitializedChannels = new HashSet<>();

    /**
     * Low importance shows the notification without sound, and the badge is turned off; the
     * channel joins the background group.
     */
    public static String getNotificationChannelForTrackRecording(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return "track_recorder";
        else if (sInitializedChannels.contains("track_recorder"))
            return "track_recorder";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a group whose id already exists is allowed, so several getters can register
            // the background group without conflict.
            NotificationChannelGroup groupBackground = new NotificationChannelGroup(
                    "background",
                    context.getString(R.string.notification_channel_group_background));
            manager.createNotificationChannelGroup(groupBackground);

            String channel_name = context.getString(R.string.notification_channel_track_recorder_name);
            String channel_description = context.getString(R.string.notification_channel_track_recorder_description);
            NotificationChannel channel = new NotificationChannel("track_recorder", channel_name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channel_description);
            channel.setShowBadge(false);
            channel.setGroup("background");
            manager.createNotificationChannel(channel);
            // The id is recorded only after createNotificationChannel returns, so if that call
            // throws, the id stays unrecorded and the next call tries again.
            sInitializedChannels.add("track_recorder");

            return "track_recorder";
        }
    }

    /**
     * Same settings and group as the track recorder channel, under its own id and strings.
     */
    public static String getNotificationChannelForBuddyBeacon(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return "buddybeacon";
        else if (sInitializedChannels.contains("buddybeacon"))
            return "buddybeacon";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup groupMisc = new NotificationChannelGroup(
                    "background", context.getString(R.string.notification_channel_group_background));
            manager.createNotificationChannelGroup(groupMisc);

            String channel_name = context.getString(R.string.notification_channel_buddy_beacon_name);
            String channel_description = context.getString(R.string.notification_channel_buddy_beacon_description);
            NotificationChannel channel = new NotificationChannel("buddybeacon", channel_name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channel_description);
            channel.setShowBadge(false);
            channel.setGroup("background");
            manager.createNotificationChannel(channel);
            sInitializedChannels.add("buddybeacon");

            return "buddybeacon";
        }
    }

    /**
     * customSound is read only when the channel is first registered in this process; later calls
     * return the cached id and ignore a different sound. The platform also does not change the
     * sound of a channel that already exists.
     */
    public static String getNotificationChannelForWaypointAlarm(Context context, String customSound) {
        if (Build.VERSION.SDK_INT < 26)
            return "navigator_waypoint";
        else if (sInitializedChannels.contains("navigator_waypoint"))
            return "navigator_waypoint";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup groupNavigation = new NotificationChannelGroup(
                    "navigation",
                    context.getString(R.string.notification_channel_group_navigation));
            manager.createNotificationChannelGroup(groupNavigation);

            String channel_name = context.getString(R.string.notification_channel_navigation_waypoint_name);
            String channel_description = context.getString(R.string.notification_channel_navigation_waypoint_description);
            NotificationChannel channel = new NotificationChannel("navigator_waypoint", channel_name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);

            // On a watch the pattern waits 1500 ms, vibrates 500 ms, pauses 500 ms and vibrates
            // 500 ms. Elsewhere the default vibration applies.
            if (isWear(context))
                channel.setVibrationPattern(new long[] { 1500, 500, 500, 500 });

            // A null sound, or the system default notification URI, leaves the channel's default
            // sound. Any other URI string is parsed and set, with the
            // notification-communication-request usage.
            if (customSound != null && !customSound.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                        .build();
                channel.setSound(Uri.parse(customSound), audioAttributes);
            }

            channel.setDescription(channel_description);
            channel.setGroup("navigation");
            manager.createNotificationChannel(channel);
            sInitializedChannels.add("navigator_waypoint");

            return "navigator_waypoint";
        }
    }

    /**
     * The waypoint channel for updates that must not alert: low importance, no sound, vibration
     * or badge.
     */
    public static String getNotificationChannelForWaypointAlarmLowPriority(Context context) {
        // Uses the same name and description strings as the alerting waypoint channel but its own
        // id, so both channels can exist side by side with different importance.
        if (Build.VERSION.SDK_INT < 26)
            return "navigator_waypoint_low";
        else if (sInitializedChannels.contains("navigator_waypoint_low"))
            return "navigator_waypoint_low";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup groupNavigation = new NotificationChannelGroup(
                    "navigation",
                    context.getString(R.string.notification_channel_group_navigation));
            manager.createNotificationChannelGroup(groupNavigation);

            NotificationChannel channel = new NotificationChannel("navigator_waypoint_low",
                    context.getString(R.string.notification_channel_navigation_waypoint_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.notification_channel_navigation_waypoint_description));
            channel.setShowBadge(false);
            channel.setGroup("navigation");
            manager.createNotificationChannel(channel);
            sInitializedChannels.add("navigator_waypoint_low");

            return "navigator_waypoint_low";
        }
    }

    public static String getNotificationChannelForOffRouteAlarm(Context context, String customSound) {
        if (Build.VERSION.SDK_INT < 26)
            return "navigator_off_route2";
        else if (sInitializedChannels.contains("navigator_off_route2"))
            return "navigator_off_route2";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup groupNavigation = new NotificationChannelGroup(
                    "navigation",
                    context.getString(R.string.notification_channel_group_navigation));
            manager.createNotificationChannelGroup(groupNavigation);

            String channel_name = context.getString(R.string.notification_channel_navigation_off_route_name);
            String channel_description = context.getString(R.string.notification_channel_navigation_off_route_description);

            NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("navigator_off_route2", channel_name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);

            // This pattern is set on every device type: a 1500 ms wait, then four 300 ms pulses
            // separated by 300 ms pauses.
            channel.setVibrationPattern(new long[] { 1500, 300, 300, 300, 300, 300, 300, 300 });

            channel.setDescription(channel_description);

            if (customSound != null && !customSound.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                        .build();
                channel.setSound(Uri.parse(customSound), audioAttributes);
            }

            channel.setGroup("navigation");
            nman.createNotificationChannel(channel);
            // Runs only on the first call in each process, so the deletion is repeated after every
            // restart.
            nman.deleteNotificationChannel("navigator_off_route");//delete the old channel as it's no longer used
            sInitializedChannels.add("navigator_off_route2");

            return "navigator_off_route2";
        }
    }

    /**
     * Default importance with lights but no vibration, in a separate misc group labelled with the
     * general group string.
     */
    public static String getNotificationChannelForPush(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return "push";
        else if (sInitializedChannels.contains("push"))
            return "push";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup groupMisc = new NotificationChannelGroup(
                    "misc",
                    context.getString(R.string.notification_channel_group_general));
            manager.createNotificationChannelGroup(groupMisc);

            String channel_name = context.getString(R.string.notification_channel_push_name);
            String channel_description = context.getString(R.string.notification_channel_push_description);
            NotificationChannel channel = new NotificationChannel("push", channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setDescription(channel_description);
            channel.setGroup("misc");
            manager.createNotificationChannel(channel);
            sInitializedChannels.add("push");

            return "push";
        }
    }

    /**
     * Low importance, no badge, in the shared background group.
     */
    public static String getNotificationChannelForBackgroundWork(Context context) {
        if (Build.VERSION.SDK_INT < 26)
            return "background_work";
        else if (sInitializedChannels.contains("background_work"))
            return "background_work";
        else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannelGroup group = new NotificationChannelGroup(
                    "background",
                    context.getString(R.string.notification_channel_group_background));
            manager.createNotificationChannelGroup(group);

            String channel_name = context.getString(R.string.notification_channel_background_work_name);
            String channel_description = context.getString(R.string.notification_channel_background_work_description);

            NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("background_work", channel_name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channel_description);
            channel.setShowBadge(false);
            channel.setGroup("background");
            nman.createNotificationChannel(channel);
            sInitializedChannels.add("background_work");

            return "background_work";
        }
    }

    /**
     * Masks uiMode down to its type bits, so night-mode and other flags do not affect the watch
     * check.
     */
    private static boolean isWear(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;
    }
}
