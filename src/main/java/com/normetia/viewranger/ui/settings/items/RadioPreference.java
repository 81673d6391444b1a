/*
 * Preference that draws its options as a radio group built in code from the track privacy string
 * arrays, with one button per entry and an optional summary line under each. Binding rebuilds the
 * group and checks the default index. A user's choice maps to "PUBLIC" for the first child and to
 * "PRIVATE" otherwise, and is passed to the listener set through setChangeListener.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class RadioPreference extends Preference implements RadioGroup.OnCheckedChangeListener {

    private CharSequence[] mEntries;
    private CharSequence[] mEntrySummaries;
    private RadioGroup group;

    private OnSelected listener;

    private String mDefaultValue;

    public RadioPreference(Context context, AttributeSet attrs, String defaultValue) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_radio_group);
        mEntries = getContext().getResources().getStringArray(R.array.list_privacy_track);
        mEntrySummaries = getContext().getResources().getStringArray(R.array.list_privacy_track_summaries);
        // The default is a child index stored as a string and parsed with Integer.valueOf at bind
        // time; null becomes "0".
        mDefaultValue = (defaultValue == null) ? "0" : defaultValue;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Context context = holder.itemView.getContext();

        // The row itself is not clickable, so only the radio buttons take touches.
        holder.itemView.setClickable(false);

        group = (RadioGroup) holder.findViewById(R.id.radio_group);
        // The group is cleared on every bind so that rebinding does not add duplicate buttons.
        group.removeAllViews();

        /** Set values */
        for (int i = 0; i < mEntries.length; i++) {
            String text = (String) mEntries[i];
            String textSummary = (String) mEntrySummaries[i];

            RadioButton radioButton = new AppCompatRadioButton(context);
            radioButton.setTypeface(Typeface.SANS_SERIF);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The bottom margin is 8dp only when there is no summary, so a summary sits directly
            // below its button.
            rprms.setMargins(0, ScreenUtils.dp(8), 0, (textSummary != null && textSummary.length() > 0) ? 0 : ScreenUtils.dp(8));
            radioButton.setLayoutParams(rprms);
            radioButton.setText(text);

            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.dividerline);
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(ScreenUtils.dp(12));
            group.addView(radioButton);

            if (textSummary != null && textSummary.length() > 0) {
                final TextView textViewSummary = new TextView(getContext());

                textViewSummary.setText(textSummary);
                textViewSummary.setTypeface(Typeface.SANS_SERIF);
                textViewSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewSummary.setTextColor(ContextCompat.getColor(getContext(), R.color.textSettingsSummary));
                // The 44dp left padding indents the summary under the button's text.
                textViewSummary.setPadding(ScreenUtils.dp(44), 0, ScreenUtils.dp(16), ScreenUtils.dp(4));

                group.addView(textViewSummary);
            }
        }

        // setValues reads the group, so it must run after the group has been bound here.
        setValues(Integer.valueOf(mDefaultValue));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        group.check(checkedId);
        View radioButton = group.findViewById(checkedId);
        // Summary views are children of the group too, so the index counts them. With two entries
        // that both have summaries, the children are button, summary, button, summary; picking the
        // second button gives index 2, which maps to "PRIVATE".
        int index = group.indexOfChild(radioButton);
        final String keyValue = (index == 0) ? "PUBLIC" : "PRIVATE";
        // The listener must be set before the user selects a button, and its boolean result is
        // ignored.
        this.listener.selected(keyValue);
    }

    public void setValues(int value) {
        // Removing the listener while checking keeps a programmatic selection from reaching
        // onCheckedChanged and the external listener. Here value is a child position in the group.
        group.setOnCheckedChangeListener(null);
        ((RadioButton)group.getChildAt(value)).setChecked(true);
        group.setOnCheckedChangeListener(this);
    }

    public void setChangeListener(OnSelected listener){
        this.listener = listener;
    }

    public interface OnSelected {
        /**
         * @param mode "PUBLIC" or "PRIVATE"
         */
        boolean selected(String mode);
    }
}
