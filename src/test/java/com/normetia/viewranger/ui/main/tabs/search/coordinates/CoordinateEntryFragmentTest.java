package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.CoordinatesEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Coordinate entry as the map's activity sheet opens it (CoordinatesEntryActivity around
 * CoordinateEntryFragment) on the British grid: the entered position goes back as the map point
 * to centre on, a malformed one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateEntryFragmentTest {

    @Before
    public void setUp() {
        MapSettings.getInstance().setCountry((short) 1); // a map of Great Britain is open
    }

    /** Opens the entry at easting 325000, northing 517000 (grid square NY) and lays it out. */
    private Activity open() {
        Activity a = Robolectric.buildActivity(CoordinatesEntryActivity.class,
                CoordinatesEntryActivity.createIntent(RuntimeEnvironment.getApplication(), 325000, 517000)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void gridReferenceGoesBackAsMapPointAndMalformedOneIsRefused() {
        Activity a = open();
        // the user's coordinate type (the default, a 10-figure grid reference) is shown for the start point
        assertEquals("National grid", ((Spinner) a.findViewById(R.id.vr_coord_spn_type)).getSelectedItem());
        assertEquals("NY", text(a, R.id.vr_coord_ng_edt_tile));
        assertEquals("25000", text(a, R.id.vr_coord_ng_edt_easting));
        assertEquals("17000", text(a, R.id.vr_coord_ng_edt_northing));

        ((EditText) a.findViewById(R.id.vr_coord_ng_edt_easting)).setText("");
        a.findViewById(R.id.vr_coord_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning != null && warning.isShowing());
        warning.dismiss();

        // SD 12345 67890: square SD is 300 km east, 400 km north of the grid's origin
        ((EditText) a.findViewById(R.id.vr_coord_ng_edt_tile)).setText("SD");
        ((EditText) a.findViewById(R.id.vr_coord_ng_edt_easting)).setText("12345");
        ((EditText) a.findViewById(R.id.vr_coord_ng_edt_northing)).setText("67890");
        a.findViewById(R.id.vr_coord_btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(312345, result.getIntExtra("posX", 0));
        assertEquals(467890, result.getIntExtra("posY", 0));
    }

    @Test
    public void decimalLatLonChosenInTheListIsReadAsDecimalDegrees() {
        Activity a = open();
        Spinner type = a.findViewById(R.id.vr_coord_spn_type);
        for (int i = 0; i < type.getCount(); i++) {
            if ("Lat/Lon (decimal)".equals(type.getItemAtPosition(i))) {
                type.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Westminster, 51.50073 N 0.12463 W: OS grid E 530268 N 179640 (within a few metres)
        ((EditText) a.findViewById(R.id.vr_coord_latlon_edt_latdegrees)).setText("51.50073");
        ((EditText) a.findViewById(R.id.vr_coord_latlon_edt_londegrees)).setText("0.12463");
        ((RadioButton) a.findViewById(R.id.vr_coord_latlon_opt_west)).setChecked(true);
        a.findViewById(R.id.vr_coord_btn_ok).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(530268, result.getIntExtra("posX", 0), 5);
        assertEquals(179640, result.getIntExtra("posY", 0), 5);
    }
}
