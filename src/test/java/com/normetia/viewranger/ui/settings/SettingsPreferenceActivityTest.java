package com.normetia.viewranger.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.items.network.SpinnerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** The settings screens as a user opens them: the main list, each screen it opens, a choice made there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceActivityTest {

    /** Each entry of the main list opens its screen, and every row on it shows a title. */
    @Test
    public void everyScreenOfTheMainListShowsTitledRows() {
        Application app = RuntimeEnvironment.getApplication();
        // A phone with GPS: the GPS, track and navigation screens are listed too.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SettingsPreferenceActivity main = open(new Intent(app, SettingsPreferenceActivity.class));
        PreferenceFragment root = fragment(main);
        assertEquals(app.getString(R.string.settings_main_settings_title), main.getSupportActionBar().getTitle());
        PreferenceScreen entries = root.getPreferenceScreen();
        int opened = 0;
        for (int i = 0; i < entries.getPreferenceCount(); i++) {
            Preference entry = entries.getPreference(i);
            if (!entry.isVisible()) {
                continue;
            }
            row(root, entry).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(entry.getKey(), next);
            SettingsPreferenceActivity screen = open(next);
            assertEquals(entry.getTitle(), screen.getSupportActionBar().getTitle());
            PreferenceFragment fragment = fragment(screen);
            assertRowsTitled(fragment, fragment.getPreferenceScreen());
            opened++;
        }
        assertEquals(15, opened);
    }

    /** Picking "All waypoints" for the waypoint alarm is what the navigation's arrival alarm reads. */
    @Test
    public void waypointAlarmChosenOnTheNavigationScreenIsReadByTheAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsPreferenceActivity screen = open(SettingsPreferenceActivity.createIntent(app, "preferences_navigation"));
        PreferenceFragment fragment = fragment(screen);
        Preference alarm = fragment.findPreference("whichWaypointToAlarm");
        assertNotNull(alarm);
        assertEquals(UserSettings.WHICH_WAYPOINT_TO_ALARM_NONE, UserSettings.getInstance().getOnWhichWaypointsToAlarm());

        row(fragment, alarm).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices, 2, 2);
        ShadowLooper.idleMainLooper();

        assertEquals(UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL, UserSettings.getInstance().getOnWhichWaypointsToAlarm());
        assertEquals("All waypoints", ((TextView) row(fragment, alarm).findViewById(android.R.id.summary)).getText().toString());
    }

    private static SettingsPreferenceActivity open(Intent intent) {
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static PreferenceFragment fragment(SettingsPreferenceActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** The laid-out row of a preference, scrolled into view. */
    private static View row(PreferenceFragment fragment, Preference preference) {
        RecyclerView list = fragment.getListView();
        assertTrue("list has no height", list.getHeight() > 0);
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(preference.getKey() + " has no row", holder);
        assertTrue(preference.getKey() + " row has no height", holder.itemView.getHeight() > 0);
        return holder.itemView;
    }

    private static void assertRowsTitled(PreferenceFragment fragment, PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (!preference.isVisible()) {
                continue;
            }
            // A divider between sections and the spinner shown while the server answers carry no title.
            boolean untitled = (preference instanceof PreferenceCategory && preference.getTitle() == null)
                    || preference instanceof SpinnerPreference;
            if (!untitled) {
                TextView title = (TextView) row(fragment, preference).findViewById(android.R.id.title);
                String shown = title == null ? "" : title.getText().toString();
                assertFalse(preference.getKey() + " has no title", shown.isEmpty());
            }
            if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                assertRowsTitled(fragment, (PreferenceGroup) preference);
            }
        }
    }
}
