package com.normetia.viewranger.ui.externalintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.UserService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Server;

/**
 * The partner app asks for a session token (action OA_TOKEN_REQUEST_INTENT_ACTION, Uri
 * "&lt;scheme&gt;oa://token"): for a logged-in user whose saved session expired, a new token comes from the
 * server and goes back as the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentsActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void tokenRequestOfLoggedInUserAnswersWithServerToken() throws Exception {
        Map<String, Object> expired = new LinkedHashMap<>();
        expired.put("date", "2001-01-01 00:00:00");
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("token", "old");
        session.put("expiry", expired);
        Server.state().userByName("walker").put("oaSessionToken", session);
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        AuthenticatedService.clearAuth();
        UserService.getService().getAuthObservable().toBlocking().first(); // the login the app makes while it starts

        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent("com.normetia.viewranger.android.OA_TOKEN_REQUEST_INTENT_ACTION", Uri.parse("viewrangeroa://token"));
        ComponentName handler = request.resolveActivity(app.getPackageManager());
        assertEquals(ExternalIntentsActivity.class.getName(), handler.getClassName());
        request.setComponent(handler);

        Activity activity = Robolectric.buildActivity(ExternalIntentsActivity.class, request).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String token = shadow.getResultIntent().getStringExtra("token");
        assertFalse(token == null || token.isEmpty() || token.equals("old"));
    }
}
