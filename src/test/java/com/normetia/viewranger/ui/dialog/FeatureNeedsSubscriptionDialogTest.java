package com.normetia.viewranger.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** A subscription feature (skyline) asked for by a user without the subscription: the paywall opens and the feature does not run. */
@RunWith(RobolectricTestRunner.class)
public class FeatureNeedsSubscriptionDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void skylineWithoutSubscriptionOpensPaywallInsteadOfRunning() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean ran = new AtomicBoolean();
        FeatureNeedsSubscriptionDialog.showOrRun(activity, FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, () -> ran.set(true), false, false);

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50); // the feature settings are fetched on another thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertNotNull(next);
        assertEquals(PaywallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, next.getStringExtra("feature"));
        assertFalse(ran.get());
    }
}
