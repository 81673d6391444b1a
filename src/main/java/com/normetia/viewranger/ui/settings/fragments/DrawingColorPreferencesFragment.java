/*
 * Drawing colour settings screen whose only work is inflating the drawing colour preference XML
 * under the given root key; newInstance gives it an empty arguments bundle.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;

public class DrawingColorPreferencesFragment extends BasePreferencesFragment {
    public static DrawingColorPreferencesFragment newInstance() {
        final Bundle args = new Bundle();
        final DrawingColorPreferencesFragment fragment = new DrawingColorPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_drawing_color, rootKey);
    }

}
