/*
 * Records, per subscription, how often and when subscription notices were shown, in the private
 * "VRSubPrefs" preferences. Every key embeds the model's id, so values for different subscriptions
 * never collide; for example, id 42 gives "subscription_42_trial_shown" for the expired counter.
 * The on...Shown methods update the counters and timestamps, and the getters read them back with 0
 * as the default.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;

public class SubscriptionSettings extends BaseSettings {

	private static final String PREF_SUBSCRIPTION = "VRSubPrefs";

	private static SubscriptionSettings sInstance;

	public static SubscriptionSettings getInstance() {
		if (sInstance == null) {
			sInstance = new SubscriptionSettings();
		}
		return sInstance;
	}

	@Override
	protected SharedPreferences createPreference(Context context) {
		if(context == null) {
			return null;
		}
		return context.getSharedPreferences(PREF_SUBSCRIPTION, Context.MODE_PRIVATE);
	}

	/**
	 * Increments the expired counter and stamps the current wall-clock time. A first call turns 0
	 * into 1, after which getExpiredSubShown returns true.
	 */
	public void onExpiredSubShown(MySubscriptionModel model) {
		String expiredKey = getExpiredTimesShownKey(model);
		int shownTimes = getInt(expiredKey, 0);
		shownTimes++;
		putInt(expiredKey, shownTimes);
		String timeStampKey = getExpiredTimestampKey(model);
		putLong(timeStampKey, System.currentTimeMillis());
	}

	public boolean getExpiredSubShown(MySubscriptionModel model) {
		return getExpiredSubShownTimes(model) > 0;
	}

	public int getExpiredSubShownTimes(MySubscriptionModel model) {
		String expiredKey = getExpiredTimesShownKey(model);
		return getInt(expiredKey, 0);
	}

	/**
	 * Reads the timestamp written by onGracePeriodSubShown; 0 means the notice was never shown.
	 */
	public long getGracePeriodSubShownTimeStamp(MySubscriptionModel model) {
		String timeStampKey = getGracePeriodTimestampKey(model);
		return getLong(timeStampKey, 0);
	}

	/**
	 * The expiring notice keeps only a timestamp, with no counter.
	 */
	public void onExpiringSubShown(MySubscriptionModel model) {
		putLong(getExpiringTimestampKey(model), System.currentTimeMillis());
	}

	/**
	 * Follows the same pattern as onExpiredSubShown, but uses the grace-period counter and
	 * timestamp keys.
	 */
	public void onGracePeriodSubShown(MySubscriptionModel model) {
		String gracePeriodKey = getGracePeriodShownKey(model);
		int shownTimes = getInt(gracePeriodKey, 0);
		shownTimes++;
		putInt(gracePeriodKey, shownTimes);
		putLong(getGracePeriodTimestampKey(model), System.currentTimeMillis());
	}

	public long getExpiringSubShownTimestamp(MySubscriptionModel model) {
		return getLong(getExpiringTimestampKey(model), 0);
	}

	/**
	 * model must be non-null, and its id is concatenated into the key as text.
	 */
	private String getExpiringTimestampKey(MySubscriptionModel model) {
		return "subscription_" + model.id + "_show_expiring";
	}

	private String getExpiredTimesShownKey(MySubscriptionModel model) {
		return "subscription_" + model.id + "_trial_shown";
	}

	private String getExpiredTimestampKey(MySubscriptionModel model) {
		return "subscription_" + model.id + "_expired_timestamp";
	}

	private String getGracePeriodTimestampKey(MySubscriptionModel model) {
		return "subscription_" + model.id + "_gracePeriod_timestamp";
	}

	private String getGracePeriodShownKey(MySubscriptionModel model) {
		return "subscription_" + model.id + "_gracePeriod_shown";
	}
}
