/*
 * Builds the privacy settings screen: an analytics checkbox and a crash-reporting checkbox for
 * everyone, plus, for a logged-in user, a track-privacy radio choice and a personalisation
 * checkbox whose values come from the server. createPreferences adds the server-backed categories
 * to the screen first, then the local sections, then starts loadTrackPreferences, which shows a
 * spinner until getMe answers. A successful answer goes to updatePrivacy, which fills both
 * categories and sends each change to the server, whose reply re-syncs the control. Any failure
 * goes to showErrorCategory, whose error row retries the load.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.AppSettingsCheckboxPreference;
import com.normetia.viewranger.ui.settings.items.PreferenceCategoryDivider;
import com.normetia.viewranger.ui.settings.items.RadioPreference;
import com.normetia.viewranger.ui.settings.items.UserSettingsCheckboxPreference;
import com.normetia.viewranger.ui.settings.items.network.ErrorNoConnectionPreference;
import com.normetia.viewranger.ui.settings.items.network.SpinnerPreference;
import com.normetia.viewranger.wearcommunication.requests.CrashReportingWearRequest;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PrivacyPreferencesFragment extends BasePreferencesFragment {

    /**
     * Divider between the track and personalisation categories; hidden until updatePrivacy has
     * filled them, and hidden again by showErrorCategory.
     */
    private PreferenceCategoryDivider dividerCategory;
    private PreferenceCategory forYouPrivacyCategory;
    private PreferenceCategory trackPrivacyCategory;
    private ErrorNoConnectionPreference errorPreference;
    /**
     * Read once in createPreferences; later branches use this stored value rather than asking
     * UserIdentity again.
     */
    private boolean userLoggedIn;
    /**
     * Latest getMe subscription, kept so onDestroy can cancel it.
     */
    private Subscription loadTrackSubscription;

    @Override
    public void onDestroy() {
        // Unsubscribing stops a late getMe callback from changing the categories after the
        // fragment is destroyed.
        if (loadTrackSubscription != null) {
            loadTrackSubscription.unsubscribe();
            loadTrackSubscription = null;
        }
        super.onDestroy();
    }

    public static PrivacyPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        PrivacyPreferencesFragment fragment = new PrivacyPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_privacy, rootKey);

        // The server-backed categories exist only for a logged-in user; when logged out these
        // fields stay null, and loadTrackPreferences, showErrorCategory and updatePrivacy are
        // never reached.
        userLoggedIn = UserIdentity.getInstance().isUserLoggedIn();
        if (userLoggedIn) {
            // Added empty and untitled here so they keep their place at the top; the data fills
            // them later.
            trackPrivacyCategory = new PreferenceCategory(getActivity());
            trackPrivacyCategory.setLayoutResource(R.layout.preference_category_accentcolor_title);
            getPreferenceScreen().addPreference(trackPrivacyCategory);

            dividerCategory = new PreferenceCategoryDivider(getActivity());
            dividerCategory.setVisible(false);
            getPreferenceScreen().addPreference(dividerCategory);

            forYouPrivacyCategory = new PreferenceCategory(getActivity());
            forYouPrivacyCategory.setLayoutResource(R.layout.preference_category_accentcolor_title);
            getPreferenceScreen().addPreference(forYouPrivacyCategory);
        }

        // Preferences appear in the order they are added, so these local sections always sit below
        // the server-backed ones.
        loadProductImprovPref();
        loadCrashReportPref();
        if (userLoggedIn) {
            // Created before the first load, so showErrorCategory has a row to show even when the
            // very first getMe fails; its retry reloads both categories.
            errorPreference = new ErrorNoConnectionPreference(getActivity()) {
                protected void retry() {
                    loadTrackPreferences();
                }
            };
            loadTrackPreferences();
        }
    }

    private void loadProductImprovPref() {
        // This leading divider separates analytics from the track categories above, so it is only
        // needed when they exist.
        if (userLoggedIn) {
            getPreferenceScreen().addPreference(new PreferenceCategoryDivider(getActivity()));
        }

        PreferenceCategory anaylyticsCategory = new PreferenceCategory(getActivity());
        anaylyticsCategory.setLayoutResource(R.layout.preference_category_accentcolor_title);
        anaylyticsCategory.setTitle(getString(R.string.Preferences_analytics));
        anaylyticsCategory.setSummary(getString(R.string.Preferences_analytics_description));
        getPreferenceScreen().addPreference(anaylyticsCategory);

        AppSettingsCheckboxPreference anaylyticsApplicationCheckboxPreference = new AppSettingsCheckboxPreference(getActivity());
        anaylyticsApplicationCheckboxPreference.setLayoutResource(R.layout.preference_no_icon_checkbox);
        anaylyticsApplicationCheckboxPreference.setKey("AnalyticsEnabled");
        anaylyticsApplicationCheckboxPreference.setSingleLineTitle(false);
        anaylyticsApplicationCheckboxPreference.setTitle(getString(R.string.Preferences_analytics_all));
        anaylyticsCategory.addPreference(anaylyticsApplicationCheckboxPreference);
        // Set after addPreference, so the value from AppSettings overrides any initial value
        // applied when the checkbox is attached.
        anaylyticsApplicationCheckboxPreference.setChecked(AppSettings.getInstance().getAnalyticsEnabled());

        anaylyticsApplicationCheckboxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.getInstance().getAnalyticsEnabled();
                return true;
            }
        });

    }

    private void loadCrashReportPref() {
        // Always added, so crash reporting is set apart from analytics whether or not the user is
        // logged in.
        getPreferenceScreen().addPreference(new PreferenceCategoryDivider(getActivity()));

        PreferenceCategory anaylyticsCategory = new PreferenceCategory(getActivity());
        anaylyticsCategory.setLayoutResource(R.layout.preference_category_accentcolor_title);
        anaylyticsCategory.setTitle(getString(R.string.prefs_privacy_crash_reporting_title));
        getPreferenceScreen().addPreference(anaylyticsCategory);

        UserSettingsCheckboxPreference anaylyticsApplicationCheckboxPreference = new UserSettingsCheckboxPreference(getActivity());
        anaylyticsApplicationCheckboxPreference.setLayoutResource(R.layout.preference_no_icon_checkbox);
        anaylyticsApplicationCheckboxPreference.setKey("sendVRCrashReports");
        anaylyticsApplicationCheckboxPreference.setTitle(getString(R.string.prefs_privacy_crash_reporting_description));
        anaylyticsApplicationCheckboxPreference.setSingleLineTitle(false);
        anaylyticsCategory.addPreference(anaylyticsApplicationCheckboxPreference);

        anaylyticsApplicationCheckboxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // In androidx a checkbox toggles itself before its click listener runs, so this
                // read sees the state after the click, provided this checkbox writes through to
                // UserSettings.
                boolean prefValue = UserSettings.getInstance().getCrashReportsAutoSend();
                // Turning automatic sending on also clears the prompt flag; turning it off leaves
                // the flag as it was.
                if (prefValue == true){
                    if (UserSettings.getInstance().getCrashReportsPrompt()==true){
                        UserSettings.getInstance().setCrashReportsPrompt(false);
                    }
                }

                // The watch is sent the current value on every click, whether it is on or off.
                VRApplication.getVRGoogleApiClient().getRequestHandler().sendRequest(new CrashReportingWearRequest(prefValue));

                return true;
            }
        });
    }

    private void loadTrackPreferences() {
        // Clearing both categories first lets a retry from the error row start from empty; the
        // spinner fills the track category until getMe answers.
        trackPrivacyCategory.removeAll();
        forYouPrivacyCategory.removeAll();
        trackPrivacyCategory.addPreference(new SpinnerPreference(getActivity()));

        // Results are delivered on the main thread because both callbacks change preferences on
        // screen.
        loadTrackSubscription = UserService.getService().getMe(CacheService.CacheMode.NETWORK_ONLY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // user.id is passed on as a string and later parsed with Integer.valueOf,
                        // so it must hold a decimal number or the update calls throw
                        // NumberFormatException.
                        updatePrivacy(user.privacy, user.getForYouCollectionPrivacy(), user.id);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorCategory();
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Blank titles and a hidden divider leave only the error row visible in these two categories;
     * the analytics and crash sections are not touched.
     */
    private void showErrorCategory() {
        trackPrivacyCategory.removeAll();
        trackPrivacyCategory.setTitle("");
        trackPrivacyCategory.addPreference(errorPreference);
        forYouPrivacyCategory.removeAll();
        forYouPrivacyCategory.setTitle("");
        dividerCategory.setVisible(false);
    }

    private void updatePrivacy(final String privacy, final boolean forYouCollectionPrivacy, final String id) {
        trackPrivacyCategory.removeAll();
        // The radio value is a string: "1" when the server reports "PRIVATE", "0" for any other
        // value.
        final RadioPreference pref = new RadioPreference(getActivity(), null, privacy.equals("PRIVATE") ? "1" : "0");
        pref.setChangeListener(new RadioPreference.OnSelected() {
            @Override
            public boolean selected(String selected) {
                // The choice goes to the server at once; the reply, not the tap, sets the shown
                // value, mapping "PRIVATE" to 1 and anything else to 0, and a failure switches to
                // the error row.
                UserService.getService().updatePrivacy(Integer.valueOf(id), selected)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                pref.setValues(user.privacy.equals("PRIVATE") ? 1 : 0);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                showErrorCategory();
                                throwable.printStackTrace();
                            }
                        });
                return false;
            }
        });

        trackPrivacyCategory.addPreference(pref);
        trackPrivacyCategory.setTitle(getResources().getString(R.string.prefs_privacy_summary));
        pref.setKey("privacy_private_tracks");
        // The divider is shown only once both categories hold real content.
        dividerCategory.setVisible(true);

        forYouPrivacyCategory.removeAll();
        final CheckBoxPreference forYouPref = new CheckBoxPreference(getActivity());
        forYouPref.setLayoutResource(R.layout.preference_no_icon_checkbox);
        forYouPref.setSingleLineTitle(false);
        forYouPref.setTitle(getString(R.string.prefs_privacy_foryou_description));
        // The checked state mirrors the server's personalisation flag at load time.
        forYouPref.setChecked(forYouCollectionPrivacy);
        forYouPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean because this listener is attached to a CheckBoxPreference.
                UserService.getService().updatePersonalisation(Integer.valueOf(id), (Boolean) newValue)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                // The server's reply overwrites the checkbox, so if the server
                                // stores a different value the box shows that value.
                                forYouPref.setChecked(user.getForYouCollectionPrivacy());
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                showErrorCategory();
                                throwable.printStackTrace();
                            }
                        });
                // Returning true lets the checkbox show the new state at once, before the server
                // replies.
                return true;
            }
        });
        forYouPrivacyCategory.addPreference(forYouPref);
        forYouPrivacyCategory.setTitle(getString(R.string.prefs_privacy_foryou_title));
        forYouPref.setKey("privacy_for_you");
    }
}
