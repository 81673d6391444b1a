package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Server;
import stubserver.State;

/**
 * Route groups: a link to a curated group opens its screen (the group's name as the title over the
 * group's routes); the Discover tab shows the groups near the map, and its collapsed page comes to rest.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    /** The last group of the given type that the server sends. */
    private static Map<String, Object> group(String type) {
        Map<String, Object> group = null;
        for (Map<String, Object> g : Server.state().list("groups")) {
            if (type.equals(g.get("type"))) {
                group = g;
            }
        }
        return group;
    }

    private static List<String> routeNames(Map<String, Object> group) {
        List<String> routes = new ArrayList<>();
        for (Object id : (List<?>) group.get("routeIds")) {
            routes.add(State.str(Server.state().find("routes", id).get("name")));
        }
        return routes;
    }

    /** The main screen on its Discover tab, with the map left at the group's centre and the list reloaded there. */
    private static MainActivity openDiscoverAt(Map<String, Object> group) throws Exception {
        Map<?, ?> centre = (Map<?, ?>) group.get("center");
        MapSettings.getInstance().setSavedMapCenter(new VRLatLonCoordinate(((Number) centre.get("latitude")).doubleValue(),
                ((Number) centre.get("longitude")).doubleValue()));
        MapSettings.getInstance().setSavedMapScale(3600); // MainActivity.onPause saves both

        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(0).select(); // Discover
        PhoneStartTest.settle(main);
        Thread.sleep(1000); // the map's last pan reloads the list once it has rested a second
        PhoneStartTest.settle(main);
        return main;
    }

    @Test
    public void curatedGroupLinkShowsTheGroupsRoutes() throws Exception {
        Map<String, Object> group = group("curated");
        List<String> routes = routeNames(group);
        assertFalse(routes.isEmpty());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("viewranger://open/route/curations/" + group.get("id")));
        ExternalIntentsActivity external = PhoneStartTest.show(ExternalIntentsActivity.class, link);
        Intent opened = shadowOf(external).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), opened.getComponent().getClassName());

        RoutesActivity screen = PhoneStartTest.show(RoutesActivity.class, opened);
        List<String> shown = PhoneStartTest.shownTexts(screen.getWindow().getDecorView());
        assertTrue(shown + " lacks the title", shown.contains(State.str(group.get("name"))));
        assertTrue(shown + " lacks " + routes, PhoneStartTest.shownTexts(screen.findViewById(R.id.content)).containsAll(routes));
    }

    /**
     * A curated group's screen that is created but only shown after its first page of routes has come
     * in (a slow start) still lists those routes.
     */
    @Test
    public void curatedGroupShowsRoutesThatArriveBeforeItsList() throws Exception {
        Map<String, Object> group = group("curated");
        List<String> routes = routeNames(group);

        Intent opened = RoutesActivity.IntentBuilder.showCurated(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                RoutesActivity.class), Integer.parseInt(State.str(group.get("id"))));
        ActivityController<RoutesActivity> controller = Robolectric.buildActivity(RoutesActivity.class, opened).create();
        for (int i = 0; i < 20; i++) {
            PhoneStartTest.runLooper(); // the server answers while the screen is not yet started
        }
        RoutesActivity screen = controller.start().resume().visible().get();
        PhoneStartTest.settle(screen);
        assertTrue("lacks " + routes, PhoneStartTest.shownTexts(screen.findViewById(R.id.content)).containsAll(routes));
    }

    /**
     * The Discover tab, where a user left the map at a recommended group's centre, shows every group the
     * server sends: the curated group first, and the recommended group's "{title} - {subtitle}" title
     * split in two over its routes.
     */
    @Test
    public void discoverTabShowsEveryGroupNearTheMap() throws Exception {
        Map<String, Object> group = null;
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> g : Server.state().list("groups")) {
            if ("recommended".equals(g.get("type"))) {
                group = g;
            } else {
                expected.add(State.str(g.get("name"))); // the curated group sent first
            }
        }
        String title = State.str(group.get("title"));
        expected.add(title.substring(0, title.indexOf(" - ")));
        expected.addAll(routeNames(group));

        MainActivity main = openDiscoverAt(group);
        RecyclerView tiles = main.getTabFragment(0).getView().findViewById(R.id.bottom_sheet);
        List<String> shown = new ArrayList<>();
        for (int i = 3; i < tiles.getAdapter().getItemCount(); i++) { // the groups' tiles, below the map-area search
            tiles.scrollToPosition(i);
            PhoneStartTest.settle(main);
            shown.addAll(PhoneStartTest.shownTexts(tiles.getLayoutManager().findViewByPosition(i)));
        }
        assertTrue(shown + " lacks " + expected, shown.containsAll(expected));
    }

    /**
     * A recommended group whose title has no " - " shows that title whole, on its Discover tile and over
     * the list of all its routes.
     */
    @Test
    public void recommendedTitleWithoutSubtitleShowsWhole() throws Exception {
        Map<String, Object> group = group("recommended");
        group.put("title", "Rides near Keswick");

        MainActivity main = openDiscoverAt(group);
        RecyclerView tiles = main.getTabFragment(0).getView().findViewById(R.id.bottom_sheet);
        View tile = null;
        for (int i = 3; i < tiles.getAdapter().getItemCount() && tile == null; i++) {
            tiles.scrollToPosition(i);
            PhoneStartTest.settle(main);
            View shown = tiles.getLayoutManager().findViewByPosition(i);
            if (shown != null && PhoneStartTest.shownTexts(shown).contains("Rides near Keswick")) {
                tile = shown;
            }
        }
        assertTrue("no tile shows the title", tile != null);
        tile.findViewById(R.id.expandText).performClick(); // Show all
        PhoneStartTest.settle(main);
        assertEquals("Rides near Keswick", ((TextView) main.getToolbar().findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * A place picked in the Discover search collapses the sheet, then reloads the list from its top (the
     * extras PlacesItemView's intent carries); the collapsed page is laid out and the main looper goes idle
     * within a bounded number of tasks.
     */
    @Test
    public void collapsedDiscoverPageComesToRest() throws Exception {
        MainActivity main = PhoneStartTest.openMainScreen();
        PhoneStartTest.mainTabs(main).getTabAt(0).select(); // Discover
        PhoneStartTest.settle(main);
        InspirationFragment discover = (InspirationFragment) main.getTabFragment(0);
        discover.handleIntent(InspirationFragment.IntentBuilder.collapseSheet(new Intent()));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(discover.getView().findViewById(R.id.bottom_sheet));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 500 && sheet.getState() != BottomSheetBehavior.STATE_COLLAPSED; task++) {
            looper.runOneTask(); // the sheet slides down (task by task: a loop of layouts can't hang the test)
        }
        discover.handleIntent(InspirationFragment.IntentBuilder.reload(new Intent()));
        for (int task = 0; task < 200 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue("the collapsed page lays itself out on every frame", looper.isIdle());
    }
}
