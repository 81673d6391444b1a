package com.normetia.viewranger.mapobjects.route_stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** Route length and climb, as the route details and route stats screens show them. */
@RunWith(RobolectricTestRunner.class)
public class RouteStatsTest {
    private static final double METRES_PER_DEGREE = 111319.49;

    /** Waypoints due north along longitude 3 W. */
    private static RouteWaypoints route(double... lats) {
        RouteWaypoints route = new RouteWaypoints();
        for (double lat : lats) {
            route.addWaypoint(new RouteWaypoint(new VRLatLonCoordinate(lat, -3.0)));
        }
        return route;
    }

    /** Terrain rising 50 m to latitude 54.01, then falling 30 m to 54.02 (the height tiles' job). */
    private static final IHeightProvider HILL = new IHeightProvider() {
        @Override
        public double getHeightBlocking(VRCoordinate p, boolean withSoundingLookup) {
            double lat = p.getLatitude();
            return lat <= 54.01 ? 100 + (lat - 54.0) * 5000 : 150 - (lat - 54.01) * 3000;
        }

        @Override
        public double getHeightBlocking(VRCoordinate p, boolean withSoundingLookup, boolean withQualityCheck) {
            return getHeightBlocking(p, withSoundingLookup);
        }
    };

    @Test
    public void lengthIsSummedLegByLeg() {
        RouteWaypoints route = route(54.00, 54.01, 54.03);
        assertEquals(0.03 * METRES_PER_DEGREE, route.getLengthBetween(0, 2), 0.5);
        assertEquals(0.02 * METRES_PER_DEGREE, route.getLengthBetween(1, 2), 0.5);
        assertEquals(0, route.getLengthBetween(2, 0), 0);
    }

    @Test
    public void ascentDescentAndHeightRangeAreSampledAlongEachLeg() {
        // starts at its lowest point (100 m), tops out at 150 m, ends at 120 m
        RouteStats.HeightStatistics stats = route(54.00, 54.01, 54.02).getRouteStats().getHeightStatisticsBlocking(HILL, null);
        assertEquals(50, stats.totalAscent, 0.1);
        assertEquals(30, stats.totalDescent, 0.1);
        assertEquals(150, stats.maxHeight, 0.1);
        assertEquals(100, stats.minHeight, 0.1);

        // starts at its highest point (150 m) and goes down to 100 m
        stats = route(54.01, 54.00).getRouteStats().getHeightStatisticsBlocking(HILL, null);
        assertEquals(150, stats.maxHeight, 0.1);
        assertEquals(100, stats.minHeight, 0.1);
    }

    @Test
    public void routeWithOnePointHasNoHeightStatistics() {
        assertNull(route(54.00).getRouteStats().getHeightStatisticsBlocking(HILL, null));
    }

    /** A route's unnamed start and finish are still where navigation stops (the watch's waypoint list). */
    @Test
    public void unnamedStartAndFinishAreNavigationTargets() {
        RouteWaypoints route = route(54.00, 54.01, 54.03);
        assertEquals(Arrays.asList(route.getFirst(), route.getLast()), route.getNavigationTargets());
    }

    /** The older route stats (the local route's details screen) read the heights from the height tile server. */
    @Test
    public void storedRouteHeightRangeCountsItsFirstPoint() throws Exception {
        Server.start(Server.DEFAULT_PORT); // height.maptiles.example resolves to the stand-in (surefire's hosts file)
        try {
            MapSettings.getInstance().setCountry((short) 17); // points go in the grid of the map shown: the online world map's
            VRLatLonCoordinate start = new VRLatLonCoordinate(54.5500, -3.1000);
            VRLatLonCoordinate end = new VRLatLonCoordinate(54.5501, -3.1000); // 11 m on: the leg's one sample is its end
            VRRoute route = new VRRoute();
            route.setPointDataLoaded();
            for (VRLatLonCoordinate c : new VRLatLonCoordinate[]{start, end}) {
                VRUserMarkerPoint wp = new VRUserMarkerPoint();
                wp.setCoordinate(c);
                route.addRoutePoint(wp);
            }
            double startHeight = HeightProvider.getInstance().getHeightBlocking(start, true, true);
            double endHeight = HeightProvider.getInstance().getHeightBlocking(end, true, true);
            assertTrue(Math.abs(startHeight - endHeight) > 0.1);

            double[] stats = route.getStatistics(); // length, distance, ascent, descent, max height, min height
            assertEquals(Math.max(startHeight, endHeight), stats[4], 0.01);
            assertEquals(Math.min(startHeight, endHeight), stats[5], 0.01);
        } finally {
            Server.stop();
        }
    }
}
