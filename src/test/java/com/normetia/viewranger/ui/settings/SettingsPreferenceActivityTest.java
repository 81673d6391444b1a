package com.normetia.viewranger.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.fragments.GPSPreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GPS settings screen opens, and ticking "single fix" there is read back by UserSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceActivityTest {

    @Test
    public void changedGpsPreferenceIsReadBackByUserSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                SettingsPreferenceActivity.createIntent(app, "preferences_gps")).setup().get();

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals(GPSPreferencesFragment.class, fragment.getClass());
        CheckBoxPreference singleFix = (CheckBoxPreference) fragment.findPreference("GPSSingleFix");
        assertNotNull(singleFix);
        boolean before = UserSettings.getInstance().getGpsSingleFix();
        assertEquals(before, singleFix.isChecked());

        singleFix.performClick();

        assertEquals(!before, UserSettings.getInstance().getGpsSingleFix());
    }
}
