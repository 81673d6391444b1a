package com.normetia.viewranger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.overlay.VRObjectEditActivity;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.available_route.AvailableRouteDetailsActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCompletionActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** Details screens as a user meets them, each opened as the program opens it and laid out. */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreensTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets background loads answer and the main thread draw what they bring. */
    private static void settle(Activity activity) throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(View view) {
        assertTrue(view.isShown());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** Job 12: a server route's details show its name, its description and the download button. */
    @Test
    public void serverRouteDetailsShowTheRoute() throws Exception {
        Map<String, Object> route = Server.state().list("routes").get(0);
        Activity activity = Robolectric.buildActivity(AvailableRouteDetailsActivity.class,
                AvailableRouteDetailsActivity.createIntent(app(), (String) route.get("id"))).setup().visible().get();
        settle(activity);

        TextView name = activity.findViewById(R.id.route_name);
        assertEquals(route.get("name"), name.getText().toString());
        assertShown(name);
        TextView description = activity.findViewById(R.id.description_text);
        assertEquals(route.get("shortDescription"), description.getText().toString());
        assertShown(description);
        assertShown(activity.findViewById(R.id.route_download_button));
    }

    /** Job 11: a point's name and comment are typed into its edit form, and OK stores them. */
    @Test
    public void editFormStoresTypedNameAndComment() throws Exception {
        VRUserMarkerPoint point = VRObjectEditor.createMark("Tarn", new VRIntegerPoint(3000000, 5000000), null);
        VRObjectPersistenceController objects = VRObjectPersistenceController.getObjectPersistenceController();
        for (int i = 0; i < 200 && (point.getPOIID() == 0 || objects.loadObject(point.getPOIID(), point.getTypeValue()) == null); i++) {
            Thread.sleep(20); // the first save runs in the background
        }
        Activity activity = Robolectric.buildActivity(VRObjectEditActivity.class,
                VRIntentBuilder.getEditIntent(app(), point, false)).setup().visible().get();

        EditText name = activity.findViewById(R.id.vr_object_field_name);
        assertEquals("Tarn", name.getText().toString());
        assertShown(name);
        name.setText("Blea Tarn");
        EditText comment = activity.findViewById(R.id.vr_object_field_comment);
        assertShown(comment);
        comment.setText("Swim spot");
        View ok = activity.findViewById(R.id.vr_object_btn_ok);
        assertShown(ok);
        assertTrue(((TextView) ok).getText().length() > 0);
        ok.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VRMarker stored = (VRMarker) objects.loadObject(point.getPOIID(), point.getTypeValue());
        assertEquals("Blea Tarn", stored.getName());
        assertEquals("Swim spot", objects.loadPOIDescription(stored));
    }

    /** Job 9: a recorded track is finished on the completion screen; it is stored under the typed name. */
    @Test
    public void finishingARecordingStoresTheTrackUnderTheTypedName() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        VRRecordTrackController recording = VRRecordTrackControllerKeeper.getInstance(app());
        assertNotNull(recording.startRecording(false, 0).toBlocking().first());
        double[][] latLon = {{54.5990, -3.1380}, {54.5950, -3.1390}, {54.5900, -3.1400}, {54.5850, -3.1410}};
        long start = System.currentTimeMillis();
        for (int i = 0; i < latLon.length; i++) { // as the recording service passes on each GPS fix
            recording.getRecorder().updateTrackFromPosition(
                    new VRGpsCoordinate(new VRLatLonCoordinate(latLon[i][0], latLon[i][1])), start + (i + 1) * 60_000L, false);
        }
        Thread.sleep(2_100); // a recording's live duration is its running time; under 2 s it counts as an empty recording

        Activity activity = Robolectric.buildActivity(TrackCompletionActivity.class,
                TrackCompletionActivity.Companion.createIntentForEndTrack(app())).setup().visible().get();
        TextView distance = activity.findViewById(R.id.distance);
        for (int i = 0; i < 3 && !distance.getText().toString().matches(".*\\d.*"); i++) {
            settle(activity); // the statistics are worked out in the background
        }
        assertShown(activity.findViewById(R.id.map));
        assertShown(distance);
        assertTrue(distance.getText().toString().matches(".*\\d.*")); // the recorded distance, not the placeholder
        EditText name = activity.findViewById(R.id.track_name);
        name.setText("Lakeside loop");
        activity.findViewById(R.id.button_save).performClick();
        settle(activity);

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(TrackDetailsActivity.class.getName(), details.getComponent().getClassName());
        int trackId = details.getIntExtra("trackId", 0);
        assertEquals("Lakeside loop", TrackStorage.getInstance().loadTrackBlocking(trackId).getName());
        assertTrue(activity.isFinishing());
    }
}
