/*
 * Gives AbstractTaskNotificationService the pieces it asks for: the channel, the icon, and how a
 * URL becomes an intent. showForTask starts the service for a task by sending a "start" action
 * with the task id.
 */
package com.normetia.viewranger.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.normetia.rxrunner.AbstractTaskNotificationService;
import com.normetia.rxrunner.Task;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;

public class TaskNotificationService extends AbstractTaskNotificationService {

	/**
	 * Shows a service that will monitor a task and show progress within the lifetime of the service
	 * @param context
	 * @param task
	 */
	public static void showForTask(Context context, Task task) {
		Intent intent = new Intent(context, TaskNotificationService.class);
		intent.setAction("start");
		intent.putExtra("id", task.getId());

		System.out.println("debugtest: notificationtest: startForegroundService(), now the 5 second timer starts...");

		// From Android 8.0, API 26, a background app must use startForegroundService. A service
		// started that way has to call startForeground within a few seconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	protected String getNotificationChannel(Context context) {
		return NotificationChannelUtils.getNotificationChannelForBackgroundWork(context);
	}

	@Override
	protected Intent getIntentForUrl(String url) {
		// URLs open through ExternalIntentsActivity, the same route NotificationService uses for
		// finished-button links.
		return ExternalIntentsActivity.createIntent(this, Uri.parse(url));
	}

	@Override
	protected int getNotificationIcon() {
		return R.drawable.ic_vr_mountain;
	}
}
