/*
 * Runs the Discover search flow end to end against the local test server. The places and routes
 * that should match "kes" are worked out from the server's own state before the app is opened. The
 * test then opens the main screen, taps Discover's search area, types the word, and checks that
 * the suggestions include every expected place. It then taps the route-keyword row and checks that
 * the route results include every expected route. The server runs only between setUp and tearDown,
 * so each test starts it itself.
 */
package com.normetia.viewranger.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.search.SearchTabFragmentTest;
import com.normetia.viewranger.ui.search.results.RoutesResultsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;
import stubserver.State;

/**
 * Discover's search bar: typing shows the server's matching places and a row to search routes by
 * that word; that row opens the route results, which list the routes the server finds.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        // The app's requests for places and routes go to this server, so it must be up before any
        // screen is opened.
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void typedWordShowsPlacesAndItsRouteResults() throws Exception {
        List<String> places = new ArrayList<>();
        for (Map<String, Object> place : Server.state().list("places")) {
            // Both sides are lower-cased with Locale.ROOT, so a location is counted whatever its
            // case and whatever the device locale.
            if (State.str(place.get("location")).toLowerCase(Locale.ROOT).contains("kes")) {
                places.add(State.str(place.get("location")));
            }
        }
        List<String> routes = SearchTabFragmentTest.routesMatching("kes");
        // Without this guard, an empty expected list would make the later containsAll checks pass
        // with nothing shown.
        assertFalse(places.isEmpty() || routes.isEmpty());

        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(0).select(); // Discover
        PhoneStartTest.settle(main);
        // performClick returns true only when a click listener handled the tap, so this also
        // checks that the search area is wired.
        assertTrue(main.getTabFragment(0).getView().findViewById(R.id.search_layout).performClick());
        // Robolectric records the started intent without launching it, so the test builds
        // SearchActivity itself from that intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());

        SearchActivity search = PhoneStartTest.show(SearchActivity.class, opened);
        ((EditText) search.findViewById(R.id.search_bar)).setText("kes");
        PhoneStartTest.settle(search);
        RecyclerView suggestions = search.findViewById(R.id.suggestions_list);
        List<String> shown = PhoneStartTest.shownTexts(suggestions);
        assertTrue(shown + " lacks " + places, shown.containsAll(places));

        View keyword = null; // the row that searches routes by the typed word
        // contains is case-sensitive and the loop keeps the last child that matches, so rows
        // showing only capitalised place names are passed over.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            if (PhoneStartTest.shownTexts(suggestions.getChildAt(i)).toString().contains("kes")) { // places read "Kes..."
                keyword = suggestions.getChildAt(i);
            }
        }
        assertTrue(keyword != null && keyword.performClick());
        opened = shadowOf(search).getNextStartedActivity();
        assertEquals(RoutesResultsActivity.class.getName(), opened.getComponent().getClassName());

        RoutesResultsActivity results = PhoneStartTest.show(RoutesResultsActivity.class, opened);
        // This collects every text under the results' content view, so the routes can sit at any
        // depth of the layout.
        shown = PhoneStartTest.shownTexts(results.findViewById(R.id.content));
        assertTrue(shown + " lacks " + routes, shown.containsAll(routes));
    }
}
