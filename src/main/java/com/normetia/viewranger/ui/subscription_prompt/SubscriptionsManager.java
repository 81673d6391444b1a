/*
 * Decides which of the user's subscriptions should trigger an expiry, expired or grace-period
 * prompt. checkExpiringSubs fetches the list from MapPromptOptionsManager, moves to the main
 * thread and keeps each entry that showExpiringSub approves. It then drops any entry when a longer
 * subscription for the same country, with more days left, also passed. showExpiringSub reads shown
 * counts and last-shown timestamps from SubscriptionSettings and debug flags from DebugSettings
 * but records nothing itself, so the limits only advance when those stored values are updated.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.widget.Toast;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.SubscriptionSettings;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SubscriptionsManager {

	public static Observable<ArrayList<MySubscriptionModel>> checkExpiringSubs() {
		// The switch to the main thread comes before map because showExpiringSub may raise Toasts,
		// which need a thread with a Looper; a null input yields an empty list rather than null.
		return MapPromptOptionsManager.getInstance().getMySubscriptions().observeOn(AndroidSchedulers.mainThread()).map(new Func1<ArrayList<MySubscriptionModel>, ArrayList<MySubscriptionModel>>() {

			@Override
			public ArrayList<MySubscriptionModel> call(ArrayList<MySubscriptionModel> subscriptionModels) {
			    ArrayList<MySubscriptionModel> results = new ArrayList<>();
				if (subscriptionModels == null) {
					return results;
				}
				for (MySubscriptionModel subscriptionModel : subscriptionModels) {
					// Only entries with a subscription, country and country id can get true here,
					// so every entry in results can be dereferenced that far below.
					if (showExpiringSub(subscriptionModel, subscriptionModels)) {
						results.add(subscriptionModel);
					}
				}

				// do not include subscriptions that have that area covered in another (longer version)
				ArrayList<MySubscriptionModel> postProcessed = new ArrayList<>();
				// Compares every ordered pair: A (length 1, 10 days left) and B (length 12, 200
				// days left) for the same country drop A, but if A had 250 days left both stay. An
				// entry may be added more than once, which removeAll tolerates.
				for (final MySubscriptionModel a : results) {
					for (final MySubscriptionModel b : results) {
						if (!a.id.equals(b.id)) {
							if (a.getSubscription().country.countryId.equals(b.getSubscription().country.countryId)) {
								if (a.getSubscription().length <  b.getSubscription().length ) {
									if (a.daysRemaining < b.daysRemaining) {
										postProcessed.add(a);
									}
								}
							}
						}
					}
				}
				results.removeAll(postProcessed);

				return results;
			}
		});

	}

	/**
	 * All subscriptions are passed in so that another active one covering the same country can
	 * veto the prompt for this one.
	 */
	private static boolean showExpiringSub(MySubscriptionModel mySubscriptionModel, ArrayList<MySubscriptionModel> allMySubscritpionModels) {

		boolean showExpiringSub = false;

		SubscriptionSettings settings = SubscriptionSettings.getInstance();

		if (mySubscriptionModel.getSubscription() != null && mySubscriptionModel.getSubscription().country != null && mySubscriptionModel.getSubscription().country.countryId != null) {

			int countryId = mySubscriptionModel.getSubscription().country.countryId;


			// Don't show the prompt when another active sub
			// covers this country
			for (final MySubscriptionModel sub : allMySubscritpionModels) {
				// Coverage includes the other subscription's own country and its included
				// countries; it vetoes when that subscription is paid or renewable and not
				// expired, such as an active renewable trial for the same country.
				for(int cId : sub.getCountryIdAndInludedCountries()) {
					if (!sub.id.equals(mySubscriptionModel.id)) {
						if (cId == countryId) {
							if ((!sub.isTrial || sub.isRenewable) && !sub.expired) {

								return false;
							}
						}
					}
				}
			}


			// Proceed with regular checks of "should we show the expiring sub prompt"
			if (mySubscriptionModel.expired) {
				// Both expired branches return directly, so an expired subscription never reaches
				// the grace-period check below.
				if (mySubscriptionModel.isTrial) {
					// trial
                    int shownTimes = settings.getExpiredSubShownTimes(mySubscriptionModel);
					// Counts 0 to 3 pass, so an expired trial is prompted at most four times
					// unless the debug flag lifts the limit.
					if ( shownTimes < 4) {
                        showExpiringSub = true;
					} else {

						if (DebugSettings.getInstance().getSubscriptionReminderDontCountLimit()) {
							showExpiringSub = true;
							Toast.makeText(VRApplication.getAppContext(), "subscription prompt: show despite count limiting because of debug setting: " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
						}
					}


				} else {
					// paid subs
					if (!settings.getExpiredSubShown(mySubscriptionModel)) {
						// Paid subscriptions get a single expired prompt, tracked by a boolean
						// rather than a count.
						showExpiringSub = true;
					} else {

						if (DebugSettings.getInstance().getSubscriptionReminderDontCountLimit()) {
							showExpiringSub = true;
							Toast.makeText(VRApplication.getAppContext(), "subscription prompt: show despite count limiting because of debug setting: " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
						}
					}
				}
				return showExpiringSub;
			} else {

				// expiring checks only apply to non-renewable trials or subs flagged for the expiry prompt
				if ((mySubscriptionModel.isTrial && !mySubscriptionModel.isRenewable)
						|| (mySubscriptionModel.showExpiryPrompt != null && mySubscriptionModel.showExpiryPrompt)) {

					// Zero means never shown; otherwise at least 86,400,000 ms (24 hours) must
					// have passed since the last showing.
					long lastShown = settings.getExpiringSubShownTimestamp(mySubscriptionModel);

					boolean dateValuesAreOk = lastShown == 0 || (System.currentTimeMillis() - lastShown > 1000 * 60 * 60 * 24); // one day
					if (dateValuesAreOk) {
						showExpiringSub = true;
						if (DebugSettings.getInstance().getSubscriptionReminderShorterDays()) {
							Toast.makeText(VRApplication.getAppContext(), "subscription prompt: show because a real full day with real 24 hours has passed, or it has never shown before: " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
						}

					} else if (DebugSettings.getInstance().getSubscriptionReminderShorterDays()){

						long timeSinceLastShown = System.currentTimeMillis() - lastShown;
						// With the debug shorter-days flag the gap drops to 300,000 ms; this
						// branch only runs after the 24-hour rule has failed.
						if (timeSinceLastShown > 1000 * 60 * 5) { // 5 minutes
							showExpiringSub = true;
							Toast.makeText(VRApplication.getAppContext(), "subscription prompt: show because of shorter days (rate limited, would normally not have been shown): " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(VRApplication.getAppContext(), "subscription prompt: don't show because even the shorter day hasn't been passed yet during rate limiting: " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
						}
					}
				}
			}


			// Applies to non-expired subscriptions independently of the expiring checks above and
			// uses its own timestamp; it can only turn the result on, never off.
			if (mySubscriptionModel.isInGracePeriod) {

				boolean showGraceperiodPrompt = false;
				long gracePeriodSubShownTimestamp = settings.getGracePeriodSubShownTimeStamp(mySubscriptionModel);
				if (gracePeriodSubShownTimestamp == 0 || (System.currentTimeMillis() - gracePeriodSubShownTimestamp > 1000*60*60*24)) {
					showGraceperiodPrompt = true;

				} else if (DebugSettings.getInstance().getSubscriptionReminderShorterDays()){
					long timeSinceLastShown = System.currentTimeMillis() - gracePeriodSubShownTimestamp;
					if (timeSinceLastShown > 1000 * 60 * 5) { // 5 minutes
						showGraceperiodPrompt = true;
						Toast.makeText(VRApplication.getAppContext(), "subscription prompt: show because of shorter days (rate limited, would normally not have been shown): " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(VRApplication.getAppContext(), "subscription prompt: don't show because even the shorter day hasn't been passed yet during rate limiting: " + mySubscriptionModel.type, Toast.LENGTH_LONG).show();
					}
				}
				if (showGraceperiodPrompt) {
					showExpiringSub = true;
				}
			}
		}

		return showExpiringSub;
	}

}
