package com.normetia.viewranger.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.normetia.viewranger.network.api.auth.AuthService;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.network.api.models.route.RouteInfo;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** Job 12, remote route details and reviews: a route's details come from the server and a signed-in user's review is stored there. */
@RunWith(RobolectricTestRunner.class)
public class RoutesServiceTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    @Test
    public void routeDetailsLoadAndReviewIsPosted() {
        RouteInfo route = RoutesService.getService().getRoute("1", CacheService.CacheMode.NETWORK_ONLY).toBlocking().first();
        assertEquals("Catbells ridge", route.getName());
        assertEquals("Keswick", route.getLocation());

        AuthenticatedService.token = AuthService.getService().getToken("walker", "hill-top-1").toBlocking().first();
        CreatedRouteReview review = RoutesService.getService().rate("1", 4, "Grand views").toBlocking().first();
        assertNotNull(review.getId());
        assertEquals(4, review.getRating());

        Map<String, Object> stored = Server.state().find("reviews", review.getId());
        assertEquals("Grand views", stored.get("review"));
        assertEquals(1, ((Number) stored.get("userId")).intValue());
    }
}
