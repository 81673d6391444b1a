package com.normetia.viewranger.ui.main.tabs.map;

import static org.junit.Assert.assertFalse;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.Server;

/**
 * The save screen of a track recorded from the map that follows no route names it after its place (a
 * class of its own: the recorder and the location feed are process-wide, one recording a JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackCompletionPlaceNameTest.ShadowNetworkGeocoder.class)
public class TrackCompletionPlaceNameTest {

    /** The geocoder, which looks a place up over the network: notes whether it was asked on the main thread. */
    @Implements(Geocoder.class)
    public static class ShadowNetworkGeocoder {
        static volatile Boolean askedOnTheMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOnTheMainThread = Looper.myLooper() == Looper.getMainLooper();
            return new ArrayList<>();
        }
    }

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    @Test
    public void saveScreenLooksThePlaceUpOffTheMainThread() throws Exception {
        MainActivity main = RecordTrackFromMapTest.startRecordingFromTheMap();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(6_000); // the recorder keeps a point at most every 5 s of the phone's clock
            RecordTrackFromMapTest.walk(54.5990 - i * 0.000135, -3.1380);
        }
        RecordTrackFromMapTest.finishRecording(main);

        RecordTrackFromMapTest.waitFor(() -> ShadowNetworkGeocoder.askedOnTheMainThread != null);
        assertFalse(ShadowNetworkGeocoder.askedOnTheMainThread);
    }
}
