package com.normetia.viewranger.location;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Speed and heading shown while moving (trip view, recording), smoothed over GPS fixes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationStatsTest {
    // the user settings VRLocationProvider reads: 2 samples, 0.5 m/s to count as moving, 50 m accuracy,
    // online (spherical Mercator) map, whose grid north is true north
    private final LocationStats stats = new LocationStats(new LocationStats.StatsSettings() {
        @Override public int getGPSDirectionSampleNumber() { return 2; }
        @Override public double getGPSMinimumStationarySpeed() { return 0.5; }
        @Override public double getMaximumAccuracy() { return 50; }
        @Override public short getCountry() { return 17; }
    });

    private void fix(float speedMps, float bearing, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(54.45);
        l.setLongitude(-3.21);
        l.setSpeed(speedMps);
        l.setBearing(bearing);
        l.setAccuracy(accuracy);
        stats.onLocationChanged(l);
    }

    @Test
    public void movingFixesGiveAveragedSpeedAndHeading() {
        fix(2f, 80, 5);
        fix(3f, 100, 5);
        LocationStats.StatsSnapshot now = stats.getSnapshot();
        assertEquals(9.0, now.getSpeedInKph(), 1e-9);
        assertEquals(90, now.heading, 0);
    }

    @Test
    public void headingAveragesAcrossNorth() {
        fix(2f, 350, 5);
        fix(2f, 10, 5);
        assertEquals(0, stats.getSnapshot().heading, 0);
    }

    @Test
    public void slowOrInaccurateFixesCountAsStandingStill() {
        fix(2f, 80, 5);
        fix(3f, 100, 5);
        fix(3f, 100, 80);
        assertEquals(0, stats.getSnapshot().speed, 0);
        fix(0.2f, 100, 5);
        assertEquals(0, stats.getSnapshot().speed, 0);
        assertEquals(5.0 / 4, stats.calculateAverageVelocity(), 1e-9);
    }

    /** The GPS height (trip view) corrected by the height grid, read 8 by 8 quarter degrees around a fix. */
    private static GPSAltitudeCorrection flatGrid() throws Exception {
        File grid = File.createTempFile("GPSAltitude", ".DAT");
        grid.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(grid, "rw")) {
            f.setLength(1440 * 721 * 2); // no correction anywhere
        }
        return new GPSAltitudeCorrection() {
            {
                my_file_path = grid.getAbsolutePath();
            }

            @Override
            protected void downloadFile() {
            }
        };
    }

    @Test
    public void heightOfAFixOnTheEdgeOfTheGridPartReadBefore() throws Exception {
        GPSAltitudeCorrection correction = flatGrid();
        assertEquals(120.0, correction.correctAltitude(54.5, -3.1, 120.0), 1e-9);
        assertEquals(120.0, correction.correctAltitude(54.5, -2.5, 120.0), 1e-9); // on its east edge

        correction = flatGrid();
        assertEquals(120.0, correction.correctAltitude(54.5, -3.1, 120.0), 1e-9);
        assertEquals(120.0, correction.correctAltitude(53.75, -2.6, 120.0), 1e-9); // on its south edge
    }
}
