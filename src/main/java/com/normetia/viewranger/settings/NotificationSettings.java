/*
 * Keeps the notification registration token in the private "VRNotificationsPrefs" preferences,
 * using one shared, lazily created instance.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.android.VRApplication;

public class NotificationSettings extends BaseSettings {

	private static final String PREF_NOTIFICATION = "VRNotificationsPrefs";
	private static final String ID_REGISTERED_TOKEN = "firebase_notification_token";
	private static NotificationSettings sInstance;

	public static NotificationSettings getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationSettings();
		}
		return sInstance;
	}

	/**
	 * Also overrides the no-argument factory, opening the file with the application context so
	 * that no caller context is needed.
	 */
	@Override
	protected SharedPreferences createPreference() {
		return VRApplication.getAppContext().getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE);
	}

	@Override
	protected SharedPreferences createPreference(Context context) {
		if(context == null) {
			return null;
		}
		return context.getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE);
	}

	public void setRegisteredToken(String newToken) {
		putString(ID_REGISTERED_TOKEN, newToken);
	}

	/**
	 * Returns an empty string, not null, when no token has been stored.
	 */
	public String getRegisteredToken() {
		return getString(ID_REGISTERED_TOKEN, "");
	}
}
