package com.normetia.viewranger.ui.main.tabs.profile.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Json;
import stubserver.Server;
import stubserver.State;

/**
 * The profile tab opens on the signed-in user's feed: every card the server holds for the user (the
 * general ones and the user's own) is shown in the laid-out list with a height and its title or headline.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFeedsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        UserIdentity.getInstance().setUsername("walker"); // signed in on an earlier run
        UserIdentity.getInstance().setPassword("hill-top-1");
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void profileTabShowsEachOfTheUsersCards() throws Exception {
        Object walker = Server.state().userByName("walker").get("id");
        List<List<String>> expected = new ArrayList<>(); // each card's title and headline: it shows either
        for (Map<String, Object> card : Server.state().list("feed")) {
            if (card.get("userId") == null || State.str(card.get("userId")).equals(State.str(walker))) {
                Map<?, ?> header = (Map<?, ?>) card.get("cardHeader");
                expected.add(List.of(State.str(((Map<?, ?>) card.get("cardBody")).get("title")),
                        header == null ? "" : State.str(((Map<?, ?>) header.get("headline")).get("string"))));
            }
        }

        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(2).select(); // Profile
        PhoneStartTest.settle(main);
        View feed = main.getTabFragment(2).getView().findViewById(R.id.swipe_layout);
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        assertTrue("the feed has no height", feed.isShown() && list.getHeight() > 0);

        for (int i = 0; i < expected.size(); i++) {
            list.scrollToPosition(i);
            PhoneStartTest.settle(main);
            View card = list.getLayoutManager().findViewByPosition(i);
            assertTrue("card " + i + " is not shown", card != null && card.getHeight() > 0);
            List<String> texts = PhoneStartTest.shownTexts(card);
            assertTrue("card " + i + " shows " + texts, texts.contains(expected.get(i).get(0)) || texts.contains(expected.get(i).get(1)));
        }
    }

    /** With no cards, landscape's two columns leave one column without a row: the feed still shows, empty. */
    @Test
    @Config(qualifiers = "land")
    public void emptyFeedInTwoColumnsShowsNoCards() throws Exception {
        Server.state().list("feed").clear();
        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(2).select(); // Profile
        PhoneStartTest.settle(main);
        RecyclerView list = main.getTabFragment(2).getView().findViewById(R.id.recycler_view);
        assertTrue(list.isShown() && list.getHeight() > 0);
        assertEquals(0, ((FeedAdapter) list.getAdapter()).getModels().size());
    }

    /** Twelve more general cards after the server's own: a feed longer than ten rows. */
    @SuppressWarnings("unchecked")
    private static void addTwelveCards() {
        List<Map<String, Object>> feed = Server.state().list("feed");
        String first = Json.write(feed.get(0));
        for (int day = 12; day >= 1; day--) {
            Map<String, Object> card = (Map<String, Object>) Json.parse(first);
            card.put("cardId", String.format("2026-04-%02dT09:00:00Z", day));
            card.put("cardDate", card.get("cardId"));
            feed.add(card);
        }
    }

    /** A long feed scrolled to its end, then up a little and back down there again and again, says once that there is no more. */
    @Test
    public void endOfALongFeedSaysNoMoreOnce() throws Exception {
        addTwelveCards();
        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(2).select(); // Profile
        PhoneStartTest.settle(main);
        RecyclerView list = main.getTabFragment(2).getView().findViewById(R.id.recycler_view);
        int shown = ShadowToast.shownToastCount();

        list.scrollBy(0, 100000); // to the end of the feed
        PhoneStartTest.settle(main);
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, -100);
            list.scrollBy(0, 100);
            PhoneStartTest.settle(main);
        }
        assertEquals(main.getString(R.string.social_feed_no_more_items_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount() - shown);
    }
}
