package com.normetia.viewranger.ui.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.SettingsPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help screen opens the help pages and the legal page in the browser. */
@RunWith(RobolectricTestRunner.class)
public class HelpPreferencesFragmentTest {

    @Test
    public void helpAndLegalItemsOpenTheirPages() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                SettingsPreferenceActivity.createIntent(app, "preferences_help")).setup().get();
        PreferenceFragment help = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);

        help.findPreference("preference_help_help").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(VRApplication.getApp().getHelpURL(), page.getDataString());

        help.findPreference("preference_help_legal").performClick();
        Uri legal = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/help/legal/", legal.getPath());
        assertEquals(UserSettings.ID_URL_TYPE_LEGAL, legal.getQueryParameter("type"));
    }
}
