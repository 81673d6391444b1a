/*
 * Fetches the map layer list from the local HTTP server twice, once signed out and once right
 * after credentials are set. Both answers must contain a layer named "Local landscape". Before
 * each test the server starts, saved auth is cleared, storage permission is granted and external
 * storage is mounted. Teardown clears the username, password and auth and stops the server, so no
 * sign-in leaks into other tests.
 */
package com.normetia.viewranger.network.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.network.UserIdentity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** The layer list (getOptionsDetail.php): a fetch right after another one, as after a login, gets the list too. */
@RunWith(RobolectricTestRunner.class)
public class MapsServiceTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    private static String fetch() {
        // NETWORK_ONLY makes each call go to the server instead of a cached copy. The 30 s timeout
        // turns a hang into an error, and first() blocks for the first emission.
        return MapsService.getInstance().getMapsXml(CacheService.CacheMode.NETWORK_ONLY).timeout(30, TimeUnit.SECONDS).toBlocking().first();
    }

    @Test
    public void listFetchedAgainWithinSecondsOfTheLastIsStillServed() {
        String before = fetch();
        // The body itself is the failure message, so a failing run shows what the server sent
        // back.
        assertTrue(before, before != null && before.contains("Local landscape"));

        // The credentials are set right after the first fetch, so the second fetch follows it
        // within seconds, as after a login.
        UserIdentity.getInstance().setAuthProvider("viewranger");
        UserIdentity.getInstance().setUsername("premium");
        UserIdentity.getInstance().setPassword("summit-3");
        String after = fetch();
        // String.valueOf lets the message read "null" when nothing came back.
        assertTrue(String.valueOf(after), after != null && after.contains("Local landscape"));
    }
}
