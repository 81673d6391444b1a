package com.normetia.viewranger.ui.main.tabs.search.what3words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Server;

/**
 * The what3words screen against the stand-in of api.what3words.com (hosts file, TLS): a position
 * is shown as three words, and those words typed back give the same place.
 */
@RunWith(RobolectricTestRunner.class)
public class What3WordsActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static What3WordsActivity open(double lat, double lon) {
        return Robolectric.buildActivity(What3WordsActivity.class,
                What3WordsActivity.createIntent(RuntimeEnvironment.getApplication(), new VRLatLonCoordinate(lat, lon))).setup().visible().get();
    }

    private static String shownWords(What3WordsActivity activity) throws InterruptedException {
        EditText words = activity.findViewById(R.id.edittext);
        for (int i = 0; i < 100 && words.getText().length() == 0; i++) idle(100);
        return words.getText().toString();
    }

    /** Types the words on the screen and takes them with done; gives the screen's answer. */
    private static Intent typeWords(What3WordsActivity activity, String typed) throws InterruptedException {
        EditText words = activity.findViewById(R.id.edittext);
        words.setText(typed);
        words.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(3000);
        activity.findViewById(R.id.button_done).performClick();
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void aPositionBecomesThreeWordsAndTheTypedWordsThePosition() throws Exception {
        String address = shownWords(open(54.5686, -3.1707));
        assertTrue(address, address.matches("[a-z]+\\.[a-z]+\\.[a-z]+"));

        // Typed on the screen opened where a new user's map starts (55.79 N, 2.50 W), which shows
        // its own words, the words move it back to the first place.
        What3WordsActivity other = open(55.79, -2.50);
        assertTrue(shownWords(other).matches("[a-z]+\\.[a-z]+\\.[a-z]+"));
        Intent result = typeWords(other, address.replace('.', ' '));
        assertEquals(54.5686, result.getDoubleExtra("lat", 0), 0.001);
        assertEquals(-3.1707, result.getDoubleExtra("lon", 0), 0.001);
    }

    /** Words typed with a space before and after them, as a keyboard's suggestions leave them, give their place. */
    @Test
    public void wordsTypedWithOuterSpacesGiveTheirPlace() throws Exception {
        String address = shownWords(open(54.5686, -3.1707));
        What3WordsActivity other = open(55.79, -2.50);
        shownWords(other);
        Intent result = typeWords(other, " " + address.replace('.', ' ') + " ");
        assertEquals(54.5686, result.getDoubleExtra("lat", 0), 0.001);
        assertEquals(-3.1707, result.getDoubleExtra("lon", 0), 0.001);
    }

    @Test
    public void turningTheScreenKeepsOneWordsPanel() {
        ActivityController<What3WordsActivity> controller = Robolectric.buildActivity(What3WordsActivity.class,
                What3WordsActivity.createIntent(RuntimeEnvironment.getApplication(), new VRLatLonCoordinate(54.5686, -3.1707))).setup();
        controller.recreate(); // as on rotating the device

        int panels = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content) panels++;
        }
        assertEquals(1, panels);
    }
}
