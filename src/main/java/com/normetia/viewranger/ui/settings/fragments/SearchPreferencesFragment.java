/*
 * Shows the search settings from a fixed XML resource, always inflating the whole file whatever
 * root key is requested.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;

public class SearchPreferencesFragment extends BasePreferencesFragment {

    public static SearchPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        SearchPreferencesFragment fragment = new SearchPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_search, null);
    }
}
