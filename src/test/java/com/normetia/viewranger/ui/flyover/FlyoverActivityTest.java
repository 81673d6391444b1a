package com.normetia.viewranger.ui.flyover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivityTest;
import com.normetia.viewranger.ui.route_details_local.RouteDetailsLocalActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Server;

/**
 * The 3D flyover of a route made on the phone, from its details screen's "View in 3D": for a user whose
 * subscription has it, the route is uploaded and the flyover screen opens the server's scene for it; a
 * user without it gets the paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyoverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance( // the phone is on Wi-Fi
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    private static void logIn(String user, String password) {
        UserIdentity.getInstance().setAuthProvider("viewranger");
        UserIdentity.getInstance().setUsername(user);
        UserIdentity.getInstance().setPassword(password);
        AuthenticatedService.clearAuth();
        UserIdentity.getInstance().updateUserInfo().toBlocking().first(); // as the login does
    }

    /** Robolectric has no web engine: the WebGL probe's page finishes and answers "1" (WebGL here). */
    private static void answerWebGlProbe(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null && web.getLastEvaluatedJavascriptCallback() == null) {
                web.getWebViewClient().onPageFinished((WebView) view, "about:blank");
                web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            answerWebGlProbe(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Taps the details screen's "View in 3D" and returns the screen it opens. */
    private static Intent viewIn3d(Activity details) throws InterruptedException {
        while (shadowOf(details).getNextStartedActivity() != null) ;
        assertTrue(shadowOf(details).clickMenuItem(100));
        for (int i = 0; i < 150 && shadowOf(details).peekNextStartedActivity() == null; i++) {
            PhoneStartTest.runLooper();
            answerWebGlProbe(details.getWindow().getDecorView());
        }
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void routeFlyoverOpensTheServersSceneForPremiumAndThePaywallOtherwise() throws Exception {
        ExternalIntentsActivityTest.importGpxFromFileManager("tarn-loop.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>Tarn loop</name>"
                + "<rtept lat=\"54.5826\" lon=\"-3.1691\"></rtept><rtept lat=\"54.5686\" lon=\"-3.1707\"></rtept></rte></gpx>\n");
        VRRoute route = RoutesPersistenceController.loadAllRoutes().toBlocking().first().get(0); // a route on the phone only
        Activity details = PhoneStartTest.show(RouteDetailsLocalActivity.class, RouteDetailsLocalActivity.createIntent(app, route));
        for (int i = 0; i < 50 && !PhoneStartTest.shownTexts(details.getWindow().getDecorView()).contains("Tarn loop"); i++) {
            PhoneStartTest.settle(details); // the route loads in the background
        }

        logIn("walker", "hill-top-1"); // no subscription
        Intent paywall = viewIn3d(details);
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals(FeatureNeedsSubscriptionDialog.FEATURE_FLYOVER, paywall.getStringExtra("feature"));

        logIn("premium", "summit-3"); // Premium GB includes the flyover
        Intent flyover = viewIn3d(details);
        assertEquals(FlyoverActivity.class.getName(), flyover.getComponent().getClassName());
        Map<String, Object> uploaded = Server.state().find("sync_routes", route.getServerId()); // the route went up
        assertEquals("Tarn loop", uploaded.get("name"));
        FlyoverActivity scene = PhoneStartTest.show(FlyoverActivity.class, flyover);
        WebView web = scene.findViewById(R.id.webview);
        for (int i = 0; i < 50 && "about:blank".equals(shadowOf(web).getLastLoadedUrl()); i++) {
            PhoneStartTest.runLooper(); // the page is loaded with the user's token
        }
        assertEquals("http://127.0.0.1:8765/flyover/route/" + uploaded.get("id"), shadowOf(web).getLastLoadedUrl());
    }
}
