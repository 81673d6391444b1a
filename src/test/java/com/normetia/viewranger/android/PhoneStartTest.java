package com.normetia.viewranger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Server;

/**
 * The phone program's start: what the launcher starts (VRStartupActivity) runs its start checks against
 * the stand-in server and opens MainActivity, or the blocking screen when the server refuses access.
 * The app's settings singletons outlive a test's application, and a refusal is kept, so the refused
 * start runs last (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneStartTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    /**
     * Starts what the launcher starts and runs the start checks until they start a screen other than the
     * account pages that a user closes on the way (login reminder, shut-down notice).
     */
    private ShadowActivity.IntentForResult startFromLauncher() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(VRStartupActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<VRStartupActivity> controller = Robolectric.buildActivity(VRStartupActivity.class, launch).setup();
        ShadowActivity startup = shadowOf(controller.get());
        for (int i = 0; i < 600; i++) {
            runLooper();
            answerWebViews(controller.get().getWindow().getDecorView());
            ShadowActivity.IntentForResult next = startup.getNextStartedActivityForResult();
            if (next != null && (next.requestCode == 2 || next.requestCode == 5)) { // REGISTER_ACTIVITY, EXIT_WARNING
                startup.receiveResult(next.intent, Activity.RESULT_CANCELED, null); // the user goes back
            } else if (next != null) {
                return next;
            }
        }
        throw new AssertionError("the start checks started no screen");
    }

    private static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(20); // server answers arrive on other threads
    }

    /** Robolectric has no web engine: a loaded page finishes and the WebGL probe answers "-1" (none here). */
    private static void answerWebViews(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null && web.getLastEvaluatedJavascriptCallback() == null
                    && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) view, "about:blank");
                if (web.getLastEvaluatedJavascriptCallback() != null) {
                    web.getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                answerWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launcherReachesMainScreenWhenServerAllowsAccess() throws Exception {
        ShadowActivity.IntentForResult next = startFromLauncher();
        assertEquals(MainActivity.class.getName(), next.intent.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next.intent).create().start().resume();
        for (int i = 0; i < 20; i++) {
            runLooper();
        }
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void withAccessRefusedTheStartShowsTheBlockingScreen() throws Exception {
        Server.state().settings().put("allowAccess", false);
        ShadowActivity.IntentForResult next = startFromLauncher();
        assertEquals(AccountActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(4, next.requestCode); // ACCEPT_USAGE: any result exits
        assertEquals("AccountOutdoorActive", next.intent.getStringExtra("page"));
        assertFalse(next.intent.hasExtra("showAppShutdownWarning"));
    }
}
