package com.normetia.viewranger.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Server;

/** Naming a map area before it is saved: the screen shows the layer from the server's list and Save hands back the typed name. */
@RunWith(RobolectricTestRunner.class)
public class MapRenameActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void saveReturnsTypedNameForTheLayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as the start checks load it; a fetch that failed shortly before (another test without the server) is retried after 5 s
        for (int i = 0; i < 80 && OnlineMaps.getOnlineMaps(true).timeout(30, TimeUnit.SECONDS).toBlocking().first() == null; i++) {
            Thread.sleep(100);
        }
        MapRenameActivity activity = Robolectric.buildActivity(MapRenameActivity.class,
                MapRenameActivity.createIntent(app, 634, 5L * 1024 * 1024, new VRLatLonCoordinate(54.45, -3.21))).setup().get();
        TextView details = activity.findViewById(R.id.details);
        for (int i = 0; i < 100 && details.getText().length() == 0; i++) {
            Thread.sleep(50); // the layer list is fetched on another thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Local landscape", details.getText().toString());

        ((EditText) activity.findViewById(R.id.name)).setText("Borrowdale walk");
        shadowOf(activity).clickMenuItem(R.id.save);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Borrowdale walk", shadow.getResultIntent().getStringExtra("result_name"));
    }
}
