package com.normetia.viewranger.ui.main.tabs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.MainActivity;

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
 * The Search tab's route search: the routes the server finds show as rows; a search that finds none
 * replaces them with "no results".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabFragmentTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    /** Names of the server's routes whose name, summary or place holds the word. */
    public static List<String> routesMatching(String word) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> route : Server.state().list("routes")) {
            String hay = route.get("name") + " " + route.get("shortDescription") + " " + route.get("location");
            if (hay.toLowerCase(Locale.ROOT).contains(word)) {
                names.add(State.str(route.get("name")));
            }
        }
        return names;
    }

    private static List<String> search(MainActivity main, View tab, String words) throws Exception {
        EditText field = tab.findViewById(R.id.search_text);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key
        PhoneStartTest.settle(main);
        return PhoneStartTest.shownTexts(tab.findViewById(R.id.container));
    }

    @Test
    public void routeSearchShowsFoundRoutesThenNoResults() throws Exception {
        List<String> keswick = routesMatching("keswick");
        assertFalse(keswick.isEmpty());
        assertTrue(routesMatching("nowhere").isEmpty());

        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(3).select(); // Search
        PhoneStartTest.settle(main);
        View tab = main.getTabFragment(3).getView();
        ((Spinner) tab.findViewById(R.id.types_spinner)).setSelection(1); // routes
        PhoneStartTest.settle(main);

        List<String> shown = search(main, tab, "keswick");
        assertTrue(shown + " lacks " + keswick, shown.containsAll(keswick));
        List<String> others = routesMatching("");
        others.removeAll(keswick);
        for (String other : others) {
            assertFalse(shown.contains(other));
        }

        shown = search(main, tab, "nowhere");
        assertEquals(List.of(main.getString(R.string.mainscreen_no_results)), shown);
    }
}
