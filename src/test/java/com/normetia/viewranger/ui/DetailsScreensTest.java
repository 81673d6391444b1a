package com.normetia.viewranger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.overlay.VRObjectDetailsActivity;
import com.normetia.viewranger.android.overlay.VRObjectEditActivity;
import com.normetia.viewranger.network.api.RoutesLocalService;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectDetailUtils;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.tasks.TrackUploadTaskTest;
import com.normetia.viewranger.ui.available_route.AvailableRouteDetailsActivity;
import com.normetia.viewranger.ui.available_route.AvailableRouteReviewsActivity;
import com.normetia.viewranger.ui.available_route.ReviewsAdapter;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.point_details.PointDetailsActivity;
import com.normetia.viewranger.ui.route_details_local.waypointstab.RouteWaypointDescView;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** Details screens as a user meets them, each opened as the program opens it and laid out. */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreensTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets background loads answer and the main thread draw what they bring. */
    private static void settle(Activity activity) throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(View view) {
        assertTrue(view.isShown());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** Job 12: a server route's details show its name, its description and the download button. */
    @Test
    public void serverRouteDetailsShowTheRoute() throws Exception {
        Map<String, Object> route = Server.state().list("routes").get(0);
        Activity activity = Robolectric.buildActivity(AvailableRouteDetailsActivity.class,
                AvailableRouteDetailsActivity.createIntent(app(), (String) route.get("id"))).setup().visible().get();
        settle(activity);

        TextView name = activity.findViewById(R.id.route_name);
        assertEquals(route.get("name"), name.getText().toString());
        assertShown(name);
        TextView description = activity.findViewById(R.id.description_text);
        assertEquals(route.get("shortDescription"), description.getText().toString());
        assertShown(description);
        assertShown(activity.findViewById(R.id.route_download_button));
    }

    /** A route's reviews where the writer of one has since left, so it comes without an author: the review still shows. */
    @Test
    public void reviewsListShowsReviewWhoseWriterHasLeft() throws Exception {
        Activity activity = Robolectric.buildActivity(AvailableRouteReviewsActivity.class, // as the route details open it
                AvailableRouteReviewsActivity.createIntent(app(), "2", "Derwent lakeshore ride", 3f, 1, 1, 0)).setup().visible().get();
        RouteReview review = new RouteReview();
        review.setRating(3);
        review.setReview("Windy by the water");
        ArrayList<RouteReview> page = new ArrayList<>();
        page.add(review);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ((ReviewsAdapter) list.getAdapter()).setReviewModels(page); // the page of reviews the list is given
        settle(activity);

        TextView text = activity.findViewById(R.id.review_text);
        assertEquals("Windy by the water", text.getText().toString());
        assertShown(text);
    }

    /** A review kept on the phone because it could not be posted stays kept when its later upload fails too. */
    @Test
    public void storedReviewStaysWhenItsUploadFails() throws Exception {
        RoutesLocalService reviews = RoutesLocalService.getInstance();
        assertTrue(reviews.save(1, "2", null, 4, "Calm by the water").toBlocking().first());
        Server.stop(); // the phone is offline

        reviews.uploadReviews(1).toList().toBlocking().first();

        RouteReview kept = reviews.getReview(1, "2").toBlocking().first();
        assertNotNull("the review is still kept for the next upload", kept);
        assertEquals("Calm by the water", kept.getReview());
    }

    /** Job 11: a point's name and comment are typed into its edit form, and OK stores them. */
    @Test
    public void editFormStoresTypedNameAndComment() throws Exception {
        VRUserMarkerPoint point = VRObjectEditor.createMark("Tarn", new VRIntegerPoint(3000000, 5000000), null);
        VRObjectPersistenceController objects = VRObjectPersistenceController.getObjectPersistenceController();
        for (int i = 0; i < 200 && (point.getPOIID() == 0 || objects.loadObject(point.getPOIID(), point.getTypeValue()) == null); i++) {
            Thread.sleep(20); // the first save runs in the background
        }
        Activity activity = Robolectric.buildActivity(VRObjectEditActivity.class,
                VRIntentBuilder.getEditIntent(app(), point, false)).setup().visible().get();

        EditText name = activity.findViewById(R.id.vr_object_field_name);
        assertEquals("Tarn", name.getText().toString());
        assertShown(name);
        name.setText("Blea Tarn");
        EditText comment = activity.findViewById(R.id.vr_object_field_comment);
        assertShown(comment);
        comment.setText("Swim spot");
        View ok = activity.findViewById(R.id.vr_object_btn_ok);
        assertShown(ok);
        assertTrue(((TextView) ok).getText().length() > 0);
        ok.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VRMarker stored = (VRMarker) objects.loadObject(point.getPOIID(), point.getTypeValue());
        for (int i = 0; i < 200 && !"Blea Tarn".equals(stored.getName()); i++) {
            Thread.sleep(20); // OK saves in the background
            stored = (VRMarker) objects.loadObject(point.getPOIID(), point.getTypeValue());
        }
        assertEquals("Blea Tarn", stored.getName());
        assertEquals("Swim spot", objects.loadPOIDescription(stored));
    }

    /** A stored route of three named waypoints. */
    private static VRRoute storedRoute() throws Exception {
        String[] names = {"Hawes End", "Catbells", "Hause Gate"};
        double[][] at = {{54.5826, -3.1691}, {54.5686, -3.1707}, {54.5583, -3.1640}};
        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        route.setPointDataLoaded();
        for (int i = 0; i < names.length; i++) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setName(names[i]);
            wp.setCoordinate(new VRLatLonCoordinate(at[i][0], at[i][1]));
            route.addRoutePoint(wp);
        }
        route.setPointsNeedResave();
        VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(route);
        return route;
    }

    /** The first view of the given type in the tree under view. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Job 10: on a route's details, Edit on the second waypoint's tab opens that waypoint. */
    @Test
    public void waypointTabEditOpensThatWaypoint() throws Exception {
        VRRoute route = storedRoute();
        Activity activity = Robolectric.buildActivity(VRObjectDetailsActivity.class,
                VRObjectDetailsActivity.getDetailsIntent(app(), route, null, true)).setup().visible().get();
        settle(activity);

        find(activity.getWindow().getDecorView(), TabHost.class).setCurrentTabByTag("waypoint1");
        shadowOf(Looper.getMainLooper()).idle();
        activity.onContextItemSelected(new RoboMenuItem(R.id.item_editbaseobject_edit));

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(route.getRoutePoint(1).getPOIID(), edit.getIntExtra("com.normetia.viewranger.OBJECT_POID", 0));
    }

    /** Navigate along, chosen while the location service is not running, opens the map navigating that route. */
    @Test
    public void navigateAlongWithTheServiceStoppedOpensTheMapNavigatingTheRoute() throws Exception {
        VRRoute route = storedRoute();
        Activity activity = Robolectric.buildActivity(VRObjectDetailsActivity.class,
                VRObjectDetailsActivity.getDetailsIntent(app(), route, null, true)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VRLocationDrivenService.isRunning());

        activity.onContextItemSelected(new RoboMenuItem(R.id.item_editbaseobject_navigateAlong));

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(route.getPOIID(), map.getIntExtra("map_navigate_route", 0));
    }

    /** A route's expanded waypoint row marks the first waypoint as the start, and not the next one it is reused for. */
    @Test
    public void waypointRowShowsTheStartIconOnlyForTheStart() throws Exception {
        VRRoute route = storedRoute();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        RouteWaypointDescView row = new RouteWaypointDescView(activity);
        ImageView icon = row.findViewById(R.id.currentWaypointIcon);

        row.bindData(route, 0, route.getRoutePoint(0), true, -1);
        settle(activity);
        assertEquals(R.drawable.icon_startwaypoint, shadowOf(icon.getDrawable()).getCreatedFromResId());

        row.bindData(route, 1, route.getRoutePoint(1), true, -1);
        settle(activity);
        assertNotEquals(R.drawable.icon_startwaypoint, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Job 11: the edit form of a waypoint whose route has since been deleted closes. */
    @Test
    public void editFormOfWaypointOnDeletedRouteCloses() throws Exception {
        VRRoute route = storedRoute();
        Intent intent = VRIntentBuilder.getEditIntent(app(), route.getRoutePoint(1), false);
        VRObjectEditor.delete(route);

        Activity activity = Robolectric.buildActivity(VRObjectEditActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }

    /**
     * A route waypoint's details, left for a moment and opened again, then left for good as soon as the
     * waypoint shows again, before its distance to the finish comes: the program goes on.
     */
    @Test
    public void waypointDetailsLeftBeforeTheDistanceToTheFinishComes() throws Exception {
        VRRoute route = storedRoute();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e); // what ends the program on a device
        try {
            ActivityController<PointDetailsActivity> controller = Robolectric.buildActivity(PointDetailsActivity.class,
                    PointDetailsActivity.createIntentForRouteWaypoint(app(), route.getPOIID(), 1)).setup().visible();
            settle(controller.get());
            TextView toEnd = controller.get().findViewById(R.id.distance_to_end);
            assertTrue("the waypoint does not show", toEnd.length() > 0);

            controller.pause().stop().restart().resume(); // away for a moment and back: the waypoint loads again
            for (int i = 0; i < 2000 && toEnd.length() > 0; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).runOneTask(); // until it shows again, its distances to come
            }
            controller.pause().stop().destroy(); // the user leaves
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            assertNull(crash[0] == null ? null : String.valueOf(crash[0].getCause()), crash[0]);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
    }

    /** Job 9: on a stored track's graphs tab, All and then Speed shows the track's stats table again. */
    @Test
    public void trackGraphsShowStatsAgainAfterAllGraphs() throws Exception {
        VRTrack track = TrackUploadTaskTest.storeLakesideLoop();
        Activity activity = Robolectric.buildActivity(TrackDetailsActivity.class,
                TrackDetailsActivity.getIntent(app(), track)).setup().visible().get();
        settle(activity);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();

        activity.findViewById(R.id.all_graph_button).performClick();
        settle(activity);
        activity.findViewById(R.id.speed_graph_button).performClick();
        settle(activity);

        assertShown(activity.findViewById(R.id.statstable_wrapper));
    }

    /**
     * A user whose lengths are in miles, yards and feet makes a route from a stored track with a point every
     * 15 ft: the track's bend, some 7 m off the line between its ends, stays on the route.
     */
    @Test
    public void routeFromTrackTakesTheIntervalInTheUsersUnits() throws Exception {
        UserSettings.getInstance().setLengthType(1);
        try {
            VRTrack track = TrackUploadTaskTest.storeLakesideLoop();
            Activity activity = Robolectric.buildActivity(VRObjectDetailsActivity.class,
                    VRObjectDetailsActivity.getDetailsIntent(app(), track, null, true)).setup().visible().get();
            settle(activity);
            activity.onContextItemSelected(new RoboMenuItem(R.id.item_editbaseobject_routeFromTrack));
            MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
            find(ask.getCustomView(), EditText.class).setText("15");
            ask.getActionButton(DialogAction.POSITIVE).performClick();

            String made = app().getString(R.string.trackDetails_route_from_track_successful_message);
            MaterialDialog done = null;
            for (int i = 0; i < 100 && done == null; i++) {
                settle(activity);
                if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                        && made.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString())) {
                    done = (MaterialDialog) ShadowDialog.getLatestDialog();
                }
            }
            done.getActionButton(DialogAction.POSITIVE).performClick(); // Open route
            int routeId = shadowOf(activity).getNextStartedActivity().getIntExtra("routeId", 0);
            VRRoute route = (VRRoute) VRObjectPersistenceController.getObjectPersistenceController().loadObject(routeId, new VRRoute().getTypeValue());
            assertEquals(3, route.getNumberRoutePoints());
        } finally {
            UserSettings.getInstance().setLengthType(0);
        }
    }

    /** A details page whose text ends in an image with an unquoted source is built with that image. */
    @Test
    public void detailsEndingInUnquotedImageKeepTheImage() {
        String page = "<html><body><p>Bothy<img src=www.example.org/bothy.png></p></body></html>";

        String shown = VRObjectDetailUtils.findAndReplaceImages(app(), page, 64);

        assertEquals("<html><body><p>Bothy<img src=\"http://www.example.org/bothy.png\"></p></body></html>", shown);
    }
}
