package com.normetia.viewranger.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.buddybeacon.BuddyUpdate;
import com.normetia.viewranger.network.api.ChallengesService;
import com.normetia.viewranger.network.api.FeedService;
import com.normetia.viewranger.network.api.PaidSubscriptionService;
import com.normetia.viewranger.network.api.ShopService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.ChallengesModel;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiRowModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiSectionsModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpBuddyService;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.network.compatibility.http.HttpService;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
        logIn("walker", "hill-top-1");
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
        OnlineMapInfo landscape = OnlineMaps.getCachedLayer(634);
        assertEquals("Local landscape", landscape.getName());
        assertTrue(maps.size() >= 1);
        // What the map, area saving and the tile sale grid read: bounds in the layer's units (in
        // int range), presets, and for a user without the feature the subscription's offer.
        assertEquals(-1509949440, landscape.getBoundsRect().left);
        assertTrue(landscape.canSaveRegion());
        assertEquals(15, landscape.getBestPresetPreCacheItem().getZoomMax().intValue());
        assertEquals(36, landscape.getUnRestrictedFeature().getMaxTilesAtMin());
        assertNull(landscape.getExpires());
        VRMapSearchItem gridItem = VRMapSearchController.getAvailableMapByLayerId(634).toBlocking().first();
        assertEquals(landscape.getBoundsRect().bottom, gridItem.getBounds().bottom);
        assertEquals(2, gridItem.getOnlineLayerPreCacheSettings().size());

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

    /** The old service's answers as the prompts and the buddy beacon read them. */
    @Test
    public void mapPromptCreditsAndBuddyBeaconAnswerInTheAppsForms() throws Exception {
        logIn("walker", "hill-top-1");
        // 3.5 days and 5 runs since install, sent with the fraction (the prompt's limits are 3 and 5).
        AppSettings.getInstance().setInstallationDate(System.currentTimeMillis() - 84 * 3600_000L);
        AppSettings.getInstance().setTimesAppRun(5);
        assertTrue(HttpMapService.getInstance().mapPromptCheck().get().getMapPromptResponse().doPrompt());

        // The download quote: the dialog shows CREDITLEFT + CREDITUSE as today's balance (walker has 12).
        VRWebServiceResponse quote = HttpService.getInstance().doURLGet(HttpDownloadService.getInstance()
                .getDownloadStartRequestUrl((short) 1, 25, "9001", null, 1, new VRRectangle(0, 0, 20000, 20000), true), 5).get();
        assertEquals(12.0, Double.parseDouble(quote.getCreditLeft()) + Double.parseDouble(quote.getCreditUse()), 0.001);

        // A buddy is asked for with the PIN in the form the app sends.
        VRBuddy rambler = new VRBuddy();
        rambler.setName("rambler");
        rambler.setPin(BuddyManager.getEncodedPin("rambler", "1357"));
        List<BuddyUpdate> seen = HttpBuddyService.getInstance().makeSubmitBuddyBeaconRequest(0, 0, 0, 0, 0, 0, null,
                Collections.singletonList(rambler), false).get().getBuddyUpdateList();
        assertEquals("rambler", seen.get(0).getName());
        assertEquals(54.5436, seen.get(0).getLat(), 1e-6);
    }

    /** What the feed, shop, challenges, subscription and partner screens read is in the answers. */
    @Test
    public void answersCarryWhatTheScreensRead() {
        logIn("walker", "hill-top-1");
        List<String> cardTypes = Arrays.asList("PictureWithMessage", "WhoToFollow", "IconWithMessage", "MessageWithButtons", "CollectionOfImages");
        for (FeedItemModel card : FeedService.getInstance().getFeed(null).toBlocking().first().getItems()) {
            assertTrue(card.getCardType(), cardTypes.contains(card.getCardType()));
        }
        ShopApiModel shop = ShopService.getInstance().getHomepage().toBlocking().first();
        assertNotNull(shop.ShopPage.userCredits.helpLink);
        for (ShopApiSectionsModel section : shop.ShopPage.sections) {
            for (ShopApiRowModel row : section.rows) {
                if (row.Product == null) continue;
                assertNotNull(row.Product.replacePricePlaceholder(row.Product.subtitle));
                assertTrue(row.Product.shopLink, row.Product.shopLink.contains("/products/map/" + row.Product.mapRegistryId));
                assertTrue(row.Product.type, Arrays.asList("VRC", "ZIP", "MULTI").contains(row.Product.type));
            }
        }
        ChallengesModel challenge = ChallengesService.getInstance().getChallengesList().toBlocking().first().getChallenges().get(0);
        assertNotNull(challenge.image);
        for (SubscriptionModel sub : PaidSubscriptionService.getInstance().getSubscriptions(null, null).toBlocking().first()) {
            assertNotNull(sub.name, sub.renewButtonText);
            assertNotNull(sub.name, sub.popupName);
        }
        assertNotNull(UserService.getService().getOAToken(CacheService.CacheMode.NETWORK_ONLY).toBlocking().first().token);
    }

    private static void logIn(String name, String password) {
        UserIdentity user = UserIdentity.getInstance();
        user.setAuthProvider("viewranger");
        user.setUsername(name);
        user.setPassword(password);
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
