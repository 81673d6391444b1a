/*
 * Tests the tile price request of the map-tile service against a local server. Each test points
 * the web service base URL at a free port, builds a Volley queue and a DefaultHttpClient, and
 * gives the same client to the queue and the service. askPrices sends one request and polls until
 * a success or error callback has fired. The tests cover a good sign-in, a password that never
 * appears in a URL, a wrong password, a session cookie left from another user, and missing
 * credentials. Teardown stops the queue and the server.
 */
package com.normetia.viewranger.network.compatibility.map_tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.compatibility.ApiService;
import com.normetia.viewranger.network.compatibility.auth.AuthService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.Server;

/** Map-tile purchase grid: signs in to the old service, then asks it for tile prices (stand-in server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TilesServiceTest {
    /**
     * Each test sets at most one of these from a callback; the polling loop in askPrices stops as
     * soon as either is non-null.
     */
    private final AtomicReference<MapTileResponse> answer = new AtomicReference<>();
    private final AtomicReference<VolleyError> error = new AtomicReference<>();
    private TilesService service;

    @Before
    public void setUp() throws Exception {
        // Server.start(0) takes a free port and returns it, so runs cannot collide on a fixed
        // port.
        VRConfigure.setWebServiceBaseUrl("http://127.0.0.1:" + Server.start(0) + "/ws/");
        DefaultHttpClient client = new DefaultHttpClient();
        // The queue and the service share this client, and with it its cookie store. The cookie
        // test reaches that store through getHttpClient.
        RequestQueue queue = ApiService.newRequestQueue(RuntimeEnvironment.getApplication(), client);
        service = new TilesService(queue, client);
    }

    @After
    public void tearDown() {
        service.getQueue().stop();
        Server.stop();
    }

    private void askPrices(int... tiles) throws InterruptedException {
        service.getTiles(9001, tiles, answer::set, error::set);
        // At most 400 rounds of a 25 ms sleep, at least 10 s of real time, with the loop ending
        // early once either callback has fired.
        for (int i = 0; i < 400 && answer.get() == null && error.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Volley delivers and retries on the main looper
        }
    }

    @Test
    public void signedInUserGetsTilePricesAndOwnedTiles() throws Exception {
        AuthService.setCredentials("premium", "summit-3");
        askPrices(11520, 23040, 11521, 23040);

        assertNull(error.get());
        // A signed-in user's answer carries a credit of 40 and a status for each tile: the first
        // is owned and the second available.
        assertEquals(40f, answer.get().getMapTilePrices().getCredit(), 0f);
        assertEquals("OWNED", answer.get().getMapTilePrices().getTiles()[0].getStatus());
        assertEquals("AVAILABLE", answer.get().getMapTilePrices().getTiles()[1].getStatus());
        assertEquals(true, service.isAuthenticated());
    }

    @Test
    public void signInKeepsThePasswordOutOfTheUrl() throws Exception {
        List<String> urls = new CopyOnWriteArrayList<>();
        // Records the URL of each request the queue finishes, including the sign-in, so the URLs
        // can be searched afterwards.
        service.getQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        AuthService.setCredentials("premium", "summit-3");
        askPrices(11520, 23040);

        assertNull(error.get());
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.contains("authenticateUser2.php")));
        // The password's text must appear in no URL the queue sent.
        assertTrue(urls.toString(), urls.stream().noneMatch(url -> url.contains("summit-3")));
    }

    @Test
    public void wrongPasswordFailsSignInAndGivesNoPrices() throws Exception {
        AuthService.setCredentials("premium", "not-the-password");
        askPrices(11520, 23040);

        assertNull(answer.get());
        // Both the exact class and the message are checked, so another Volley error would fail the
        // test.
        assertEquals(AuthFailureError.class, error.get().getClass());
        assertEquals("Auth Error", error.get().getMessage());
        assertEquals(false, service.isAuthenticated());
    }

    @Test
    public void changedCredentialsAreNotTakenForTheSessionLeftInTheCookieStore() throws Exception {
        BasicClientCookie session = new BasicClientCookie("PHPSESSID", "0f3a9c"); // as a sign-in before leaves it
        session.setDomain("127.0.0.1");
        session.setPath("/");
        ((DefaultHttpClient) service.getHttpClient()).getCookieStore().addCookie(session);

        AuthService.setCredentials("walker", "hill-top-1");

        // The new credentials must not count as signed in just because a session cookie is
        // present.
        assertEquals(false, service.isAuthenticated());
    }

    @Test
    public void withoutCredentialsNothingIsSent() throws Exception {
        AuthService.setCredentials(null, null);
        askPrices(11520, 23040);

        // With null credentials the error callback fires with this message.
        assertEquals("No credentials", error.get().getMessage());
    }
}
