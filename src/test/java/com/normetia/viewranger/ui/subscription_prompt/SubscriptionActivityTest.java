/*
 * Tests the subscription screen for country 1, as map options opens it, against the local test
 * server. setUp clears cached authentication and stores the test user's credentials; tearDown
 * clears both again. One test polls until the subscription rows load, taps the first row and
 * checks the price on the subscribe button. Another taps Subscribe and expects the failure
 * message, with no purchase recorded on the server. A third checks that the list still shows when
 * signed out, and a fourth checks that rotating the other-countries prompt does not add the prompt
 * twice.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import static com.normetia.viewranger.android.PhoneStartTest.row;
import static com.normetia.viewranger.android.PhoneStartTest.settle;
import static com.normetia.viewranger.android.PhoneStartTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The subscriptions of a country, as map options opens them: a tapped subscription opens its details; logged out they still show. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    @Test
    public void tappingASubscriptionOpensItsDetails() throws Exception {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, SubscriptionActivity.createIntent(
                RuntimeEnvironment.getApplication(), 1, false, Analytics.SourceAction.MapOptions)).setup().visible().get();
        ViewGroup rows = null;
        // Each pass waits 50 ms of real time for the server reply, then advances the main looper
        // by 100 ms. The loop stops once the container is shown and has rows, with at most 100
        // passes.
        for (int i = 0; i < 100 && (rows == null || rows.getChildCount() == 0 || !rows.isShown()); i++) {
            Thread.sleep(50); // the subscriptions come from the server
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rows = activity.findViewById(R.id.subs_container);
        }
        rows.getChildAt(0).performClick(); // Premium GB
        // Advancing one second lets the details open and the subscribe button fill in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView subscribe = activity.findViewById(R.id.subscribe_button);
        // The button must exist, be shown, and include the price of the first subscription.
        assertTrue(subscribe != null && subscribe.isShown() && subscribe.getText().toString().contains("£29.99"));
    }

    /** No Play Store runs here: Google Play billing answers that it is unavailable, so a Subscribe fails and nothing is verified. */
    @Test
    public void subscribeEndsInThePurchaseFailedMessageAndTheServerSeesNoPurchase() throws Exception {
        SubscriptionActivity activity = show(SubscriptionActivity.class, SubscriptionActivity.createIntent(
                RuntimeEnvironment.getApplication(), 1, false, Analytics.SourceAction.MapOptions));
        row(activity, (ViewGroup) activity.findViewById(R.id.subs_container), "Premium GB").performClick();
        settle(activity);
        TextView subscribe = activity.findViewById(R.id.subscribe_button);
        // The exact label shows the plan's period and price before Subscribe is tapped.
        assertEquals("1 year for £29.99", subscribe.getText().toString());

        subscribe.performClick();
        settle(activity);

        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast());
        // The server's purchase attempts stay empty, so the failed purchase never reached it.
        assertTrue(Server.state().list("purchase_attempts").isEmpty());
    }

    @Test
    public void loggedOutTheScreenStaysOpenAndListsTheSubscriptions() throws Exception {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        // The cached map prompt options are cleared, so the screen fetches its subscriptions again
        // without a user.
        MapPromptOptionsManager.getInstance().clearCache(); // as signing out does
        SubscriptionActivity activity = show(SubscriptionActivity.class, SubscriptionActivity.createIntent(
                RuntimeEnvironment.getApplication(), 1, false, Analytics.SourceAction.MapOptions));
        row(activity, (ViewGroup) activity.findViewById(R.id.subs_container), "Premium GB");
        // The activity must stay open and not finish when no user is signed in.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theOtherCountriesPromptTurnedShowsOnePrompt() throws Exception {
        ActivityController<OtherCountriesNoSubActivity> prompt = Robolectric.buildActivity(OtherCountriesNoSubActivity.class,
                OtherCountriesNoSubActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().visible();
        settle(prompt.get());
        // recreate destroys the activity and builds a new one, as a configuration change does.
        prompt.recreate(); // the phone turned
        settle(prompt.get());
        // Exactly one child in the content view means the prompt was not added a second time after
        // the rebuild.
        assertEquals(1, ((ViewGroup) prompt.get().findViewById(R.id.content)).getChildCount());
    }
}
