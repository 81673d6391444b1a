/*
 * Beacon settings screen with a reporting period list and PIN, queue and autostart options, all
 * three gated behind a paywall. createPreferences loads the XML, fills the period list, removes
 * hardware-dependent items, then calls updatePreferences and updateMe. updateMe fetches the
 * current user into mMe and reruns updatePreferences for each user it receives. shouldShowPaywall
 * reads mMe, so until a user arrives a logged-in user is treated as allowed. showPaywall offers a
 * subscription screen and refetches the user when that screen returns.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.UserSettingsCheckboxPreference;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.utils.GPSCheckHelper;

import rx.functions.Action1;

public class BeaconPreferencesFragment extends BasePreferencesFragment {
    /**
     * User from the last successful fetch; null until getMe delivers a non-null user.
     * shouldShowPaywall reads its subscription features.
     */
    User mMe = null;

    public static BeaconPreferencesFragment newInstance() {
        final Bundle args = new Bundle();
        final BeaconPreferencesFragment fragment = new BeaconPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_beacon, null);

        // Reporting periods in milliseconds, from 30 s (30 * 1000 = 30000) up to one hour (3600 *
        // 1000 = 3600000).
        int[] secs = new int[] { 30 * 1000, 60 * 1000, 120 * 1000,
                180 * 1000, 240 * 1000, 300 * 1000, 600 * 1000,
                900 * 1000, 1200 * 1000, 1500 * 1000, 1800 * 1000,
                2700 * 1000, 3600 * 1000 };
        createTimeValuesForList("beaconperiod", secs, 1);

        // Without GPS hardware the queue and autostart items are removed, which is why
        // updatePreferences null-checks both lookups.
        if (!GPSCheckHelper.hasGPSHardware(getActivity())) {
            removePreference("beaconqueue");
            removePreference("beaconautostart");
        }
        // The summary shows the PIN masked, and this listener keeps it in step with each edit; for
        // example "1234" becomes four bullets.
        findPreference("beaconpin").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String beaconPin = (String)newValue;
                preference.setSummary(getBeaconSummary(beaconPin));
                return true;
            }
        });
        // The status item is hidden unless the BuddyManager reports periodic position reporting.
        if (!BuddyManager.getInstance().isPeriodicReportingPosition()) {
            findPreference("status").setVisible(false);
        }

        // First run happens with mMe still null; updateMe runs updatePreferences again once a user
        // is received.
        updatePreferences();
        updateMe(false);
    }

    /**
     * Sets the PIN summary from the stored value and attaches the paywall listeners. It runs again
     * on every user update, so the listeners are replaced each time.
     */
    private void updatePreferences() {
        String pin = UserSettings.getInstance().getBuddyBeaconPin();
        findPreference("beaconpin").setSummary(getBeaconSummary(pin));

        findPreference("beaconpin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returns true to mark the click handled once the paywall is shown, and false to
                // leave normal handling alone.
                if (shouldShowPaywall()) {
                    showPaywall();
                    return true;
                }
                return false;
            }
        });

        Preference beaconqueue = findPreference("beaconqueue");
        if (beaconqueue != null) {
            beaconqueue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (shouldShowPaywall()) {
                        showPaywall();
                        // Returning false rejects the change, so the checkbox keeps its old value.
                        return false;
                    }
                    return true;
                }
            });
        }

        Preference beaconautostart = findPreference("beaconautostart");
        if (beaconautostart != null) {
            // If the paywall applies but autostart is stored as on, both the checkbox and the
            // stored setting are switched off.
            if (shouldShowPaywall() && UserSettings.getInstance().getAutostartBuddyBeacon()) {
                ((UserSettingsCheckboxPreference)beaconautostart).setChecked(false);
                UserSettings.getInstance().setAutostartBuddyBeacon(false);
            }
            beaconautostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (shouldShowPaywall()) {
                        showPaywall();
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds one bullet per character of the PIN; a null or empty PIN gives an empty summary.
     */
    private String getBeaconSummary(String pin) {
        if (pin == null || pin.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            sb.append("•"); // bullet
        }
        return sb.toString();
    }

    /**
     * Each non-null user replaces mMe, and forbidAll first calls forbidEverythingHack on its
     * features; both callers here pass false. A null user leaves mMe as it is but still refreshes
     * the preferences. Errors are ignored and leave everything unchanged.
     */
    private void updateMe(final boolean forbidAll) {
        UserService.getService()
                .getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        if (user != null) {
                            if (forbidAll) {
                                user.subscriptionFeatures.forbidEverythingHack();
                            }
                            mMe = user;
                        }
                        updatePreferences();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * True when logged out, or when the loaded features lack canSendBuddyBeacon. False when mMe or
     * its features are still null.
     */
    private boolean shouldShowPaywall() {
        if (!UserIdentity.getInstance().isUserLoggedIn())
            return true;
        if (mMe != null
                && mMe.subscriptionFeatures != null
                && !mMe.subscriptionFeatures.canSendBuddyBeacon()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the marketing dialog. Its positive button opens PaywallActivity for a result, and any
     * result refetches the user so the gates reflect a new subscription.
     */
    private void showPaywall() {
        MaterialDialog.Builder dialog = FeatureNeedsSubscriptionDialog.getMarketingDialog(
                getActivity(),
                FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                final Intent intent = PaywallActivity.createIntent(
                        getActivity(),
                        FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON,
                        null);
                // The cast assumes the hosting activity is a BaseActivity.
                BaseActivity activity = (BaseActivity)getActivity();
                activity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        updateMe(false);
                        return true;
                    }
                });
            }
        });
        dialog.show();
    }

}
