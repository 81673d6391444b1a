/*
 * Checks that an activation code the stub server refuses leaves the activation dialog open with
 * its error and starts no other screen. setUp starts the server, sets credentials, clears cached
 * auth and blocks until the auth observable yields its first value, so the user is logged in
 * before any screen opens. It also sets the device and model that make the activation row appear.
 * The test taps the row, types a code, presses the positive button and polls until the error view
 * becomes visible.
 */
package com.normetia.viewranger.ui.bullitt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.ui.account.AccountOptionsActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/** On the device the bundle is for, a code that the server won't activate: the dialog stays open with the refusal and no map list opens. */
@RunWith(RobolectricTestRunner.class)
public class BullittActivationDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        // Cached auth is cleared first so the blocking login below runs against this test's
        // server.
        AuthenticatedService.clearAuth();
        BullittService.getInstance().getAuthObservable().toBlocking().first(); // the login the app makes while it starts
        // These must be set before AccountOptionsActivity is built, because the test then requires
        // the row to be shown and laid out.
        ShadowBuild.setDevice("LRExplore"); // the maker's device the activation row is for
        ShadowBuild.setModel("Land Rover Explore");
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void codeRefusedByServerShowsErrorAndOpensNoMapList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountOptionsActivity activity = Robolectric.buildActivity(AccountOptionsActivity.class, AccountOptionsActivity.createIntent(app)).setup().visible().get();
        View row = activity.findViewById(R.id.accountoptions_bullitt_activation);
        assertTrue(row.isShown() && row.getHeight() > 0);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The body is captured before the click so the error view can be read from the same dialog
        // afterwards.
        View body = dialog.getCustomView();
        ((EditText) body.findViewById(R.id.activationCode)).setText("ABCDE12345");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TextView error = body.findViewById(R.id.errormessage);
        // Polls up to 50 rounds of a 50 ms sleep plus a 100 ms looper advance.
        for (int i = 0; i < 50 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(View.VISIBLE, error.getVisibility());
        // the server refuses an unknown code (HTTP 422)
        assertEquals(app.getString(R.string.bullitt_activate_product_dialog_error), error.getText().toString());
        assertTrue(dialog.isShowing());
        // A null next started activity means the refusal did not open the map list or any other
        // screen from this activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
