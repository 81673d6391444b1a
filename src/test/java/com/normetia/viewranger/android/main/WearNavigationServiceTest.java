/*
 * Starts the phone navigating, opens the watch's main activity and waits until the watch's
 * navigator reports that it is navigating. Only then does it create the navigation service, and it
 * checks that the service has posted a foreground notification.
 */
package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.normetia.viewranger.android.navigator.NavigationService;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stand-alone wear program following the phone's navigation (as in WearMainActivityTest): its
 * navigation service, made while the watch already navigates, runs in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearNavigationServiceTest {

    @Test
    public void navigationServiceMadeDuringNavigationRunsInTheForeground() throws Exception {
        WearMainActivityTest.phoneNavigates();
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        // Runs at most 100 rounds of idle(1), about 10 s of looper time; the assertion after the
        // loop reports a timeout.
        for (int i = 0; i < 100 && !WearNavigatorProvider.getInstance().getNavigator().isNavigating(); i++) {
            WearMainActivityTest.idle(1);
        }
        assertTrue(WearNavigatorProvider.getInstance().getNavigator().isNavigating());

        // Only create() is called, with no start command, so the foreground notification has to
        // come from the service's creation.
        NavigationService service = Robolectric.buildService(NavigationService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
