package com.normetia.viewranger.android.location;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRWakeLockedIntentService;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.RecorderAndNaviServiceManager;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;

/**
 * The older screens' location service. The track recording and navigation themselves run in
 * RecorderAndNaviService; this service takes the old screens' start and the recording timer and
 * notification alarms (ACTION_RECORD_TIMER_TICK, ACTION_UPDATE_NOTIFICATION), has the recorder
 * service started or stopped to match, and stays running while a track records or a navigation
 * runs.
 */
public class VRLocationDrivenService extends VRWakeLockedIntentService
{
	public static final String ACTION_RECORD_TIMER_TICK = "com.normetia.viewranger.android.VRLocationDrivenService.ACTION_RECORD_TIMER_TICK";
	public static final String ACTION_UPDATE_NOTIFICATION = "com.normetia.viewranger.android.VRLocationDrivenService.ACTION_UPDATE_NOTIFICATION";

	private static final int NOTIFICATION_ID = 10004;

	private static volatile VRLocationDrivenService sRunning = null;

	public static boolean isRunning()
	{
		return sRunning != null;
	}

	public static VRLocationDrivenService getRunning()
	{
		return sRunning;
	}

	/**
	 * Starts the service unless it is running.
	 */
	public static void startIfNot()
	{
		if (sRunning == null)
		{
			Context context = VRApplication.getAppContext();
			sendWakefulWork(context, new Intent(context, VRLocationDrivenService.class));
		}
	}

	/**
	 * The track being recorded, or null.
	 */
	public VRTrack getRecordTrack()
	{
		return VRRecordTrackControllerKeeper.getInstance(this).getRecordTrack();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
				NotificationChannelUtils.getNotificationChannelForBackgroundWork(this));
		builder.setSmallIcon(R.drawable.ic_vr_mountain);
		builder.setContentTitle(getString(R.string.dialog_message_pleaseWait));
		builder.setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
		mInForeground = true;
		sRunning = this;
	}

	@Override
	public void onDestroy()
	{
		sRunning = null;
		stopForeground(true);
		mInForeground = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void doWakeLockedWork(Intent intent)
	{
		// Each start, tick or notification alarm brings the recorder service in line with the
		// recording and navigation state; it updates its own notification.
		RecorderAndNaviServiceManager.Companion.getInstance(this).update(this);
	}

	@Override
	public void onWakeLockedWorkComplete(int inStartId)
	{
		if (!VRRecordTrackControllerKeeper.isRecordingOrPaused() && !NavigatorController.getInstance().isNavigating())
		{
			stopSelf(inStartId);
		}
	}
}
