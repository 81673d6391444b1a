package com.normetia.viewranger.ui.main.tabs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Server;
import stubserver.State;

/**
 * The Search tab's route search: the routes the server finds show as rows; a search that finds none
 * replaces them with "no results". Its place search: a found place, tapped, centres the map on it.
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
    public void tappedFoundPlaceCentresTheMapOnIt() throws Exception {
        Map<String, Object> hostel = Server.state().find("search_pois", 11);
        // the map as a user left it at Kendal (places.json), within the server's 50 km of the hostel,
        // at the scale an online layer starts with (MainActivity.onPause saves both)
        MapSettings.getInstance().setSavedMapCenter(new VRLatLonCoordinate(54.3280, -2.7463));
        MapSettings.getInstance().setSavedMapScale(3600);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                PhoneStartTest.startFromLauncher().intent).setup().visible();
        MainActivity main = controller.get();
        PhoneStartTest.settle(main);
        PhoneStartTest.mainTabs(main).getTabAt(3).select(); // Search, on places as it opens
        PhoneStartTest.settle(main);
        View tab = main.getTabFragment(3).getView();
        assertEquals(List.of(hostel.get("name")), search(main, tab, "hostel"));

        ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.container)).getChildAt(0)).getChildAt(0).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        controller.newIntent(map); // MainActivity is singleTask
        PhoneStartTest.settle(main);
        VRCoordinate centre = main.getMainMap().getMapView().getVisibleAreaAsCoordinate().center();
        assertEquals(((Number) hostel.get("lat")).doubleValue(), centre.getLatitude(), 0.002);
        assertEquals(((Number) hostel.get("lon")).doubleValue(), centre.getLongitude(), 0.002);
    }

    /** The main screen's Search tab, set to search for the type at that place of its spinner. */
    private static View searchTab(MainActivity main, int type) throws InterruptedException {
        PhoneStartTest.mainTabs(main).getTabAt(3).select(); // Search
        PhoneStartTest.settle(main);
        View tab = main.getTabFragment(3).getView();
        ((Spinner) tab.findViewById(R.id.types_spinner)).setSelection(type);
        PhoneStartTest.settle(main);
        return tab;
    }

    @Test
    public void routeSearchShowsFoundRoutesThenNoResults() throws Exception {
        List<String> keswick = routesMatching("keswick");
        assertFalse(keswick.isEmpty());
        assertTrue(routesMatching("nowhere").isEmpty());

        MainActivity main = PhoneStartTest.openMainScreen();
        View tab = searchTab(main, 1); // routes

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

    /** A people search changed before its answer came: once both have answered, the progress bar is gone. */
    @Test
    public void peopleSearchChangedBeforeItsAnswerHidesTheProgressBar() throws Exception {
        MainActivity main = PhoneStartTest.openMainScreen();
        View tab = searchTab(main, 2); // people

        EditText field = tab.findViewById(R.id.search_text);
        field.setText("walker");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // its answer comes after the next search
        search(main, tab, "rambler");
        assertFalse(tab.findViewById(R.id.progress_bar).isShown());
    }

    @Test
    public void failedNextPeoplePageShowsOneRetryRow() {
        PeopleSearchAdapter adapter = new PeopleSearchAdapter();
        adapter.setCanLoad(true); // page 1 of 2 ...
        adapter.setUsers(new ArrayList<>(List.of(new User(), new User())));
        adapter.setHasError(true); // ... and page 2 failed

        int retryRows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 3) retryRows++; // 3 = error with retry
        }
        assertEquals(1, retryRows);
    }
}
