package com.normetia.viewranger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.normetia.viewranger.android.utils.WearableUtils;
import com.normetia.viewranger.ui.main.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch's "/start_navigating" (the older watch's navigation page sends it) reaches the phone's
 * listener service through the wear data layer: the phone opens its routes and tells the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class VRWearableListenerServiceTest {

    @Test
    public void startNavigatingOpensThePhonesRoutesAndAnswersTheWatch() throws Exception {
        // a client of the watch's side (this test is not the phone's end of the link)
        GoogleApiClient watch = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        watch.connect();
        final List<String> toWatch = new CopyOnWriteArrayList<>();
        Wearable.MessageApi.addListener(watch, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                toWatch.add(messageEvent.getPath());
            }
        });
        WearableUtils.sendMessageToEveryone(watch, "/start_navigating", null);

        for (int i = 0; i < 100 && !toWatch.contains("/opened_routes"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20); // the service answers from its own thread
        }

        assertTrue(toWatch.contains("/opened_routes"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(MainActivity.Tab.Profile.name(), opened.getStringExtra("main_switch_tab"));
    }
}
