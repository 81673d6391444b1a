package com.normetia.viewranger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

/** Account login on the login page against the local server: right and wrong password. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    private static AccountActivity logIn(String user, String password) throws InterruptedException {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.createIntent(RuntimeEnvironment.getApplication(), AccountActivity.Page.AccountLogin)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.email)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit_button).performClick();
        for (int i = 0; i < 60 && !(UserIdentity.getInstance().isUserLoggedIn() && shown(activity) instanceof AccountSyncFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return activity;
    }

    private static Fragment shown(AccountActivity activity) {
        Fragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            last = f;
        }
        return last;
    }

    @Test
    public void loginWithTheRightPasswordStoresTheAccount() throws Exception {
        AccountActivity activity = logIn("walker", "hill-top-1");
        assertTrue(UserIdentity.getInstance().isUserLoggedIn());
        assertEquals("walker", UserIdentity.getInstance().getUsername());
        assertTrue(shown(activity) instanceof AccountSyncFragment);
    }

    @Test
    public void aWrongPasswordLeavesTheUserLoggedOut() throws Exception {
        AccountActivity activity = logIn("walker", "wrong-password");
        assertFalse(UserIdentity.getInstance().isUserLoggedIn());
        assertTrue(shown(activity) instanceof AccountCreateAndLoginFragment);
        assertEquals(activity.getString(R.string.account_login_error_wrongpass),
                ((TextView) activity.findViewById(R.id.password_error)).getText().toString());
    }
}
