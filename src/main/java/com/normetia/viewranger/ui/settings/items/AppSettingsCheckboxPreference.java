/*
 * Checkbox preference whose default value and accepted changes are also kept in AppSettings under
 * the preference key.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.normetia.viewranger.settings.AppSettings;

public class AppSettingsCheckboxPreference  extends CheckBoxPreference {

    public AppSettingsCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppSettingsCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default comes from AppSettings for this key, not from the XML attribute at index.
        return AppSettings.getInstance().getPrefValueByKey(getKey());
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        boolean b = super.callChangeListener(newValue);
        // AppSettings is written only when the change listeners accept the change and the value is
        // a Boolean.
        if (b && newValue instanceof Boolean) {
            final Boolean enabled = (Boolean)newValue;
            AppSettings.getInstance().setPrefValueByKey(getKey(), enabled);
        }
        return b;
    }
}
