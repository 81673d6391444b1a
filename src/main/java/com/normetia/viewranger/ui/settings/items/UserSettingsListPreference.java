/*
 * List preference, also the base of TrackStatsConfigListPreference, whose default comes from
 * UserSettings and whose accepted selections are written back to UserSettings under the preference
 * key.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.normetia.viewranger.settings.UserSettings;

public class UserSettingsListPreference extends ListPreference {
    public UserSettingsListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserSettingsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserSettingsListPreference(Context context) {
        super(context);
    }

    public UserSettingsListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When a stored value exists in shared preferences, the value is that stored value.
        // Otherwise it is the UserSettings value from onGetDefaultValue.
        setValue(restoreValue ? getPersistedString((String) defaultValue) : (String) defaultValue);
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The base preference calls this only when the XML gives a default value, so without one
        // UserSettings is not read here.
        return UserSettings.getInstance().getValueByKey(getKey());
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // Writes to UserSettings only when the change listener accepts the new value.
        boolean result = super.callChangeListener(newValue);
        if (result && newValue instanceof String){
            String newStringValue = (String)newValue;
            UserSettings.getInstance().setValueByKey(getKey(), newStringValue);
        }
        return result;
    }
}
