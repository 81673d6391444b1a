package com.normetia.viewranger.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen's layout (activity_splash), inflated by VRStartupActivity, holds each view the activity looks up. */
@RunWith(RobolectricTestRunner.class)
public class VRStartupActivityTest {

    @Test
    public void startScreenFindsEachViewItLooksUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        VRStartupActivity activity = Robolectric.buildActivity(VRStartupActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.main) instanceof ViewGroup);
        assertTrue(activity.findViewById(R.id.skylinetestview) instanceof GLSurfaceView);
        assertTrue(activity.findViewById(R.id.splash_background_image) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.waiting_progress) instanceof ProgressBar);
        for (int id : new int[] {R.id.toolbar, R.id.waiting_layer, R.id.waiting_logo}) {
            View view = activity.findViewById(id);
            assertTrue(view != null);
        }
    }
}
