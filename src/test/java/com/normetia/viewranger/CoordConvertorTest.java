package com.normetia.viewranger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Grid conversions that the map, search and coordinate-entry jobs rest on. */
public class CoordConvertorTest {

    @Test
    public void latLonToBritishNationalGridAndBack() {
        // Westminster: OS grid TQ 30268 79640 (E 530268, N 179640) within a few metres
        VRDoublePoint en = new VRLatLonCoordinate(51.500729, -0.124625).getEN((short) 1);
        assertEquals(530268, en.x, 5);
        assertEquals(179640, en.y, 5);

        CoordConvertor cc = new CoordConvertor((short) 1);
        VRDoublePoint back = cc.convertENtoLatLong(en.x, en.y, cc.getCoordSystem((short) 1));
        assertEquals(51.500729, back.x, 1e-6);
        assertEquals(-0.124625, back.y, 1e-6);
    }
}
