package com.normetia.viewranger.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch's "/start_track_recording" message starts recording a track on the phone. */
@RunWith(RobolectricTestRunner.class)
public class VRWearableListenerServiceTest {

    private static MessageEvent message(final String path) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return new byte[0]; }
            @Override public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void watchStartsTrackRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        VRWearableListenerService service = Robolectric.buildService(VRWearableListenerService.class).create().get();
        assertFalse(VRRecordTrackControllerKeeper.isRecording());

        service.onMessageReceived(message("/start_track_recording"));
        for (int i = 0; i < 50 && !VRRecordTrackControllerKeeper.isRecording(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50); // the controller starts on its own thread
        }

        assertTrue(VRRecordTrackControllerKeeper.isRecording());
    }
}
