package com.normetia.viewranger.android.tripview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.RecordTrackFromMapTest;
import com.normetia.viewranger.ui.tripfields.fields.VRAutoSizedLabelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * The trip view as a user opens it while recording: a field of the recording sheet on the map opens it, and
 * its first page shows the speed and the position worked out from the GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class VRTripViewActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    /** The value a shown trip field shows under its label (null if no such field shows). */
    private static String field(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
            ViewGroup field = (ViewGroup) view.getParent();
            for (int i = 0; i < field.getChildCount(); i++) {
                if (field.getChildAt(i) instanceof VRAutoSizedLabelView) return ((VRAutoSizedLabelView) field.getChildAt(i)).getText();
            }
        }
        String value = null;
        for (int i = 0; value == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            value = field(((ViewGroup) view).getChildAt(i), label);
        }
        return value;
    }

    @Test
    public void recordingSheetsFieldOpensTheTripViewShowingSpeedAndPosition() throws Exception {
        MainActivity main = RecordTrackFromMapTest.startRecordingFromTheMap();
        PhoneStartTest.settle(main);
        ((ViewGroup) main.findViewById(R.id.row_top)).getChildAt(0).performClick(); // the sheet's first field
        Intent trip = shadowOf(main).getNextStartedActivity();
        assertEquals(VRTripViewActivity.class.getName(), trip.getComponent().getClassName());
        VRTripViewActivity tripView = PhoneStartTest.show(VRTripViewActivity.class, trip);
        RecordTrackFromMapTest.walk(54.5986, -3.1380);
        PhoneStartTest.settle(tripView);

        View page = tripView.getWindow().getDecorView();
        assertEquals("5.6", field(page, tripView.getString(R.string.trackview_speed_title))); // 2.5 m/s in mph (the phone's locale: US)
        assertEquals("NY 26576 23197", field(page, tripView.getString(R.string.trackview_gps_position))); // the fix on the GB grid (the OS grid reference of 54.5986 N, 3.1380 W)
    }
}
