package com.normetia.viewranger.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The string table the app installs at start, read by the pinned numeric ids the code uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VRAndroidStringTableTest {

    @Test
    public void numericIdsInTheCodeResolveToTheirStrings() {
        Context ctx = RuntimeEnvironment.getApplication();
        VRStringTable.setStringTable(new VRAndroidStringTable(ctx));
        // VRMapDocument.getSplashText: 2131560825 (0x7f0d0979) and 2131559778 (0x7f0d0562)
        assertEquals(ctx.getString(R.string.map_splash_default), VRStringTable.loadResourceString(2131560825));
        assertEquals(R.string.map_splash_copyright, 2131559778);
        assertEquals("Map data %U", VRStringTable.loadResourceString(2131559778));
        // compass letters through the string-table codes
        assertEquals("N", VRStringTable.getString(com.normetia.viewranger.VRStringTable.VRStrN));
        assertEquals("W", VRStringTable.getString(com.normetia.viewranger.VRStringTable.VRStrW));
    }
}
