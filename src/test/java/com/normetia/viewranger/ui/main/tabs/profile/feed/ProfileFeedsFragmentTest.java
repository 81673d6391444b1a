package com.normetia.viewranger.ui.main.tabs.profile.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.FeedService;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.BaseActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/** Selecting the profile feed loads the logged-in user's cards (general ones and the user's own) from the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFeedsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        AuthenticatedService.clearAuth();
        FeedService.getInstance().getAuthObservable().toBlocking().first(); // the login the app makes while it starts
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void selectedFeedShowsTheUsersCardsFromServer() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ProfileFeedsFragment feed = ProfileFeedsFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        feed.onFragmentSelected(true);

        FeedAdapter adapter = (FeedAdapter) ((RecyclerView) feed.getView().findViewById(R.id.recycler_view)).getAdapter();
        for (int i = 0; i < 50 && adapter.getModels().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        List<String> ids = new ArrayList<>();
        for (FeedItemModel model : adapter.getModels()) {
            ids.add(model.getCardId());
        }
        assertEquals(List.of("c1", "c2"), ids);
    }
}
