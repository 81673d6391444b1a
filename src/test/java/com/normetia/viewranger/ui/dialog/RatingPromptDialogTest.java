package com.normetia.viewranger.ui.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivityTest;
import com.normetia.viewranger.ui.main.MainActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.Server;

/**
 * The rating prompt of a long-time user (35 days, 24 runs) whose GPX import brought 3 tracks of 10 points and
 * 15 minutes or more and 3 routes (score 6): the start's check sends these to the server, and on Wi-Fi a tap
 * on the Profile tab shows the prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    /** A track of 12 points 2 minutes apart (22 minutes) and a route of 2 points, both at Keswick. */
    private static String trackAndRoute(int n) {
        StringBuilder gpx = new StringBuilder("<trk><name>Walk ").append(n).append("</name><trkseg>");
        for (int i = 0; i < 12; i++) {
            gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.4f\" lon=\"-3.1347\"><time>2024-05-0%dT10:%02d:00Z</time></trkpt>",
                    54.6013 + i * 0.001, n, i * 2));
        }
        return gpx.append("</trkseg></trk><rte><name>Route ").append(n).append("</name><rtept lat=\"54.5826\" lon=\"-3.1691\"/>"
                + "<rtept lat=\"54.5686\" lon=\"-3.1707\"/></rte>").toString();
    }

    private static boolean promptShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_remind) != null;
    }

    @Test
    public void longTimeUserWithTracksAndRoutesGetsThePromptOnTheProfileTab() throws Exception {
        AppSettings.getInstance().setTimesAppRun(23); // VRStartupActivity counts each start in both; this one makes 24
        AppSettings.getInstance().setRatingPromptTimesAppRun(23);
        AppSettings.getInstance().setRatingPromptInstallationDate(System.currentTimeMillis() - 35 * 24L * 3600L * 1000L);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
        for (int n = 1; n <= 3; n++) {
            gpx.append(trackAndRoute(n));
        }
        ExternalIntentsActivityTest.importGpxFromFileManager("walks.gpx", gpx.append("</gpx>\n").toString());
        WifiInfo wifi = ShadowWifiInfo.newInstance(); // the phone is on Wi-Fi
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        MainActivity main = PhoneStartTest.openMainScreen();
        View profileTab = ((ViewGroup) PhoneStartTest.mainTabs(main).getChildAt(0)).getChildAt(2); // Profile
        // the start's check waits 3 s before it scores the usage and asks the server
        for (int i = 0; i < 100 && !promptShown(); i++) {
            Thread.sleep(100);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                profileTab.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
            }
            PhoneStartTest.runLooper();
        }
        assertTrue("no rating prompt", promptShown());
    }
}
