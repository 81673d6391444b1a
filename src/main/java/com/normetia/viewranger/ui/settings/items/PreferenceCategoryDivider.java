/*
 * Preference category drawn with a divider layout; its bind override adds nothing to the base
 * behaviour.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.normetia.viewranger.android.R;

public class PreferenceCategoryDivider extends PreferenceCategory {
    public PreferenceCategoryDivider(Context context) {
        super(context);
        // Only a context constructor exists, so this category is created in code.
        setLayoutResource(R.layout.preference_category_divider);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
