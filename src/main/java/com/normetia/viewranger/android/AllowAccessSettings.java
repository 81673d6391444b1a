/*
 * Keeps one app-wide access flag in a private preference store. getInstance makes the single
 * instance on first call, createPreference returns null without a context, and the flag reads true
 * until it is set false.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.settings.BaseSettings;

public class AllowAccessSettings extends BaseSettings {

	private static AllowAccessSettings sInstance;

	public static AllowAccessSettings getInstance() {
		if (sInstance == null) {
			sInstance = new AllowAccessSettings();
		}
		return sInstance;
	}

	protected SharedPreferences createPreference(Context context) {
        if (context == null) return null;
        return context.getSharedPreferences("VRallowAccessToApp", Context.MODE_PRIVATE);
    }

	public void setAllowAccess(boolean allow) {
		putBoolean("allow_access", allow);
	}

	public boolean getAllowAccess() {
		return getBoolean("allow_access", true);
	}
}
