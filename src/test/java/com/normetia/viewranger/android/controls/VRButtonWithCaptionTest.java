/*
 * Sets a captioned button's image from a worker thread, as the bitmap cache would. It then drains
 * the main looper and checks that nothing was thrown on the worker and that the image view holds
 * the very bitmap passed in.
 */
package com.normetia.viewranger.android.controls;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A captioned button, such as a selected object's option button, getting its icon from the bitmap cache. */
@RunWith(RobolectricTestRunner.class)
public class VRButtonWithCaptionTest {

    @Test
    public void iconDeliveredOnTheCachesThreadIsSetOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final VRButtonWithCaption button = new VRButtonWithCaption(activity);
        activity.setContentView(button);
        shadowOf(Looper.getMainLooper()).idle();

        // The cache delivers a bitmap it had to decode from its own worker thread.
        final Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The one-element array lets the anonymous Runnable hand a throwable back to the test
        // thread; it is read only after join(), which makes the worker's write visible.
        final Throwable[] failure = new Throwable[1];
        Thread cacheWorker = new Thread(new Runnable() {
            public void run() {
                try {
                    button.setImage(icon);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        cacheWorker.start();
        cacheWorker.join();
        // Idling the main looper runs anything setImage posted there, so the drawable is in place
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(failure[0]);
        assertSame(icon, ((BitmapDrawable) button.getImageView().getDrawable()).getBitmap());
    }
}
