/*
 * Checks the challenges list screen against the stub server while signed in as a fixed user. setUp
 * starts the server and sets the shared user identity, and tearDown undoes both. waitForItems
 * polls the main looper until rows appear, then clicks the first row to see whether it opens
 * ChallengesDetailsActivity. The test calls it once before joining and once after accepting the
 * terms dialog, when the click must open a details screen.
 */
package com.normetia.viewranger.ui.main.tabs.misc.Challenges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/**
 * Challenges: the list comes from the server, each row shows its texts once its image is in; joining
 * one (terms accepted) opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengesListActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        // Stored auth is cleared before the credentials below are set, so the screen's requests
        // start from this user's name and password.
        AuthenticatedService.clearAuth();
        UserIdentity user = UserIdentity.getInstance();
        user.setAuthProvider("viewranger");
        user.setUsername("walker");
        user.setPassword("hill-top-1");
    }

    @After
    public void tearDown() {
        // UserIdentity is a single shared instance, so the credentials are nulled and auth cleared
        // to keep this sign-in from reaching later tests.
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /**
     * Each of at most 100 rounds advances the looper's clock 100 ms and sleeps 20 ms of real time
     * for the server's replies, so it gives up after 10 s of looper time. With joined false, the
     * first round that finds rows returns; with joined true, only a round whose click started an
     * activity returns.
     */
    private static ViewGroup waitForItems(ChallengesListActivity activity, boolean joined) throws InterruptedException {
        ViewGroup list = activity.findViewById(R.id.itemList);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (list.getChildCount() > 0) {
                list.getChildAt(0).findViewById(R.id.parent_view).performClick();
                // getNextStartedActivity also removes the intent, so each round's click is judged
                // only by what that click started.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (!joined || next != null) {
                    if (next != null) {
                        assertEquals(ChallengesDetailsActivity.class.getName(), next.getComponent().getClassName());
                    }
                    return list;
                }
            }
        }
        throw new AssertionError("no challenge list" + (joined ? " with the joined challenge" : ""));
    }

    @Test
    public void joiningAChallengeOpensItsDetails() throws Exception {
        ChallengesListActivity activity = Robolectric.buildActivity(ChallengesListActivity.class,
                ChallengesListActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
        ViewGroup list = waitForItems(activity, false);
        // Exactly one row is expected from the server's challenges.
        assertEquals(1, list.getChildCount());
        // The row's texts are filled once its image has loaded (over https, as the app asks for it).
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        // Up to 100 rounds, the same bound as waitForItems, for the image and then the texts to
        // arrive.
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("Walk 100 km this spring", name.getText().toString());
        assertEquals("#spring100", ((TextView) list.getChildAt(0).findViewById(R.id.hashtag)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity()); // not joined yet: no details

        list.getChildAt(0).findViewById(R.id.signup_btn).performClick();
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(terms);
        // Accepting the terms joins the challenge, so waitForItems is called with joined true and
        // needs the row click to start the details screen.
        terms.getActionButton(DialogAction.POSITIVE).performClick();

        waitForItems(activity, true);
    }
}
