package com.normetia.viewranger.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The length shown for a track: a point with no position between two fixes adds nothing of its own. */
@RunWith(RobolectricTestRunner.class)
public class VRTrackStatsTest {

    @Test
    public void pointWithoutPositionBetweenTwoFixesLeavesTheLengthOfTheLegBetweenThem() {
        VRTrack track = new VRTrack();
        track.initializeWithEmptyList();
        // a fix, a timer point with no position yet, then the next fix about 450 m on
        double[][] latLon = {{54.5990, -3.1380}, {0, 0}, {54.5950, -3.1390}};
        for (int i = 0; i < latLon.length; i++) {
            VRTrackPoint p = new VRTrackPoint();
            p.set(0, 0, latLon[i][0], latLon[i][1], 1_700_000_000_000L + i * 60_000L, 100);
            if (i != 1) {
                p.setHasPosition();
            }
            assertTrue(track.addPoint(p));
        }

        assertEquals(450.0, track.getStats().getDistanceBlocking(true, null), 20.0);
    }
}
