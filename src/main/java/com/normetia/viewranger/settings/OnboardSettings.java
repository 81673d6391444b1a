/*
 * Stores onboarding flags as booleans in the private "VROnboardPrefs" preferences, using one
 * shared, lazily created instance.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class OnboardSettings extends BaseSettings {

	private static final String PREF_ONBOARD = "VROnboardPrefs";

	private static final String ID_DONT_SHOW_ONBOARD = "already_seen_existinguser_onboarding";

	private static final String ID_FORCE_CLOSED_NEW_USER_ONBOARDING = "IS_FORCED_CLOSED_NEW_USER_ONBOARDING";

	private static OnboardSettings sInstance;

	public static OnboardSettings getInstance() {
		if (sInstance == null) {
			sInstance = new OnboardSettings();
		}
		return sInstance;
	}

	/**
	 * Returns null when no context is supplied; otherwise it opens the onboarding preference file.
	 */
	@Override
	protected SharedPreferences createPreference(Context context) {
		if(context == null) {
			return null;
		}
		return context.getSharedPreferences(PREF_ONBOARD, Context.MODE_PRIVATE);
	}

	/**
	 * Only writes the already-seen flag; this class offers no getter for it.
	 */
	public void setDontShowAgain(boolean newVersion) {
		putBoolean(ID_DONT_SHOW_ONBOARD, newVersion);
	}

	/**
	 * Returns false until setNewUserForceClosed(true) has been called.
	 */
	public boolean getNewUserForceClosed() {
		return getBoolean(ID_FORCE_CLOSED_NEW_USER_ONBOARDING, false);
	}

	public void setNewUserForceClosed(boolean newVersion) {
		putBoolean(ID_FORCE_CLOSED_NEW_USER_ONBOARDING, newVersion);
	}
}
