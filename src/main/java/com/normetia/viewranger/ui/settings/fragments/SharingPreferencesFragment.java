/*
 * Shows the sharing settings from a fixed XML resource, always inflating the whole file whatever
 * root key is requested.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;

public class SharingPreferencesFragment extends BasePreferencesFragment {

    public static SharingPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        SharingPreferencesFragment fragment = new SharingPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_sharing, null);
    }
}
