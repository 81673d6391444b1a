/*
 * Preference category built in code with a title and a summary shown as its subtitle, using a
 * layout that displays both; the bind override only defers to the base class.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.normetia.viewranger.android.R;

public class PreferenceCategoryWithSubtitle extends PreferenceCategory {
    public PreferenceCategoryWithSubtitle(Context context, String title, String subtitle) {
        super(context);
        setTitle(title);
        setSummary(subtitle);
        setLayoutResource(R.layout.preference_category_subtitle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
