package com.normetia.viewranger.wearable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.activity.ConfirmationActivity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.navigation.RecorderAndNaviService;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.wearable.model.VRNotificationModel;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The older wear program beside the phone's, joined by the wear data layer of stubs/: its card shows
 * the track the phone records, and its fitness TRACK intent stops that recording.
 * A started screen of one test keeps feeding the card's model in the next (the phone's recording
 * listeners are static), so the test of the card alone runs first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WearStartActivityTest {

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** A GPS fix on the phone: the walker's next step. */
    private static void walk(Context phone, double lat, double lon) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(10);
    }

    /** The card's action with this label, once the card offers it (null when it never does). */
    private static Notification.Action cardAction(Context watch, int label) throws InterruptedException {
        NotificationManager nm = (NotificationManager) watch.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            Notification card = shadowOf(nm).getNotification(42);
            if (card != null) {
                for (Notification.Action action : new Notification.WearableExtender(card).getActions()) {
                    if (watch.getString(label).contentEquals(action.title)) return action;
                }
            }
            idle(1);
        }
        return null;
    }

    /** The phone program (the test's application) records a track. */
    private static Application recordOnPhone() throws InterruptedException {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(phone).setAllowCreatingPermissionFreeFolder(true);
        VRRecordTrackControllerKeeper.getInstance(phone).startRecording(true, 0);
        for (int i = 0; i < 100 && !VRRecordTrackControllerKeeper.isRecording(); i++) {
            Thread.sleep(20);
        }
        idle(10);
        // the system runs the recording service the phone started (Robolectric only records the start)
        Intent started;
        while ((started = shadowOf(phone).getNextStartedService()) != null) {
            if (RecorderAndNaviService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(RecorderAndNaviService.class, started).create().startCommand(0, 1);
            }
        }
        return phone;
    }

    /** The older watch program beside the phone's, under its own application class. */
    private static VRApplication startWatch() throws ReflectiveOperationException {
        // a new watch process: no card or card model left from an earlier test's
        for (Field kept : new Field[] {VRApplication.class.getDeclaredField("mNotificationController"),
                VRNotificationModel.class.getDeclaredField("sInstance")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
        VRApplication watch = new VRApplication() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }
        };
        watch.onCreate();
        return watch;
    }

    @Test
    public void cardShowsThePhonesRecordingAndTheWatchStopsIt() throws Exception {
        Application phone = recordOnPhone();
        // a walk longer than the recorder's save interval (30 s): the points saved first are
        // appended to when the recording stops
        for (int k = 0; k < 3; k++) walk(phone, 54.5826 + k * 0.001, -3.1691);
        Thread.sleep(31000);
        for (int k = 3; k < 6; k++) walk(phone, 54.5826 + k * 0.001, -3.1691);

        VRApplication watch = startWatch();
        Intent intent = new Intent(watch, StartActivity.class);
        assertTrue(Robolectric.buildActivity(StartActivity.class, intent).setup().get().isFinishing());
        assertNotNull(cardAction(watch, R.string.n_stop_recording));

        intent = new Intent("vnd.google.fitness.TRACK").setClass(watch, StartActivity.class)
                .setType("vnd.google.fitness.activity/running").putExtra("actionStatus", "CompletedActionStatus");
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        for (int i = 0; i < 100 && VRRecordTrackControllerKeeper.isRecordingOrPaused(); i++) {
            idle(1);
        }
        assertFalse(VRRecordTrackControllerKeeper.isRecordingOrPaused());
    }

    @Test
    public void cardAloneStopsThePhonesRecordingWithNoWatchScreenStarted() throws Exception {
        // opened by voice: StartActivity finishes in onCreate, so no watch screen starts, only the card
        VRApplication watch = startWatch();
        Robolectric.buildActivity(StartActivity.class, new Intent(watch, StartActivity.class)).create().destroy();
        Application phone = recordOnPhone();
        // Pause and Start again on the card: it shows the track's length (0 m: the recorder merges
        // fixes under 5 s apart), not "Waiting for GPS…"
        cardAction(watch, R.string.n_pause_recording).actionIntent.send();
        cardAction(watch, R.string.n_start_recording).actionIntent.send();
        Notification.Action stop = cardAction(watch, R.string.n_stop_recording);
        assertNotNull(stop);
        walk(phone, 54.5826, -3.1691);
        idle(20); // the phone sends the card's models at most every 0.9 s
        Notification card = shadowOf((NotificationManager) watch.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertTrue(card.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("0 m   \u00BB"));
        stop.actionIntent.send();
        for (int i = 0; i < 100 && VRRecordTrackControllerKeeper.isRecordingOrPaused(); i++) {
            idle(1);
        }
        assertFalse(VRRecordTrackControllerKeeper.isRecordingOrPaused());
        assertNotNull(cardAction(watch, R.string.n_start_recording));
        Thread.sleep(3500); // in real time past the card's check of the command, 3.5 s after it was sent
        idle(40); // then the check's turn on the looper
        Intent started;
        while ((started = shadowOf(phone).getNextStartedActivity()) != null) {
            assertFalse(watch.getString(R.string.n_fail).equals(started.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE)));
        }
    }
}
