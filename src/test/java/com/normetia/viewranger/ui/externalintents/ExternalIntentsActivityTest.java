/*
 * Drives the activity that answers other apps: token requests, landing-page links and GPX files
 * opened from a file manager. Each case builds the matching intent and checks that the manifest
 * resolves it to this activity. It then runs the activity under Robolectric, stepping the main
 * looper and sleeping briefly so the stub server's replies on other threads can arrive.
 * askForToken logs the walker in before the request, and its result is read from the activity's
 * shadow. importGpxFromFileManager is public static, so other tests can put a route on the device.
 * tearDown clears the persistence controller the import stores through and stops the stub server.
 */
package com.normetia.viewranger.ui.externalintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExternalDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/**
 * The partner app asks for a session token (action OA_TOKEN_REQUEST_INTENT_ACTION, Uri
 * "&lt;scheme&gt;oa://token"): for a logged-in user whose saved session expired, a new token comes from the
 * server and goes back as the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentsActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    @Test
    public void tokenRequestOfLoggedInUserAnswersWithServerToken() throws Exception {
        // The saved session's expiry is long past, so the old token can't simply be handed back.
        Map<String, Object> expired = new LinkedHashMap<>();
        expired.put("date", "2001-01-01 00:00:00");
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("token", "old");
        session.put("expiry", expired);
        // Stored on the stub server's record for walker, where the token request reads it.
        Server.state().userByName("walker").put("oaSessionToken", session);
        ShadowActivity shadow = askForToken("com.outdooractive.Outdooractive"); // the partner app asks
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String token = shadow.getResultIntent().getStringExtra("token");
        // Passes only for a token that is present, not empty and different from "old".
        assertFalse(token == null || token.isEmpty() || token.equals("old"));
    }

    /** The same request from an app other than the partner gets no token. */
    @Test
    public void tokenRequestFromAnotherAppGetsNoToken() throws Exception {
        ShadowActivity shadow = askForToken("org.example.notes");

        // Only the result code is checked: any code but RESULT_OK passes.
        assertFalse(shadow.getResultCode() == Activity.RESULT_OK);
        // Passes both when there is no result intent and when the intent has no token extra.
        assertFalse(shadow.getResultIntent() != null && shadow.getResultIntent().hasExtra("token"));
    }

    /** The logged-in walker's token request, made by the given app; the screen answers and closes. */
    private static ShadowActivity askForToken(String callingPackage) throws Exception {
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        AuthenticatedService.clearAuth();
        // Blocking on first() waits for that login to finish before the activity is built.
        UserService.getService().getAuthObservable().toBlocking().first(); // the login the app makes while it starts

        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent("com.normetia.viewranger.android.OA_TOKEN_REQUEST_INTENT_ACTION", Uri.parse("viewrangeroa://token"));
        // Asserting the resolved class checks the manifest's intent filter for this action and
        // Uri; setComponent then makes the intent explicit.
        ComponentName handler = request.resolveActivity(app.getPackageManager());
        assertEquals(ExternalIntentsActivity.class.getName(), handler.getClassName());
        request.setComponent(handler);

        ActivityController<ExternalIntentsActivity> controller = Robolectric.buildActivity(ExternalIntentsActivity.class, request);
        // Set before setup() runs the activity's lifecycle, so the caller is already in place when
        // the request is handled.
        shadowOf(controller.get()).setCallingPackage(callingPackage);
        Activity activity = controller.setup().get();
        // Up to 100 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
        // time for the server's reply.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    /** A landing-page link opens the landing page on the web site, marked as opened from this app. */
    @Test
    public void landingPageLinkOpensTheWebPageWithTheAppsMark() throws Exception {
        String[][] links = { // the link as given, the query of the page it opens
                {"viewrangeroa://landingpage/deals/summer", "os=android"},
                {"viewrangeroa://landingpage/deals/summer?ref=feed", "ref=feed&os=android"}};
        Application app = RuntimeEnvironment.getApplication();
        for (String[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]));
            ComponentName handler = view.resolveActivity(app.getPackageManager());
            assertEquals(ExternalIntentsActivity.class.getName(), handler.getClassName());
            view.setComponent(handler);

            ExternalIntentsActivity activity = Robolectric.buildActivity(ExternalIntentsActivity.class, view).setup().get();
            WebView page = null;
            // Polls until the fragment tagged "oabanner" exists and its view, taken as a WebView,
            // has loaded a URL.
            for (int i = 0; i < 100 && (page == null || shadowOf(page).getLastLoadedUrl() == null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Fragment landing = activity.getSupportFragmentManager().findFragmentByTag("oabanner");
                page = landing == null ? null : (WebView) landing.getView();
            }
            assertNotNull(page);
            Uri opened = Uri.parse(shadowOf(page).getLastLoadedUrl());
            assertEquals("https", opened.getScheme());
            assertEquals("/deals/summer", opened.getPath());
            assertEquals(link[1], opened.getQuery());
        }
    }

    /**
     * Opens a GPX file from a file manager: ExternalIntentsActivity hands it to the main screen, whose import
     * (as the Misc tab runs it, MiscTabFragment.handleIntent) reads it and, once the user agrees, stores what it
     * holds. Returns when the import says it is complete.
     */
    public static void importGpxFromFileManager(String name, String gpx) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml");
        ComponentName handler = view.resolveActivity(app.getPackageManager());
        assertEquals(ExternalIntentsActivity.class.getName(), handler.getClassName());
        view.setComponent(handler);
        ExternalIntentsActivity activity = Robolectric.buildActivity(ExternalIntentsActivity.class, view).setup().get();
        // The activity doesn't import the file itself: it starts MainActivity with the file's Uri
        // as a string in the misctab_import_gpx extra.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities(); // read: a later start's test finds only its own screens

        // Runs the import that the Misc tab would start, using the Uri string passed to
        // MainActivity, without building MainActivity.
        new GpxImportExternalDialog(activity).loadFromUri(Uri.parse(main.getStringExtra("misctab_import_gpx")));
        String complete = app.getString(R.string.importExport_import_complete);
        boolean done = false;
        // Up to 150 polls. A visible negative button marks the question dialog, which is answered
        // yes; the text of the latest dialog is compared with the completion message.
        for (int i = 0; i < 150 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                MaterialDialog shown = (MaterialDialog) dialog;
                if (shown.getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE) {
                    shown.getActionButton(DialogAction.POSITIVE).performClick(); // "import these?" yes
                }
                done = shown.getContentView() != null && complete.equals(shown.getContentView().getText().toString());
            }
        }
        assertTrue("the import did not complete", done);
    }

    /** A GPX file opened from a file manager is imported with its route's name and description. */
    @Test
    public void gpxFileOpenedFromAFileManagerIsImportedWithItsRouteDescription() throws Exception {
        importGpxFromFileManager("three-tops.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte>"
                + "<name>Three tops</name><desc>Ridge walk over three tops</desc>"
                + "<rtept lat=\"54.5826\" lon=\"-3.1691\"><name>Hawes End</name></rtept>"
                + "<rtept lat=\"54.5686\" lon=\"-3.1707\"><name>Catbells</name></rtept>"
                + "</rte></gpx>\n");
        VRRoute imported = null;
        // If several routes are named "Three tops", the last one in the list is kept.
        for (VRRoute route : RoutesPersistenceController.loadAllRoutes().toBlocking().first()) {
            imported = "Three tops".equals(route.getName()) ? route : imported;
        }
        assertNotNull(imported);
        // String.valueOf turns a null description into "null", so the assertion fails rather than
        // throwing; trim drops surrounding whitespace.
        assertEquals("Ridge walk over three tops", String.valueOf(imported.getDescription()).trim());
    }
}
