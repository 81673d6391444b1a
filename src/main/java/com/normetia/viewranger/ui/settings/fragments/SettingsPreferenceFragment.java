/*
 * Inflates a settings screen from XML, rooted at the key given to newInstance, and hides the GPS,
 * track and navigation entries on devices without GPS hardware.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.utils.GPSCheckHelper;

public class SettingsPreferenceFragment extends BasePreferencesFragment {

    public static SettingsPreferenceFragment newInstance(String rootKey) {
        Bundle args = new Bundle();
        // This is the argument key androidx PreferenceFragmentCompat reads to choose which
        // sub-screen to show; it arrives here as rootKey.
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {

        Bundle args = getArguments();
        // The XML resource comes from a "preferences" argument; newInstance never sets it, so
        // fragments it creates use the main preferences file.
        int preferencesId = args.getInt("preferences", R.xml.preferences_main);
        setPreferencesFromResource(preferencesId, rootKey);

        // getActivity is null when the fragment is detached; in that case no entries are hidden.
        if (getActivity() != null) {
            if (!GPSCheckHelper.hasGPSHardware(getActivity())) {

                Preference gps = findPreference("preferences_gps");
                // Each lookup returns null when the shown sub-screen lacks that key, so each entry
                // is checked on its own.
                if (gps != null) {
                    gps.setVisible(false);
                }
                Preference track = findPreference("preferences_track");
                if (track != null) {
                    track.setVisible(false);
                }
                Preference navigation = findPreference("preferences_navigation");
                if (navigation != null) {
                    navigation.setVisible(false);
                }
            }
        }
    }
}
