package com.normetia.viewranger.ui.main.tabs.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.navigation.RecorderAndNaviService;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCategorySelectionActivity;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCompletionActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/**
 * Recording a track the way a user starts one on the main map: the map tab's + button, "Record track", an
 * activity picked on the category screen. GPS fixes handed to the location manager are recorded (the
 * recording notification tells the length); paused and finished on the recording sheet and saved on the
 * completion screen, the track's row is stored under the typed name. The static helpers start and finish a
 * recording for the trip view's and the place name's tests (each test class runs in its own JVM: the recorder
 * and the location feed are process-wide).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackFromMapTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            PhoneStartTest.runLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shown text view with the text, or its nearest parent that takes clicks (null if none shows). */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A GPS fix handed to the location manager, 6 s of its clock after the last: walking south at 2.5 m/s. */
    public static void walk(double lat, double lon) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setSpeed(2.5f);
        fix.setBearing(180);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        PhoneStartTest.runLooper();
    }

    /** From the program's start: the map tab's + button, "Record track", "Walking" on the category screen. */
    public static MainActivity startRecordingFromTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true); // a phone with GPS
        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(MainActivity.Tab.Map.ordinal()).select();
        PhoneStartTest.settle(main);
        main.findViewById(R.id.defaultUIMode_new).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.Map_StartPopup_RecordTitle)).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TrackCategorySelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity categories = PhoneStartTest.show(TrackCategorySelectionActivity.class, pick.intent);
        waitFor(() -> find(categories.getWindow().getDecorView(), "Walking") != null); // the server's categories
        find(categories.getWindow().getDecorView(), "Walking").performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());

        // the system runs the recording service the app starts (Robolectric only records the start)
        Intent started = null;
        for (int i = 0; i < 100 && (started == null || !RecorderAndNaviService.class.getName().equals(started.getComponent().getClassName())); i++) {
            PhoneStartTest.runLooper();
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(RecorderAndNaviService.class, started).create().startCommand(0, 1);
        shadowOf(app).clearNextStartedActivities(); // read: the next screen found is the next one started
        return main;
    }

    /** On the recording sheet: pause (confirmed), then finish; gives the completion screen that opens. */
    public static Activity finishRecording(MainActivity main) throws Exception {
        PhoneStartTest.settle(main);
        main.findViewById(R.id.button_pause_resume).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        PhoneStartTest.settle(main);
        waitFor(new File(VRAppFolderManager.getTracksFolder(), "recording.vrt")::exists); // the working file, kept in the app's tracks folder
        main.findViewById(R.id.button_finish).performClick();
        PhoneStartTest.settle(main);
        ShadowActivity.IntentForResult end = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TrackCompletionActivity.class.getName(), end.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return PhoneStartTest.show(TrackCompletionActivity.class, end.intent);
    }

    @Test
    public void trackRecordedFromTheMapIsNotifiedAndStoredWhenFinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startRecordingFromTheMap();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(6_000); // the recorder keeps a point at most every 5 s of the phone's clock
            walk(54.5990 - i * 0.000135, -3.1380); // 15 m each
        }

        Notification recording = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10003);
        assertEquals(app.getString(R.string.recording_notification_is_recording), shadowOf(recording).getContentTitle().toString());
        String length = shadowOf(recording).getContentText().toString();
        assertTrue(length, length.matches(".*[1-9].*")); // the length walked

        // the completion screen saves it
        Activity completion = finishRecording(main);
        ((EditText) completion.findViewById(R.id.track_name)).setText("Lakeside loop");
        completion.findViewById(R.id.button_save).performClick();
        waitFor(() -> shadowOf(completion).peekNextStartedActivity() != null);

        Intent details = shadowOf(completion).getNextStartedActivity();
        assertEquals(TrackDetailsActivity.class.getName(), details.getComponent().getClassName());
        Cursor row = VRObjectPersistenceController.getObjectPersistenceController().getDatabase().query("tracks",
                new String[] {"NAME", "CATEGORYID", "DISTANCE"}, "POI_ID = ?", new String[] {String.valueOf(details.getIntExtra("trackId", 0))}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Lakeside loop", row.getString(0));
        assertEquals(10, row.getInt(1)); // Walking
        assertEquals(30, row.getDouble(2), 1); // metres walked
        row.close();
    }
}
