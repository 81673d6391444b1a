/*
 * Text preference that takes its default from UserSettings and mirrors accepted edits back there.
 * It can show its summary as a format string filled with the current text.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;

public class UserSettingsEditTextPreference extends EditTextPreference {

    /**
     * Summary format from the XML attribute or from setSummary. While null, the base summary is
     * shown.
     */
    private String summary;
    /**
     * Input type from the XML attribute, or 0 when the attribute is absent.
     */
    private int inputTypes;

    public UserSettingsEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.UserSettingsEditTextPreference,
                0, 0);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            // styleable indices: 0 is the summary format, 1 the input type
            switch (attr) {
                case 0:
                    summary = a.getString(attr);
                    break;
                case 1:
                    inputTypes = a.getInt(attr, 0);
                    break;
            }
        }
    }
    public int getInputTypes() {
        return inputTypes;
    }
    @Override
    public CharSequence getSummary() {
        final CharSequence txt = getText();
        if (null == summary) {
            return super.getSummary();
        } else {
            // With summary "%s km" and text "12" this returns "12 km"; with no text it returns "
            // km".
            return String.format(summary, txt == null ? "" : txt);
        }
    }

    @Override
    public void setSummary(CharSequence newSummary) {
        // The new summary becomes the format string itself, so it must be non-null, and any %s in
        // it is later filled with the text. notifyChanged makes the list redraw the row.
        summary = newSummary.toString();
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return UserSettings.getInstance().getValueByKey(getKey());
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // UserSettings changes only when the change listener accepts the value.
        boolean result = super.callChangeListener(newValue);
        if (result && newValue instanceof String) {
            String newStringValue = (String) newValue;
            UserSettings.getInstance().setValueByKey(getKey(), newStringValue);
        }
        return result;
    }

    /**
     * Keeps the base click order: nothing when disabled, stop if the click listener consumes the
     * click, then onClick to open the dialog, then the tree click listener, and the intent only if
     * nothing consumed it.
     */
    @Override
    public void performClick() {
        if (!isEnabled()) {
            return;
        }

        if (getOnPreferenceClickListener() != null && getOnPreferenceClickListener().onPreferenceClick(this)) {
            return;
        }

        onClick();

        final PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            final PreferenceManager.OnPreferenceTreeClickListener listener =
                    preferenceManager.getOnPreferenceTreeClickListener();
            if (listener != null && listener.onPreferenceTreeClick(this)) {
                return;
            }
        }

        final Intent intent = getIntent();
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }
}
