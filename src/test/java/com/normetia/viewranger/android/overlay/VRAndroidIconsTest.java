/*
 * Checks that built-in icon number 0 resolves to one fixed resource id, that this id's entry name
 * matches, and that its bitmap decodes. It also checks that icon number 3 maps to its named
 * drawable.
 */
package com.normetia.viewranger.android.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Built-in waypoint icons: the code names them by fixed numbers, pinned in public_drawables.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VRAndroidIconsTest {

    @Test
    public void builtInIconNumberLoadsItsPinnedImage() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = VRAndroidIcons.getIdForBuiltInIcon(0, 0, false);
        // The literal id holds only while the public drawables file pins it. Without that, a
        // change in resources could move it.
        assertEquals(0x7f020302, id);
        assertEquals("wp_theme_park", res.getResourceEntryName(id));
        // Decoding shows that the id points at a real image, not just at a name.
        assertNotNull(BitmapFactory.decodeResource(res, id));
        assertEquals("wp_attraction", res.getResourceEntryName(VRAndroidIcons.getAndroidResourceIDForIcon(3)));
    }
}
