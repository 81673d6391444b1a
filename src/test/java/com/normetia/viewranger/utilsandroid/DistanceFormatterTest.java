/*
 * Checks how DistanceFormatter writes lengths, heights and speeds given in metres or metres per
 * second. The third argument picks the unit system: 0 gives m and km, 1 gives ft, yd and mi, and 2
 * gives nmi. The last argument adds the unit after the value when it is true. An unknown value
 * (NaN) comes out as dashes.
 */
package com.normetia.viewranger.utilsandroid;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Lengths, heights and speeds as the trip view and the route and track details show them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistanceFormatterTest {
    /**
     * The formatter's methods take a Context, and Robolectric's application supplies one.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The formatter's own separator between value and unit, so the expected strings do not depend
     * on which character it is.
     */
    private static final char SP = DistanceFormatter.UNIT_SPACE;

    @Test
    public void metricLengthSwitchesFromMetresToKilometresAt1000() {
        // 850 stays in metres, 1500 becomes 1.50 km and 12345 becomes 12.3 km, so here each value
        // keeps three significant figures.
        assertEquals("850" + SP + "m", DistanceFormatter.writeLengthToString(ctx, 850, 0, true));
        assertEquals("1.50" + SP + "km", DistanceFormatter.writeLengthToString(ctx, 1500, 0, true));
        assertEquals("12.3" + SP + "km", DistanceFormatter.writeLengthToString(ctx, 12345, 0, true));
    }

    @Test
    public void imperialLengthGoesFeetThenYardsThenMiles() {
        // Worked numbers: 20 m × 3.2808 = 65.6, written as 66 ft; 500 m / 0.9144 = 546.8, written
        // as 547 yd; 2000 m / 1609.344 = 1.243 mi; and 2000 m / 1852 = 1.080 nmi.
        assertEquals("66" + SP + "ft", DistanceFormatter.writeLengthToString(ctx, 20, 1, true));
        assertEquals("547" + SP + "yd", DistanceFormatter.writeLengthToString(ctx, 500, 1, true));
        assertEquals("1.24" + SP + "mi", DistanceFormatter.writeLengthToString(ctx, 2000, 1, true));
        assertEquals("1.08" + SP + "nmi", DistanceFormatter.writeLengthToString(ctx, 2000, 2, true));
    }

    @Test
    public void heightKeepsOneUnitAndSpeedIsPerHour() {
        // 1250 m × 3.2808 = 4101.0, so the height is written in feet with a grouping comma, and it
        // has no unit because the last argument is false.
        assertEquals("4,101", DistanceFormatter.writeHeightToString(ctx, 1250, 1, false));
        // Speed: 10 m/s × 3.6 = 36.0 km/h, and 10 m/s × 2.2369 = 22.4 mph.
        assertEquals("36.0" + SP + "km/h", DistanceFormatter.writeSpeedMetresPerSecondToString(ctx, 10, 0, true));
        assertEquals("22.4" + SP + "mph", DistanceFormatter.writeSpeedMetresPerSecondToString(ctx, 10, 1, true));
    }

    @Test
    public void unknownValueShowsDashes() {
        // writeLengthToValueUnitPair gives the value and the unit separately; its first element
        // holds the dashes.
        assertEquals("--", DistanceFormatter.writeLengthToValueUnitPair(ctx, Double.NaN, 0, false).first);
        assertEquals("--", DistanceFormatter.writeHeightToString(ctx, Double.NaN, 0, true));
    }
}
