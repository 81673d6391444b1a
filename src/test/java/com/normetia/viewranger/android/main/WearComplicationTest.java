package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.complications.WearComplicationProviderService;
import com.normetia.viewranger.android.complications.WearComplicationsConfigActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A watch face complication of the stand-alone wear program: with the phone navigating (see
 * WearMainActivityTest), "distance to finish" shows what is left of the route the watch got from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearComplicationTest {

    /** Great-circle distance in metres. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    @Test
    public void distanceToFinishShowsTheRouteLeft() throws Exception {
        WearMainActivityTest.phoneNavigates();
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        // the user picks "distance to finish" for the watch face's complication 7
        WearComplicationsConfigActivity config = Robolectric.buildActivity(WearComplicationsConfigActivity.class,
                new Intent().putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 7)).setup().get();
        config.findViewById(R.id.complication_distance_finish).performClick();

        WearComplicationProviderService provider = Robolectric.buildService(WearComplicationProviderService.class).create().get();
        final List<CharSequence> shown = new ArrayList<>();
        ComplicationManager face = new ComplicationManager() {
            @Override
            public void updateComplicationData(int complicationId, ComplicationData data) {
                shown.add(data.getShortText().getText(RuntimeEnvironment.getApplication(), 0));
            }
        };
        for (int i = 0; i < 100 && (shown.isEmpty() || "--".contentEquals(shown.get(shown.size() - 1))); i++) {
            WearMainActivityTest.idle(1);
            provider.onComplicationUpdate(7, ComplicationData.TYPE_SHORT_TEXT, face);
        }

        // the walker stands at the first waypoint: the way to the second, then on to the third
        double[][] wp = WearMainActivityTest.WAYPOINTS;
        long km = Math.round((metres(wp[0], wp[1]) + metres(wp[1], wp[2])) / 1000);
        assertEquals(km + "km", shown.get(shown.size() - 1).toString());
    }
}
