package com.normetia.viewranger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * start runs last (name order). The static helpers open the main screen for the other screens' tests.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneStartTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    /** Grants what a user grants on the first start (storage, location) and mounts the storage. */
    private static void grantAsUser() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts what the launcher starts and runs the start checks until they start a screen other than the
     * account pages that a user answers on the way (login reminder, shut-down notice, consent).
     */
    public static ShadowActivity.IntentForResult startFromLauncher() throws InterruptedException {
        grantAsUser();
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
            } else if (next != null && next.requestCode == 3) { // consent asked again of a signed-in user
                startup.receiveResult(next.intent, Activity.RESULT_OK, null); // the user agrees
            } else if (next != null) {
                return next;
            }
        }
        throw new AssertionError("the start checks started no screen");
    }

    /** Starts the program from the launcher and shows the screen its start opens (MainActivity), laid out. */
    public static MainActivity openMainScreen() throws InterruptedException {
        ShadowActivity.IntentForResult next = startFromLauncher();
        assertEquals(MainActivity.class.getName(), next.intent.getComponent().getClassName());
        return show(MainActivity.class, next.intent);
    }

    /** Opens a screen with the intent the program started it with, visible, and lets it load and lay out. */
    public static <T extends Activity> T show(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        settle(activity);
        return activity;
    }

    /**
     * Clicks the view and shows the screen the click opens, with the intent it was started with (screens
     * the start chain opens meanwhile, such as its notices, are passed over).
     */
    public static <T extends Activity> T opens(Activity from, View clicked, Class<T> screen) throws InterruptedException {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // what was started before the click
        }
        clicked.performClick();
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return show(screen, intent);
            }
            if (intent == null) {
                runLooper();
            }
        }
        throw new AssertionError(screen.getSimpleName() + " does not open");
    }

    /** The shown row of the list (a direct child) that shows the text, waiting for the list to load. */
    public static View row(Activity screen, ViewGroup list, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            settle(screen);
            for (int p = 0; p < list.getChildCount(); p++) {
                if (shownTexts(list.getChildAt(p)).contains(text)) {
                    return list.getChildAt(p);
                }
            }
        }
        throw new AssertionError("no row shows " + text + ": " + shownTexts(list));
    }

    /** Runs the main looper while answers arrive from the server, then draws the window as a device's frame does. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            runLooper();
        }
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(20); // server answers arrive on other threads
    }

    /** The texts a user sees under a view: shown text views that have a size. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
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

    /** The main screen's tab bar (the profile tab holds a tab bar of its own). */
    public static TabLayout mainTabs(MainActivity main) {
        return ((View) main.findViewById(R.id.shadow_top).getParent()).findViewById(R.id.tabs);
    }

    /** Each tab, tapped in turn, shows its page over the whole pager, and the pager fills the window below the tab bar. */
    @Test
    public void launcherReachesMainScreenAndEachTabShows() throws Exception {
        MainActivity main = openMainScreen();
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabLayout tabs = mainTabs(main);
        View window = main.getWindow().getDecorView();
        assertTrue("the tab pager has no height", pager.getHeight() > window.getHeight() / 2);
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            settle(main);
            assertEquals(tab, pager.getCurrentItem());
            View page = main.getTabFragment(tab).getView();
            assertEquals("tab " + tab, pager.getHeight(), page.getHeight());
            assertTrue("tab " + tab + " is not shown", page.isShown());
        }
        assertFalse(main.isFinishing());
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
