package com.normetia.viewranger.android.tripview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.settings.VRSettingsChangedListenerKeeper;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.RecordTrackFromMapTest;
import com.normetia.viewranger.ui.tripfields.VRTripFieldUtils;
import com.normetia.viewranger.ui.tripfields.fields.VRAutoSizedLabelView;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** A phone whose locale writes 5,0 for 5.0: the target speed dialog's Done keeps the speed it shows. */
    @Test
    public void targetSpeedDoneKeepsTheShownSpeedWhereDecimalsTakeAComma() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity trip = Robolectric.buildActivity(Activity.class).setup().get();
            final float[] saved = {-1};
            VRTripTargetSpeedDialog.show(trip, VRTripTargetSpeedDialog.Mode.FlatSpeed, new VRTripTargetSpeedDialog.VRTripTargetSpeedDialogListener() {
                @Override public void showFieldTypePicker() { }
                @Override public void setTargetSpeed(float speed) { saved[0] = speed; }
                @Override public float getTargetSpeed() { return 5f; }
            });
            VRTransparentActivity dialog = PhoneStartTest.show(VRTransparentActivity.class, shadowOf(trip).getNextStartedActivity());
            View page = dialog.getWindow().getDecorView();
            assertTrue(PhoneStartTest.shownTexts(page).toString(), PhoneStartTest.shownTexts(page).contains("5,0"));
            RecordTrackFromMapTest.find(page, dialog.getString(R.string.dialog_button_done)).performClick();
            assertEquals(5f, saved[0], 0.001f);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void arrivalTimeShowsNoTimeWhileNotNavigatingAfterASettingChange() throws Exception {
        VRTripViewProfileSettings profile = VRTripProfilesMgr.getInstance().getProfiles().get(0);
        int before = profile.getFieldType(5);
        profile.setFieldType(5, 26); // the first page's sixth field: arrival time at the route's end
        UserSettings.getInstance().setLastViewedProfileIndex(0);
        try {
            VRTripViewActivity tripView = PhoneStartTest.show(VRTripViewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), VRTripViewActivity.class));
            View page = tripView.getWindow().getDecorView();
            String label = tripView.getString(VRTripViewPicker.titleResourceForFieldType(26, true));
            String noTime = VRTripFieldUtils.getInvalidValueStringForType(26, VRTripFieldView.ContainerType.TripView);
            assertEquals(noTime, field(page, label)); // nothing is being followed

            VRSettingsChangedListenerKeeper.getInstance().informListenersOfUpdate(); // as setting a target speed does
            PhoneStartTest.settle(tripView);
            assertEquals(noTime, field(page, label)); // still no arrival time, not the clock's time
        } finally {
            profile.setFieldType(5, before);
        }
    }
}
