package com.normetia.viewranger.wearable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The older wear program's start: a fitness TRACK intent reaches NotificationController, then the activity finishes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VRApplication.class)
public class WearStartActivityTest {

    @Test
    public void trackIntentStartsRecordingShowsCardAndFinishes() {
        Intent intent = new Intent("vnd.google.fitness.TRACK")
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setType("vnd.google.fitness.activity/running")
                .putExtra("actionStatus", "ActiveActionStatus");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).create().get();

        assertTrue(activity.isFinishing());
        // openByVoice shows the card (id 42) although the phone sent nothing; the record action
        // tells that a start was just sent to the phone.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification card = shadowOf(nm).getNotification(42);
        assertNotNull(card);
        String starting = activity.getString(R.string.n_starting_recording);
        boolean found = false;
        for (Notification.Action action : new Notification.WearableExtender(card).getActions()) {
            found |= starting.contentEquals(action.title);
        }
        assertTrue(found);
    }
}
