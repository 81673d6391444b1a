package com.normetia.viewranger.utilsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.normetia.viewranger.VRLatLonCoordinate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Coordinate display: a position written out in the grid, letters and units the user chose. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoordinateFormatterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Matches "TQ 30268 79644" or "30U 699565E 5709426N"; groups: prefix, first, second number. */
    private static Matcher parse(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        assertTrue(s, m.matches());
        return m;
    }

    @Test
    public void latLonIsShownAsBritishGridReference() {
        // Westminster, OS grid TQ 30268 79640 (the datum shift is good to a few metres)
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, new VRLatLonCoordinate(51.500729, -0.124625), 5, (short) 1, true);
        Matcher m = parse(s, "([A-Z]{2}) (\\d{5}) (\\d{5})");
        assertEquals("TQ", m.group(1));
        assertEquals(30268, Integer.parseInt(m.group(2)), 6);
        assertEquals(79640, Integer.parseInt(m.group(3)), 6);
    }

    @Test
    public void irishGridUsesItsOwnDatumAndOneSquareLetter() {
        // Dublin: Irish grid E 315900 N 234672 (Ireland 1965 datum, 7-parameter shift), square O
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, new VRLatLonCoordinate(53.349805, -6.260310), 5, (short) 2, true);
        Matcher m = parse(s, "([A-Z]) (\\d{5}) (\\d{5})");
        assertEquals("O", m.group(1));
        assertEquals(15900, Integer.parseInt(m.group(2)), 6);
        assertEquals(34672, Integer.parseInt(m.group(3)), 6);
    }

    @Test
    public void gridPointIsShownInUtmWithZoneAndBand() {
        // TQ 30268 79640 is WGS84 UTM 30U 699566E 5709431N, less the datum shift's few metres
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, 530268, 179640, (short) 1, 1000, (short) 1, false);
        Matcher m = parse(s, "(30U) (\\d+)E (\\d+)N");
        assertEquals(699566, Integer.parseInt(m.group(2)), 6);
        assertEquals(5709431, Integer.parseInt(m.group(3)), 6);
    }

    @Test
    public void pointOutsideTheChosenGridFallsBackToUtm() {
        // London asked for in the Irish grid lies outside that grid's bounds
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, 530268, 179640, (short) 1, 5, (short) 2, true);
        Matcher m = parse(s, "(30U) (\\d+)E (\\d+)N");
        assertEquals(699566, Integer.parseInt(m.group(2)), 6);
    }

    @Test
    public void latLonOutsideTheChosenGridFallsBackToItsOwnUtm() {
        // a route waypoint in Paris while the Irish grid is chosen: WGS84 UTM 31U 452483E 5411717N
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, new VRLatLonCoordinate(48.8566, 2.3522), 5, (short) 2, true);
        Matcher m = parse(s, "(31U) (\\d+)E (\\d+)N");
        assertEquals(452483, Integer.parseInt(m.group(2)), 6);
        assertEquals(5411717, Integer.parseInt(m.group(3)), 6);
    }

    @Test
    public void westernLongitudeGetsWLetterAndSecondsNeverReadSixty() {
        String s = CoordinateFormatter.writeCoordinatesToString(ctx, 530268, 179640, (short) 1, 100, (short) 1, false);
        assertTrue(s, s.matches("N51° 30' 2\\.\\d W0° 7' 28\\.\\d"));

        StringBuilder sb = new StringBuilder();
        CoordinateFormatter.appendDegreesMinuteSecondString(sb, 10.9999999, true);
        assertEquals("11° 0' 0.0", sb.toString());
    }
}
