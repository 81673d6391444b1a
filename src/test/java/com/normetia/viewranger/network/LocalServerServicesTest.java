package com.normetia.viewranger.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.PoiService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.auth.AuthService;
import com.normetia.viewranger.network.api.models.LatitudeLongitudePoint;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.poi.PoiApiModel;
import com.normetia.viewranger.network.api.models.route.RoutesResponse;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * The app's own Retrofit services and XML parsers, as the app builds them against VRConfigure's
 * endpoints (from the string resources), talk to the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerServicesTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    @Test
    public void logsInReadsRoutesAndMapsAndPostsAPoiThatIsReadBack() {
        UserIdentity user = UserIdentity.getInstance();
        user.setAuthProvider("viewranger");
        user.setUsername("walker");
        user.setPassword("hill-top-1");
        AccessToken token = AuthService.getService().getLoginToken().toBlocking().first();
        assertNotNull(token.accessToken);

        RoutesResponse routes = RoutesService.getService().searchRoutes(1, "Catbells").toBlocking().first();
        assertTrue(routes.getRoutes().size() >= 1);
        boolean found = false;
        for (RouteInfo r : routes.getRoutes()) {
            found |= "Catbells ridge".equals(r.getName());
        }
        assertTrue(found);

        ArrayList<OnlineMapInfo> maps = OnlineMaps.getOnlineMaps(true).toBlocking().first();
        assertNotNull(OnlineMaps.getCachedLayer(634));
        assertEquals("Local landscape", OnlineMaps.getCachedLayer(634).getName());
        assertTrue(maps.size() >= 1);

        PoiApiModel poi = new PoiApiModel();
        poi.setName("Test bothy");
        poi.setLocation(new LatitudeLongitudePoint(new VRLatLonCoordinate(54.6, -3.1)));
        poi.setVisibleOnMap(true);
        PoiApiModel created = PoiService.getService().createNewPoi(poi).toBlocking().first();
        assertNotNull(created.getId());
        boolean readBack = false;
        for (PoiApiModel p : PoiService.getService().getPoisAndDeletions(CacheService.CacheMode.NETWORK_ONLY).toBlocking().first().getPois()) {
            readBack |= created.getId().equals(p.getId()) && "Test bothy".equals(p.getName());
        }
        assertTrue(readBack);
    }

    @Test
    public void aWrongPasswordIsRefused() {
        try {
            AuthService.getService().getToken("walker", VRStringUtils.generateSha1("not-the-password")).toBlocking().first();
            fail("the server gave a token for a wrong password");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains("401"));
        }
    }
}
