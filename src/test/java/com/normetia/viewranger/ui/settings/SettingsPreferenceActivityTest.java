/*
 * Drives the settings activity through Robolectric as a user would. It opens a screen, finds its
 * preference fragment in the content container, and taps rows. Tapping an entry on the main list
 * starts a new settings screen by intent, and the test opens that intent itself. Tapping a list
 * preference shows a dialog, which the test reads after idling the main looper. The row helper
 * scrolls the RecyclerView and forces a layout, so the preference's row exists before it is
 * clicked or read. assertRowsTitled walks the groups of a screen recursively. The storage test
 * changes the preferred default folder and restores it in a finally block.
 */
package com.normetia.viewranger.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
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
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.settings.items.UserSettingsListPreference;
import com.normetia.viewranger.ui.settings.items.network.SpinnerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
        // The main list's action bar must carry the main settings title before any entry is
        // opened.
        assertEquals(app.getString(R.string.settings_main_settings_title), main.getSupportActionBar().getTitle());
        PreferenceScreen entries = root.getPreferenceScreen();
        int opened = 0;
        for (int i = 0; i < entries.getPreferenceCount(); i++) {
            Preference entry = entries.getPreference(i);
            // A hidden entry has no row, so row() would fail on it; such entries are neither
            // opened nor counted.
            if (!entry.isVisible()) {
                continue;
            }
            row(root, entry).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // A null intent means the tapped entry opened nothing, and the entry's key is given as
            // the failure message.
            assertNotNull(entry.getKey(), next);
            SettingsPreferenceActivity screen = open(next);
            // Each opened screen must show the title of the entry that opened it.
            assertEquals(entry.getTitle(), screen.getSupportActionBar().getTitle());
            PreferenceFragment fragment = fragment(screen);
            assertRowsTitled(fragment, fragment.getPreferenceScreen());
            opened++;
        }
        // This is the number of visible entries with the GPS feature on; showing or hiding any
        // entry changes this total.
        assertEquals(15, opened);
    }

    /** Picking "All waypoints" for the waypoint alarm is what the navigation's arrival alarm reads. */
    @Test
    public void waypointAlarmChosenOnTheNavigationScreenIsReadByTheAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // createIntent with a screen key opens the navigation screen directly, skipping the main
        // list.
        SettingsPreferenceActivity screen = open(SettingsPreferenceActivity.createIntent(app, "preferences_navigation"));
        PreferenceFragment fragment = fragment(screen);
        Preference alarm = fragment.findPreference("whichWaypointToAlarm");
        assertNotNull(alarm);
        // This precondition makes sure the later value is set by the dialog choice and was not
        // already there.
        assertEquals(UserSettings.WHICH_WAYPOINT_TO_ALARM_NONE, UserSettings.getInstance().getOnWhichWaypointsToAlarm());

        row(fragment, alarm).performClick();
        // The list dialog is shown through the main looper, so it is idled before getLatestDialog
        // is read.
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 with id 2 clicks the third choice in the dialog's list.
        choices.performItemClick(choices, 2, 2);
        // Idling lets the choice be stored and the row's summary be rebound before they are
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(UserSettings.WHICH_WAYPOINT_TO_ALARM_ALL, UserSettings.getInstance().getOnWhichWaypointsToAlarm());
        // The row is fetched again, because the summary is read from a freshly laid-out view.
        assertEquals("All waypoints", ((TextView) row(fragment, alarm).findViewById(android.R.id.summary)).getText().toString());
    }

    /** The default folder's list shows each folder's own counts: a track kept in another folder's database shows on that folder's row. */
    @Test
    public void storageListCountsTheTracksOfEachFoldersOwnDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the storage permission granted and storage mounted, both folders under the external
        // files directory can be used.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolder chosen = VRAppFolder.getFromPath(app.getExternalFilesDir(null).getPath(), true);
        VRAppFolder other = VRAppFolder.getFromPath(app.getExternalFilesDir(null) + "/viewranger", true);
        for (VRAppFolder folder : new VRAppFolder[] {chosen, other}) {
            // Opening the controller on each folder's own database file creates that database.
            // Only the second folder gets a track, so its row should read 1 and every other row 0.
            VRObjectPersistenceController objects = new VRAndroidObjectPersistenceController(app, VRAppFolderManager.getDatabaseFile(folder));
            objects.open();
            if (folder == other) {
                objects.getDatabase().execSQL("INSERT INTO tracks (POI_ID) VALUES (1)");
            }
            objects.close();
        }
        AppSettings.getInstance().setPreferredMainDefaultFolderId(chosen.getUid()); // as choosing it on this screen does
        try {
            VRAppFolderManager.reset(false); // the folders as a start finds them
            PreferenceFragment fragment = fragment(open(SettingsPreferenceActivity.createIntent(app, "preferences_storage")));
            row(fragment, fragment.findPreference("preference_storage_default_folder")).performClick();
            ShadowLooper.idleMainLooper();
            ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // With fewer than two rows, the per-row loop could not show that the counts differ
            // between folders.
            assertTrue("fewer than two folders", folders.getCount() > 1);
            for (int i = 0; i < folders.getCount(); i++) {
                // A row built straight from the adapter with no recycled view lets rows that are
                // off screen be checked too.
                View folder = folders.getAdapter().getView(i, null, folders);
                String path = ((TextView) folder.findViewById(R.id.text2)).getText().toString();
                String counts = ((TextView) folder.findViewById(R.id.text3)).getText().toString();
                // The trailing comma stops "tracks: 1" from also matching a larger count such as
                // "tracks: 10".
                assertTrue(path + ": " + counts, counts.contains("tracks: " + (path.equals(other.getPath()) ? 1 : 0) + ","));
            }
        } finally {
            // The preferred folder is cleared even when an assertion fails, so other tests do not
            // start with this folder chosen.
            AppSettings.getInstance().setPreferredMainDefaultFolderId(null);
        }
    }

    /** A list of the user's settings that keeps its choice in the preferences shows that choice when it is put on a screen again. */
    @Test
    public void storedChoiceOfAUserSettingsListIsKeptWhenItIsShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceFragment fragment = fragment(open(SettingsPreferenceActivity.createIntent(app, "preferences_display")));
        // commit writes the value at once, so it is already stored when the preference is attached
        // below.
        fragment.getPreferenceManager().getSharedPreferences().edit().putString("units", "1").commit();
        UserSettingsListPreference units = new UserSettingsListPreference(fragment.getActivity());
        units.setKey("units");

        // Attaching the preference binds it to this screen's preference manager, which then reads
        // the stored "units" value.
        fragment.getPreferenceScreen().addPreference(units);

        // Both the preference and the stored preferences still hold "1", so attaching did not
        // replace the choice with a default.
        assertEquals("1", units.getValue());
        assertEquals("1", fragment.getPreferenceManager().getSharedPreferences().getString("units", null));
    }

    private static SettingsPreferenceActivity open(Intent intent) {
        // setup runs the activity through create, start and resume, and visible attaches its
        // window so views get sizes. Idling then runs the work they posted.
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static PreferenceFragment fragment(SettingsPreferenceActivity activity) {
        // This returns null if no fragment sits in the content container, and the cast assumes the
        // container holds the preference fragment.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** The laid-out row of a preference, scrolled into view. */
    private static View row(PreferenceFragment fragment, Preference preference) {
        RecyclerView list = fragment.getListView();
        // A RecyclerView with no height lays out no rows, so no holder could be found below.
        assertTrue("list has no height", list.getHeight() > 0);
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        // scrollToPosition only records the request. The explicit measure and layout at the
        // current size make the list bind the rows around that position at once.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The holder is null when the position was not laid out, and the assertion below reports
        // this by key.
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
                // A row without a title view is read as empty, so the assertion below names the
                // key instead of throwing.
                String shown = title == null ? "" : title.getText().toString();
                assertFalse(preference.getKey() + " has no title", shown.isEmpty());
            }
            // Nested groups such as categories are walked on the same page. A nested
            // PreferenceScreen is skipped because it is a separate page.
            if (preference instanceof PreferenceGroup && !(preference instanceof PreferenceScreen)) {
                assertRowsTitled(fragment, (PreferenceGroup) preference);
            }
        }
    }
}
