/*
 * Preference category that uses a big-title layout when built in code with a title and subtitle;
 * the XML constructor keeps the default category layout.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

import com.normetia.viewranger.android.R;

public class PreferenceGroupWithGroupTitle extends PreferenceCategory {

    public PreferenceGroupWithGroupTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceGroupWithGroupTitle(Context context, String title, String subtitle) {
        super(context);
        setTitle(title);
        setSummary(subtitle);
        setLayoutResource(R.layout.preference_category_big_title);
    }
}
