/*
 * Parses a track's JSON with Gson into TrackApiModel and converts it to the app's VRTrack. It
 * checks that each point's time is the same instant as its UTC timestamp while the JVM's default
 * time zone is set elsewhere. The default zone is JVM-wide state, so it is saved before each test
 * and restored after.
 */
package com.normetia.viewranger.network.api.models.track;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.normetia.viewranger.overlay.VRTrack;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A track as the server sends it with its points (GET /tracks/{id}?points=true), turned into the app's track. */
@RunWith(RobolectricTestRunner.class)
public class TrackApiModelTest {

    private static final String TRACK = "{\"id\":\"1\",\"name\":\"Morning on Catbells\",\"isPublic\":true,\"points\":{\"segments\":[{\"points\":["
            + "{\"lat\":54.5826,\"lon\":-3.1691,\"ele\":80,\"time\":\"2026-01-01T08:00:00Z\"},"
            + "{\"lat\":54.5686,\"lon\":-3.1707,\"ele\":451,\"time\":\"2026-01-01T09:10:00Z\"}]}]}}";

    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void pointTimesInUtcKeepTheirInstantOnADeviceOutsideUtc() {
        // New York is offset from UTC, so a "Z" timestamp read as local time would come out
        // shifted by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        VRTrack track = new Gson().fromJson(TRACK, TrackApiModel.class).toVRTrack();

        assertEquals(2, track.getPoints().size());
        // getTime is compared with epoch milliseconds, so only the instant counts, not how it
        // would be shown in a time zone.
        assertEquals(Instant.parse("2026-01-01T08:00:00Z").toEpochMilli(), track.getPoints().get(0).getTime());
        assertEquals(Instant.parse("2026-01-01T09:10:00Z").toEpochMilli(), track.getPoints().get(1).getTime());
    }
}
