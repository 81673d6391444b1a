package com.normetia.viewranger.mapobjects.route_stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;

import org.junit.Test;

/** Route length and climb, as the route details and route stats screens show them. */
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
    public void ascentAndDescentAreSampledAlongEachLeg() {
        RouteStats.HeightStatistics stats = route(54.00, 54.01, 54.02).getRouteStats().getHeightStatisticsBlocking(HILL, null);
        assertEquals(50, stats.totalAscent, 0.1);
        assertEquals(30, stats.totalDescent, 0.1);
        assertEquals(150, stats.maxHeight, 0.1);
    }

    @Test
    public void routeWithOnePointHasNoHeightStatistics() {
        assertNull(route(54.00).getRouteStats().getHeightStatisticsBlocking(HILL, null));
    }
}
