/*
 * Downloads files from a local HTTP server into a JUnit temporary folder with
 * FileDownloadService.loadFile. A good download must emit started, connected and finished in that
 * order, write the full file and leave no ".DOWNLOAD" temp file behind. A 404 answer must end in
 * an error with no target file. An existing target must end in an error with its bytes unchanged.
 * The server starts on a free port before each test and stops after.
 */
package com.normetia.viewranger.network.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.normetia.viewranger.network.file.models.DownloadEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Server;

/** File downloads (the altitude-correction file, map files) from a server to the app folder. */
@RunWith(RobolectricTestRunner.class) // RxJava 1 reads android.os.Build
@Config(application = Application.class)
public class FileDownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String base;

    @Before
    public void setUp() throws Exception {
        // Server.start(0) returns the port it chose, which becomes part of every URL below.
        base = "http://127.0.0.1:" + Server.start(0);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void altitudeFileIsDownloadedThroughATempFileAndReported() throws Exception {
        File target = new File(folder.getRoot(), "config/GPSAltitude.DAT");
        List<DownloadEvent.Event> events = new ArrayList<>();
        // the address VRGPSAltitudeConvertor asks (resolved to the local server by the hosts file)
        for (DownloadEvent e : FileDownloadService.loadFile("http://maps.example/GPSAltitude.DAT", target.getPath()).toBlocking().toIterable()) {
            // Only the event type of each emission is kept, so the list can be compared against
            // the expected order.
            events.add(e.getEvent());
        }

        assertEquals(Arrays.asList(DownloadEvent.Event.STARTED, DownloadEvent.Event.CONNECTED, DownloadEvent.Event.FINISHED), events);
        // 1440 × 721 × 2 = 2,076,480 bytes.
        assertEquals(1440 * 721 * 2, target.length()); // the only size the convertor accepts
        // The temp file next to the target is gone once the download has finished.
        assertFalse(new File(target.getPath() + ".DOWNLOAD").exists());
    }

    @Test
    public void missingFileOnTheServerWritesNothing() {
        File target = new File(folder.getRoot(), "GPSAltitude.DAT");
        try {
            // last() blocks until the download ends and rethrows its error as a RuntimeException.
            FileDownloadService.loadFile(base + "/no-such-file.DAT", target.getPath()).toBlocking().last();
            // Reached only if the download ended without an error.
            throw new AssertionError("expected an error");
        } catch (RuntimeException e) {
            // The message is read from the cause when there is one, because the error may arrive
            // wrapped.
            assertEquals("wrong response code: 404", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
        // A failed download must not leave a target file, empty or partial.
        assertFalse(target.exists());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        // newFile creates the target first, and the three bytes written into it are compared again
        // at the end.
        File target = folder.newFile("GPSAltitude.DAT");
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        try {
            FileDownloadService.loadFile(base + "/tiles/landscape/8/127/85.png", target.getPath()).toBlocking().last();
            throw new AssertionError("expected an error");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("file already exists"));
        }
        // The file still holds exactly its three original bytes, so nothing was written into it.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}
