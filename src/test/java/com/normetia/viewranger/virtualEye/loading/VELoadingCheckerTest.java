/*
 * Starts the local stub server before each test and stops it after, so every lookup in the test is
 * answered by that server. The test fixes the loading checker to one position and waits for its
 * error list. It then asks the height and label providers about the same spot. It expects no
 * errors, a real height, and a label with the expected name nearby.
 */
package com.normetia.viewranger.virtualEye.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * The virtual eye's loading check at a position: its height and label tiles come from the fixed
 * outside addresses (resolved to the local server's stand-ins through the hosts file, over TLS).
 */
@RunWith(RobolectricTestRunner.class)
public class VELoadingCheckerTest {

    @Before
    public void setUp() throws Exception {
        // Started per test and stopped in tearDown, so each test has its own running server on the
        // default port.
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void findsHeightsAndLabelsAroundThePosition() {
        VRLatLonCoordinate catbells = new VRLatLonCoordinate(54.5686, -3.1707);
        VELoadingChecker checker = new VELoadingChecker();
        // Pins the checker to this position, so its check loads the tiles around this spot.
        checker.enforcePosition(catbells);

        // toBlocking().first() waits for the first list the check emits; an empty list means every
        // tile loaded.
        List<String> errors = checker.checkforErrors(new CancelIndicator()).toBlocking().first();

        assertEquals(new ArrayList<String>(), errors);
        // NaN would mean no height could be read at the position.
        assertFalse(Double.isNaN(HeightProvider.getInstance().getHeightLatLonBlocking(54.5686, -3.1707, false)));
        // last() waits until the provider has emitted its final, complete label collection for the
        // rectangle around the position.
        Collection<VRBaseObject> labels = LabelProvider.getInstance().addLabels(new ArrayList<VRBaseObject>(),
                VRCoordinateRect.fromCenterAndRadius(catbells, 2000), null, null).toBlocking().last();
        boolean named = false;
        // Scans every label, because the collection may hold other places besides the expected
        // one.
        for (VRBaseObject label : labels) named |= "Catbells".equals(label.getName());
        assertTrue(named);
    }
}
