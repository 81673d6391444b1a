package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;

/**
 * Navigation settings screen: route following and the arrival and off-route alarms, all kept in
 * UserSettings. It is loaded entirely from preferences_navigation.
 */
public class NavigationPreferencesFragment extends BasePreferencesFragment {

    public static NavigationPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        NavigationPreferencesFragment fragment = new NavigationPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_navigation, null);
    }
}
