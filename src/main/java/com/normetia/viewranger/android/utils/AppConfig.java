/*
 * Stores app-wide flags and per-permission request counts in one private shared-preferences file,
 * opened lazily on first use and kept in a static field. Each setter writes one key and applies it
 * asynchronously, and each getter reads it back with a default of false or zero.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utilsandroid.VRLogger;

public class AppConfig {
	private static SharedPreferences sPrefs;

	public static SharedPreferences getAppPrefs() {
		if (sPrefs == null)
			sPrefs = VRApplication.getAppContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		
		return sPrefs;
	}

	public static void setHasSeenAppOnPhone() {
		getAppPrefs().edit().putBoolean("has_seen_phone_app", true).apply();
	}
	
	public static boolean getHasSeenAppOnPhone() {
		return getAppPrefs().getBoolean("has_seen_phone_app", false);
	}

	/**
	 * Switches the live logger as well as persisting the flag, so the change reaches the logger
	 * right away and is kept for later reads.
	 */
	public static void setLoggingEnabled(boolean enabled) {
		VRLogger.setEnabled(enabled);
		getAppPrefs().edit().putBoolean("logging_enabled", enabled).apply();
	}
	public static boolean getLoggingEnabled() {
		return getAppPrefs().getBoolean("logging_enabled", false);
	}

	public static void setCrashReportingEnabled(boolean enabled) {
		getAppPrefs().edit().putBoolean("crash_reporting_enabled", enabled).apply();
	}
	public static boolean getCrashReportingEnabled() {
		return getAppPrefs().getBoolean("crash_reporting_enabled", false);
	}

	/**
	 * The key is the permission name appended to a fixed prefix, and a permission never recorded
	 * reads as 0.
	 */
	public static int getAskedPermission(String permission) {
		return getAppPrefs().getInt("permission_asked_" + permission, 0);
	}

	public static void setAskedPermission(String permission, int howManyTimes) {
		getAppPrefs().edit().putInt("permission_asked_" + permission, howManyTimes).apply();
	}
}
