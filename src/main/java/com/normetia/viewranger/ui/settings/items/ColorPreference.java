/*
 * List preference that picks a colour from fixed name and value arrays and draws the chosen colour
 * as a tint on a swatch in its widget area.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;

public class ColorPreference extends ListPreference {
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEntries(R.array.list_colour_names);
        setEntryValues(R.array.list_colour_values);
        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((ImageView)holder.findViewById(R.id.color)).setColorFilter(
                Draw.colorFromARGB(getValue()));
    }
}
