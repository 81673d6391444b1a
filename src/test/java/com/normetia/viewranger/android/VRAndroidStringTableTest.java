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
        // ids VRMapDocument.getSplashText passes as numbers; aapt must keep them (public.xml)
        assertEquals(2131560825, R.string.map_splash_default);
        assertEquals(ctx.getString(R.string.map_splash_default), VRStringTable.loadResourceString(2131560825));
        assertEquals(2131559778, R.string.map_splash_copyright);
        assertEquals("Map data %U", VRStringTable.loadResourceString(2131559778)); // %U: the copyright holder
        // compass letters through the string-table codes
        assertEquals("N", VRStringTable.getString(com.normetia.viewranger.VRStringTable.VRStrN));
        assertEquals("W", VRStringTable.getString(com.normetia.viewranger.VRStringTable.VRStrW));
    }
}
