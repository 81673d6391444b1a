/*
 * Checks that positionContentOnAnchor returns null when the anchor, the plane or the content size
 * is null.
 */
package com.normetia.viewranger.android.controls;

import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import com.normetia.viewranger.android.controls.TooltipPositioner.AnchorRect;
import com.normetia.viewranger.android.controls.TooltipPositioner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a balloon's content goes beside its anchor. */
@RunWith(RobolectricTestRunner.class)
public class TooltipPositionerTest {

    @Test
    public void missingAnchorPlaneOrSizeGivesNoPosition() {
        Rect plane = new Rect(0, 0, 480, 800);
        // A 480 by 800 plane and 100 by 50 content are valid on their own, so in each call the
        // single null input is the only cause of the null result.
        Size size = new Size(100, 50);

        assertNull(TooltipPositioner.positionContentOnAnchor(plane, size, null, null));
        assertNull(TooltipPositioner.positionContentOnAnchor(null, size, AnchorRect.EMPTY_ANCHOR, null));
        assertNull(TooltipPositioner.positionContentOnAnchor(plane, null, AnchorRect.EMPTY_ANCHOR, null));
    }
}
