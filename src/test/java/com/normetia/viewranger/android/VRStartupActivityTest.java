/*
 * Opens the start screen through the app's own launch intent and makes it visible so that layout
 * gives views real sizes. It then checks that each view the activity looks up exists with the
 * expected type, and that the background picture matches the root's size.
 */
package com.normetia.viewranger.android;

import static org.junit.Assert.assertEquals;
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

/** The start screen (activity_splash) as the launcher opens it and a device draws it: each view the activity looks up, the picture over the whole screen. */
@RunWith(RobolectricTestRunner.class)
public class VRStartupActivityTest {

    @Test
    public void startScreenShowsItsPictureOverTheWholeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, and visible() attaches the window so a layout
        // pass assigns sizes; without visible() every width and height below stays zero.
        VRStartupActivity activity = Robolectric.buildActivity(VRStartupActivity.class, launch).setup().visible().get();

        ViewGroup main = activity.findViewById(R.id.main);
        assertTrue(main.getWidth() > 0 && main.getHeight() > 0);
        assertTrue(activity.findViewById(R.id.skylinetestview) instanceof GLSurfaceView);
        assertTrue(activity.findViewById(R.id.waiting_progress) instanceof ProgressBar);
        ImageView picture = activity.findViewById(R.id.splash_background_image);
        // Matching the root's width and height is what "over the whole screen" means here, so a
        // picture that is inset or sized to its content fails.
        assertEquals(main.getWidth(), picture.getWidth());
        assertEquals(main.getHeight(), picture.getHeight());
        for (int id : new int[] {R.id.toolbar, R.id.waiting_layer, R.id.waiting_logo}) {
            View view = activity.findViewById(id);
            assertTrue(view != null);
        }
    }
}
