/*
 * Opens the settings activity on its help screen and taps three entries in turn: about, help and
 * legal. The about entry shows a dialog whose text begins with the version label and the
 * manifest's version. The help and legal entries each start a view intent, and the test checks its
 * path and query. Robolectric records each started intent without launching it, so each
 * getNextStartedActivity returns the intent from the tap just before it.
 */
package com.normetia.viewranger.ui.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.settings.SettingsPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The help screen: the version the app reports, the help pages it opens and the legal page. */
@RunWith(RobolectricTestRunner.class)
public class HelpPreferencesFragmentTest {

    /** The manifest's versionName. */
    private static final String VERSION = "1.0";

    @Test
    public void aboutShowsTheManifestVersionAndHelpOpensPagesForIt() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class,
                SettingsPreferenceActivity.createIntent(app, "preferences_help")).setup().visible().get();
        PreferenceFragment help = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);

        help.findPreference("preference_help_about").performClick();
        // The about dialog is shown through the main looper, so it is idled before getLatestDialog
        // is read.
        ShadowLooper.idleMainLooper();
        String about = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        // The text is read from the label, two spaces, the version and " [", and only this prefix
        // is checked.
        assertTrue(about, about.startsWith(app.getString(R.string.help_about_softwareVersion) + "  " + VERSION + " ["));

        help.findPreference("preference_help_help").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri helpPage = page.getData();
        assertEquals("/help/androidhelp/index.php", helpPage.getPath());
        // 1.0 is sent as major * 1000000 + minor * 1000.
        assertEquals("1000000", helpPage.getQueryParameter("vsn"));
        // The lang parameter follows the device language, which is English in Robolectric by
        // default.
        assertEquals("en", helpPage.getQueryParameter("lang"));

        help.findPreference("preference_help_legal").performClick();
        Uri legal = shadowOf(activity).getNextStartedActivity().getData();
        // The legal page is a view intent too, opened with a path and a type query.
        assertEquals("/help/legal/", legal.getPath());
        assertEquals("legal", legal.getQueryParameter("type"));
    }
}
