/*
 * Checkbox preference whose default is read from UserSettings and whose accepted changes are
 * written back there as "true" or "false" under the preference key.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.normetia.viewranger.settings.UserSettings;

public class UserSettingsCheckboxPreference extends CheckBoxPreference {
    public UserSettingsCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserSettingsCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public UserSettingsCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserSettingsCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // parseBoolean gives true only for "true" in any letter case, so a missing or other stored
        // value defaults to false. The base preference calls this only when the XML gives a
        // default value.
        return Boolean.parseBoolean(UserSettings.getInstance().getValueByKey(getKey()));
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // The base call runs any change listener and returns true when none is set. UserSettings
        // is updated only if the change was accepted.
        boolean result = super.callChangeListener(newValue);
        if (result && newValue instanceof Boolean) {
            Boolean newBooleanValue = (Boolean) newValue;
            UserSettings.getInstance().setValueByKey(getKey(), newBooleanValue.toString());
        }
        return result;
    }
}
