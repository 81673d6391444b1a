package com.normetia.viewranger.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.image_selection.UserPhotoListItemView;
import com.normetia.viewranger.ui.track_details.photo_selection.ImageSelectionActivity;
import com.normetia.viewranger.ui.track_details.photo_selection.PhotoCollectionEditActivity;
import com.zenrerio.multiphotopicker.photopicker.activity.PickImageActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import rx.Observable;
import stubserver.Server;

/**
 * Job 9, finish a track: the signed-in user uploads a stored track from its details screen (the upload runs
 * as a task shown by the task notification service), it lands on the server and takes its server id; then
 * sharing it to an app sends its link once.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackUploadTaskTest {

    private static final ComponentName MAIL_APP = new ComponentName("org.example.mail", "org.example.mail.Compose");

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MAIL_APP);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(MAIL_APP, send);
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    /** Holds the task runner's one thread with an earlier task until the returned latch opens. */
    private static CountDownLatch holdTaskRunner() {
        CountDownLatch earlierTask = new CountDownLatch(1);
        TaskRunner.getInstance();
        TaskRunner.taskScheduler.createWorker().schedule(() -> {
            try {
                earlierTask.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return earlierTask;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // server answers arrive on other threads
        }
        assertTrue(done.getAsBoolean());
    }

    /** Stores the three-point track "Lakeside loop", as recorded or imported, and returns it. */
    public static VRTrack storeLakesideLoop() {
        VRTrack track = new VRTrack();
        track.setName("Lakeside loop");
        track.initializeWithEmptyList();
        double[][] latLon = {{54.5990, -3.1380}, {54.5950, -3.1390}, {54.5900, -3.1400}};
        for (int i = 0; i < latLon.length; i++) {
            VRTrackPoint p = new VRTrackPoint();
            p.set(0, 0, latLon[i][0], latLon[i][1], 1_700_000_000_000L + i * 60_000L, 100 + i);
            p.setHasPosition(); // as a GPS fix or an imported GPX point has
            assertTrue(track.addPoint(p));
        }
        assertTrue(TrackStorage.getInstance().saveBlocking(track));
        return track;
    }

    @Test
    public void trackUploadedFromItsDetailsLandsOnTheServerAndIsSharedWithItsLinkOnce() throws Exception {
        UserIdentity user = UserIdentity.getInstance();
        user.setUsername("walker");
        user.setPassword("hill-top-1");
        user.setAuthProvider("viewranger");

        VRTrack track = storeLakesideLoop();
        int tracksBefore = Server.state().list("tracks").size();

        TrackDetailsActivity details = Robolectric.buildActivity(TrackDetailsActivity.class,
                TrackDetailsActivity.getIntent(RuntimeEnvironment.getApplication(), track)).setup().visible().get();
        // the task runner runs one task at a time: an earlier one holds it until the notification service is up
        CountDownLatch earlierTask = holdTaskRunner();
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_track_upload));
        Task upload = TaskRunner.getInstance().getTask("track_upload_queue_" + track.getPOIID());
        assertNotNull(upload);

        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaskNotificationService.class.getName(), shown.getComponent().getClassName());
        TaskNotificationService service = Robolectric.buildService(TaskNotificationService.class, shown).create().startCommand(0, 1).get();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        earlierTask.countDown();
        waitFor(() -> upload.getCurrentProgress() != null && upload.getCurrentProgress().finished);
        waitFor(() -> shadowOf(service).isForegroundStopped());
        assertFalse(upload.getErrorMessage(), upload.isError());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size()); // no error shown
        List<Map<String, Object>> tracks = Server.state().list("tracks");
        assertEquals(tracksBefore + 1, tracks.size());
        Map<String, Object> uploaded = tracks.get(tracks.size() - 1);
        assertEquals("Lakeside loop", uploaded.get("name"));
        assertEquals(3, ((List<?>) uploaded.get("points")).size());
        assertEquals(String.valueOf(uploaded.get("id")), TrackStorage.getInstance().loadTrackBlocking(track.getPOIID()).getServerId());

        // share it: the track is private, the user agrees to make it public, then picks the mail app
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_track_share));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null); // the question, not the progress
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> findAdapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> apps = findAdapterView(sheet.getWindow().getDecorView());
        apps.performItemClick(null, 0, apps.getAdapter().getItemId(0));
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent sent = shadowOf(details).getNextStartedActivity();
        assertEquals(MAIL_APP, sent.getComponent());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.indexOf("://") >= 0 && text.indexOf("://") == text.lastIndexOf("://")); // the link, once
    }

    @Test
    public void queuedUploadOfATrackDeletedMeanwhileEndsWithAnError() throws Exception {
        VRTrack track = new VRTrack();
        track.setName("Gone walk");
        track.initializeWithEmptyList();
        VRTrackPoint p = new VRTrackPoint();
        p.set(0, 0, 54.5990, -3.1380, 1_700_000_000_000L, 100);
        p.setHasPosition();
        assertTrue(track.addPoint(p));
        assertTrue(TrackStorage.getInstance().saveBlocking(track));
        int poiId = track.getPOIID();
        // the upload is queued, then the user deletes the track before the queue runs it
        TaskQueue queue = new TaskQueue("track_upload_queue_" + poiId);
        TrackUploadTask upload = new TrackUploadTask("track_upload_" + poiId, poiId);
        queue.add(upload);
        assertTrue(TrackStorage.getInstance().deleteTrackBlocking(track));

        queue.execute();

        assertTrue(upload.isError());
        assertEquals(1, queue.size()); // nothing follows an upload that did not happen
    }

    /** Upload in the menu of a photo still queued on the phone starts the upload of its track's queued photos. */
    @Test
    public void uploadInTheMenuOfAQueuedPhotoStartsItsUpload() throws Exception {
        UserIdentity user = UserIdentity.getInstance();
        user.setUsername("walker");
        user.setPassword("hill-top-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        UserPhotoListItemView row = new UserPhotoListItemView(activity, new FrameLayout(activity), true, 0L, 0L);
        activity.setContentView(row.itemView);
        TrackMediaApiModel.UserMedia.UserPhotoApiModel photo = new TrackMediaApiModel.UserMedia.UserPhotoApiModel();
        photo.id = "local:1"; // as the track's images tab lists a photo of the upload queue
        photo.photo = "file://sdcard/DCIM/tarn.jpg";
        photo.setTrackPoiId(7);
        row.bindDataUnsafe(photo);
        CountDownLatch earlierTask = holdTaskRunner(); // keeps the started upload in the runner
        try {
            row.itemView.findViewById(R.id.dropdownMenu).performClick();
            AdapterView<?> items = findAdapterView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            items.performItemClick(null, 1, items.getAdapter().getItemId(1)); // Delete, Upload

            assertNotNull(TaskRunner.getInstance().getTask("trackphoto-7"));
        } finally {
            earlierTask.countDown();
        }
    }

    /** Adding photos to a track, the picker confirmed with no photo chosen (it asks for none at least): the screen closes. */
    @Test
    public void photoPickerConfirmedWithNoPhotoCloses() throws Exception {
        Activity adding = Robolectric.buildActivity(ImageSelectionActivity.class,
                ImageSelectionActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), 1, 0L, 0L, false)).setup().visible().get();
        ShadowActivity.IntentForResult pick = shadowOf(adding).getNextStartedActivityForResult();
        assertEquals(PickImageActivity.class.getName(), pick.intent.getComponent().getClassName());

        shadowOf(adding).receiveResult(pick.intent, Activity.RESULT_OK, // what the picker's Done gives with none chosen
                new Intent().putStringArrayListExtra(PickImageActivity.KEY_DATA_RESULT, new ArrayList<>()));

        assertTrue(adding.isFinishing());
    }

    /** Edit on the photos screen of a track that has no photos: the screen turns to choosing photos to remove. */
    @Test
    public void editOnPhotosOfTrackWithoutPhotosShowsRemove() throws Exception {
        Activity photos = Robolectric.buildActivity(PhotoCollectionEditActivity.class,
                PhotoCollectionEditActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().visible().get();
        Menu menu = ((Toolbar) photos.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.size() > 0 && menu.getItem(0).isVisible());
        assertEquals(photos.getString(R.string.trackDetails_optionsMenu_edit), menu.getItem(0).getTitle().toString());

        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);

        waitFor(photos.findViewById(R.id.remove_option)::isShown);
    }

    @Test
    public void cancelOnTheOlderOfTwoTaskNotificationsCancelsThatTask() throws Exception {
        // the task runner runs one task at a time: an earlier one holds it, so both tasks stay running
        CountDownLatch earlierTask = holdTaskRunner();
        try {
            TaskQueue older = new TaskQueue("download_older");
            TaskQueue newer = new TaskQueue("download_newer");
            for (TaskQueue queue : new TaskQueue[]{older, newer}) {
                TaskUiHints hints = new TaskUiHints();
                hints.showCancelButton = true;
                queue.setUiHints(hints);
                TaskRunner.getInstance().run(queue);
            }
            Application app = RuntimeEnvironment.getApplication();
            ServiceController<TaskNotificationService> controller = Robolectric.buildService(TaskNotificationService.class,
                    new Intent(app, TaskNotificationService.class).setAction("start").putExtra("id", older.getId())).create().startCommand(0, 1);
            Notification olderNotification = shadowOf(controller.get()).getLastForegroundNotification();
            controller.withIntent(new Intent(app, TaskNotificationService.class).setAction("start").putExtra("id", newer.getId())).startCommand(0, 2);

            olderNotification.actions[0].actionIntent.send(); // the user taps Cancel on the older download
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

            assertTrue(older.isCancelled());
            assertFalse(newer.isCancelled());
        } finally {
            earlierTask.countDown();
        }
    }

    @Test
    public void queueProgressStaysWithinOneWhenATaskAddsAnotherPartWay() throws Exception {
        List<Float> seen = new ArrayList<>();
        TaskQueue queue = new TaskQueue("map_download_queue");
        Step unzip = new Step("unzip", seen, null, 0.5f, 1f);
        queue.add(new Step("download", seen, unzip, 0.8f, 1f)); // adds the unzip step when its download is done
        queue.execute();
        assertEquals(4, seen.size());
        for (float progress : seen) {
            assertTrue("queue progress " + seen, progress <= 1f);
        }
        assertEquals(1f, seen.get(3), 0.0001f);
    }

    /** A queued task whose work fails with an ordinary error, as a dropped connection gives, leaves its queue in error. */
    @Test
    public void queueOfATaskThatFailsReportsAnError() throws Exception {
        TaskQueue queue = new TaskQueue("track_upload_queue_7");
        queue.add(new Task("trackphoto-7", 0) {
            @Override
            public Observable<Boolean> execute() {
                return Observable.error(new IOException("Connection reset"));
            }
        });

        queue.execute();

        assertTrue(queue.isError());
    }

    /** Reports the given progress values in turn; before the last it adds a follow-up task to its queue. */
    private static class Step extends Task {
        private final List<Float> seen;
        private final Task followUp;
        private final float[] reports;

        Step(String id, List<Float> seen, Task followUp, float... reports) {
            super(id, 0);
            setProgressLimits(0f, 1f);
            this.seen = seen;
            this.followUp = followUp;
            this.reports = reports;
        }

        @Override
        public Observable<Boolean> execute() {
            for (int i = 0; i < reports.length; i++) {
                if (followUp != null && i == reports.length - 1) {
                    ((TaskQueue) parent).add(followUp);
                }
                updateProgress(this, reports[i], null);
                seen.add(parent.getCurrentProgress().progress);
            }
            return null;
        }
    }

    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
