/*
 * Opens other users' profiles from ProfileActivity intents against the local stub server and
 * checks what the tabs show. The expected values come from the server's fixture data through
 * Server.state(): public tracks with their lengths, following and follower counts, and follower
 * rows. Each test needs the server started first, which setUp does and tearDown undoes. Data
 * changed during a test is set directly on Server.state() before the screen asks for it. One test
 * stops and restarts the server mid-way to make a page request fail.
 */
package com.normetia.viewranger.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.tabs.TabLayout;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;
import stubserver.State;

/**
 * Another user's profile, opened as a link to it opens it: its Activity tab lists the user's public
 * tracks with their lengths.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test here reads the fixtures through Server.state(), so the server must be up
        // before any test body runs.
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void activityTabListsTheUsersTracks() throws Exception {
        // User ids are compared as strings through State.str, so fixture ids of any type match the
        // track's userId.
        String walker = State.str(Server.state().userByName("walker").get("id"));
        List<String> tracks = new ArrayList<>();
        // Expected texts alternate name and formatted length for each of walker's public tracks.
        // They are checked with containsAll, so order and any extra texts on screen do not matter.
        for (Map<String, Object> t : Server.state().list("tracks")) {
            if (State.str(t.get("userId")).equals(walker) && Boolean.TRUE.equals(t.get("isPublic"))) {
                tracks.add(State.str(t.get("name")));
                // The length is formatted with the current length-type setting, so the expected
                // text follows that setting rather than a fixed unit.
                tracks.add(DistanceFormatter.writeLengthToString(RuntimeEnvironment.getApplication(),
                        ((Number) t.get("distance")).floatValue(), UserSettings.getInstance().getLengthType(), true)); // metres
            }
        }
        // With no matching tracks, containsAll would pass on any screen, so an empty fixture list
        // fails here instead.
        assertFalse(tracks.isEmpty());

        Intent intent = ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), walker, false, null);
        ProfileActivity profile = PhoneStartTest.show(ProfileActivity.class, intent);
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(0).select(); // Activity
        PhoneStartTest.settle(profile);
        ProfileTabFragment tabs = (ProfileTabFragment) profile.getSupportFragmentManager().findFragmentById(R.id.content);
        // The list is read from the tab fragment keyed 1L inside the ProfileTabFragment that holds
        // R.id.content.
        View list = tabs.getTabFragment(1L).getView().findViewById(R.id.recycler_view);
        List<String> shown = PhoneStartTest.shownTexts(list);
        assertTrue(shown + " lacks " + tracks, shown.containsAll(tracks));
    }

    /** Another user's Details tab counts the people the user follows and the user's followers. */
    @Test
    public void detailsTabCountsFollowingAndFollowers() throws Exception {
        Map<String, Object> walker = Server.state().userByName("walker");
        ProfileActivity profile = openDetails(State.str(walker.get("id")));
        // Each count is the size of the fixture user's list, written as a decimal string, the same
        // form the TextView is compared in.
        assertEquals(String.valueOf(((List<?>) walker.get("following")).size()),
                ((TextView) profile.findViewById(R.id.following_count_text)).getText().toString());
        assertEquals(String.valueOf(((List<?>) walker.get("followers")).size()),
                ((TextView) profile.findViewById(R.id.followers_count_text)).getText().toString());
    }

    /** A later page of a user's followers that failed, as when the network drops, loads when the list is opened again. */
    @Test
    public void followersPageThatFailedLoadsWhenOpenedAgain() throws Exception {
        // Ten entries of 2 followed by one entry of 1 make eleven followers. The eleventh is the
        // only row on page 2.
        List<Object> followers = new ArrayList<>(Collections.nCopies(10, 2)); // page 1: rambler ten times
        followers.add(1); // page 2: Wendy Walker
        Server.state().userByName("premium").put("followers", followers);
        ProfileActivity profile = openDetails(State.str(Server.state().userByName("premium").get("id")));

        // With the server down, the page holding row 10 cannot load, so that row shows no texts.
        Server.stop();
        assertEquals(List.of(), lastFollowerShown(profile));
        // The followers list is put again on the restarted server's state before the list is
        // reopened.
        Server.start(Server.DEFAULT_PORT);
        Server.state().userByName("premium").put("followers", followers);
        assertEquals(List.of("Wendy Walker"), lastFollowerShown(profile));
    }

    /** Opens the followers list, shows its 11th row and closes the list again; gives the row's texts. */
    private static List<String> lastFollowerShown(ProfileActivity profile) throws InterruptedException {
        // The button opens a MaterialDialog whose custom view is the followers RecyclerView. It is
        // fetched as the latest dialog.
        profile.findViewById(R.id.button_followers).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) ((MaterialDialog) dialog).getCustomView();
        PhoneStartTest.settle(profile);
        // Position 10 is the eleventh row, the first one on page 2. Scrolling to it and settling
        // brings that row on screen.
        list.scrollToPosition(10);
        PhoneStartTest.settle(profile);
        List<String> shown = PhoneStartTest.shownTexts(list.getLayoutManager().findViewByPosition(10));
        // Dismissing the dialog lets the next call open a new one, which getLatestDialog then
        // returns.
        dialog.dismiss();
        return shown;
    }

    /** Opens the user's profile on its Details tab. */
    private static ProfileActivity openDetails(String userId) throws InterruptedException {
        // Tab 2 is selected after show, and the settle afterwards lets the Details tab load before
        // its fields are read.
        ProfileActivity profile = PhoneStartTest.show(ProfileActivity.class,
                ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), userId, false, null));
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(2).select(); // Details
        PhoneStartTest.settle(profile);
        return profile;
    }

    /** A rotation keeps one profile on screen: the restored profile, not a second one over it. */
    @Test
    public void rotationKeepsOneProfile() throws Exception {
        String walker = State.str(Server.state().userByName("walker").get("id"));
        Intent intent = ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), walker, false, null);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible();
        PhoneStartTest.settle(controller.get());

        // recreate runs the activity through a configuration change, as a rotation does.
        controller.recreate();
        PhoneStartTest.settle(controller.get());

        int profiles = 0;
        // Only ProfileTabFragment instances are counted. Two would mean a new profile was added
        // over the restored one.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileTabFragment) {
                profiles++;
            }
        }
        assertEquals(1, profiles);
    }
}
