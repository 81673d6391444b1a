package com.normetia.viewranger.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallVideoPanelView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** A subscription feature (skyline) asked for by logged-in users: the server's answer decides; without the subscription the paywall opens with its panels and the feature does not run. */
@RunWith(RobolectricTestRunner.class)
public class FeatureNeedsSubscriptionDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /** Logs the user in, asks for skyline and returns the screen it opened (null if none) and whether the feature ran. */
    private static Object[] askForSkyline(String user, String password) throws Exception {
        UserIdentity.getInstance().setUsername(user);
        UserIdentity.getInstance().setPassword(password);
        AuthenticatedService.clearAuth();
        UserIdentity.getInstance().updateUserInfo().toBlocking().first(); // as the login does
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean ran = new AtomicBoolean();
        FeatureNeedsSubscriptionDialog.showOrRun(activity, FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, () -> ran.set(true), false, false);

        Intent next = null;
        for (int i = 0; i < 100 && next == null && !ran.get(); i++) {
            Thread.sleep(50); // the user's features are fetched on another thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }
        return new Object[] {next, ran.get()};
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the paywall the intent names, laid out, and waits for its page to show the text (null if it never does). */
    private static TextView openAndWaitFor(Intent intent, String text) throws Exception {
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, intent).setup().visible().get();
        TextView shown = null;
        for (int i = 0; i < 100 && (shown == null || !shown.isShown()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = find(paywall.getWindow().getDecorView(), text);
        }
        return shown;
    }

    @Test
    public void skylineWithoutSubscriptionOpensPaywallInsteadOfRunning() throws Exception {
        Object[] walker = askForSkyline("walker", "hill-top-1"); // no subscription
        Intent next = (Intent) walker[0];
        assertNotNull(next);
        assertEquals(PaywallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, next.getStringExtra("feature"));
        assertFalse((Boolean) walker[1]);
        // the paywall it opens, laid out: the server's cover panel (title "Premium") shows
        TextView title = openAndWaitFor(next, "Premium");
        assertTrue(title != null && title.isShown() && title.getHeight() > 0);

        Object[] premium = askForSkyline("premium", "summit-3"); // Premium GB includes skyline
        assertNull(premium[0]);
        assertTrue((Boolean) premium[1]);
    }

    @Test
    public void paywallShowsEveryPanelWithItsProductButtons() throws Exception {
        // on Wi-Fi (fast, unmetered) the video panel wishes to play as soon as it is built
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TextView cover = openAndWaitFor((Intent) askForSkyline("walker", "hill-top-1")[0], "Premium");
        View screen = cover.getRootView();
        ViewParent parent = cover.getParent();
        while (!(parent instanceof ViewPager)) parent = parent.getParent();
        ViewPager pager = (ViewPager) parent;
        assertEquals(7, pager.getAdapter().getCount()); // the cover and the data's six panels

        pager.setCurrentItem(4, false); // the video page: its video is to play on its own, so the product bar makes way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(find(screen, "Subscribe").isShown());
        for (int i = 0; i < pager.getChildCount(); i++) { // and the page keeps no room for it
            if (pager.getChildAt(i) instanceof PaywallVideoPanelView) assertEquals(0, pager.getChildAt(i).getPaddingBottom());
        }

        pager.setCurrentItem(5, false); // the compare page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView buy = find(pager, "Buy \u00a329.99"); // Premium GB's button in the column beside the feature names
        assertTrue(buy != null && buy.isShown() && buy.getWidth() > 0);

        pager.setCurrentItem(0, false); // back on the cover, the product bar shows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView subscribe = find(screen, "Subscribe");
        assertTrue(subscribe != null && subscribe.isShown() && subscribe.getHeight() > 0);
    }

    @Test
    public void loggedOutSubscribeAsksForSignInInsteadOfPurchasing() throws Exception {
        Intent next = (Intent) askForSkyline("walker", "hill-top-1")[0];
        UserIdentity.getInstance().setUsername(null); // the user logs out before the paywall opens
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        openAndWaitFor(next, "Subscribe").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast()); // no store purchase, so no "The purchase failed."
    }

    @Test
    public void paywallWhoseRequestFailsShowsItsErrorPage() throws Exception {
        Intent next = (Intent) askForSkyline("walker", "hill-top-1")[0];
        Server.stop(); // the paywall's request gets no answer
        TextView error = openAndWaitFor(next, RuntimeEnvironment.getApplication().getString(R.string.account_ui_paywall_error));
        assertTrue(error != null && error.isShown() && error.getHeight() > 0);
    }
}
