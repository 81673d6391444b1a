package com.normetia.viewranger.ui.main.tabs.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.ui.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * A track recorded from the map with RecordTrackFromMapTest's steps and saved on the completion screen: its
 * points file is a whole JSON document holding every point (a class of its own: the recorder is process-wide).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedTrackPointsFileTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    @Test
    public void trackSavedWhenFinishedKeepsAWholePointsFile() throws Exception {
        MainActivity main = RecordTrackFromMapTest.startRecordingFromTheMap();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(6_000); // the recorder keeps a point at most every 5 s of the phone's clock
            RecordTrackFromMapTest.walk(54.5990 - i * 0.000135, -3.1380);
        }
        Activity completion = RecordTrackFromMapTest.finishRecording(main);
        completion.findViewById(R.id.button_save).performClick();
        RecordTrackFromMapTest.waitFor(() -> shadowOf(completion).peekNextStartedActivity() != null);

        Intent details = shadowOf(completion).getNextStartedActivity();
        Cursor row = VRObjectPersistenceController.getObjectPersistenceController().getDatabase().query("tracks",
                new String[] {"POINT_FILENAME", "POINT_COUNT"}, "POI_ID = ?", new String[] {String.valueOf(details.getIntExtra("trackId", 0))}, null, null, null);
        assertTrue(row.moveToFirst());
        File points = new File(row.getString(0));
        int count = row.getInt(1);
        row.close();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(points.toPath()), StandardCharsets.UTF_8));
        assertTrue(count > 0);
        assertEquals(count, saved.getJSONArray("points").length());
    }
}
