/*
 * Tests account flows against a local stub server through Robolectric-built activities, with state
 * shared through the UserIdentity and AuthenticatedService instances and the server's own stored
 * state. setUp creates the manifest's content providers, starts the server, clears auth and opens
 * a session, and tearDown undoes the identity, auth and server. Most tests go through logIn, which
 * types into the login page, submits, and polls with waitFor until the user is logged in and the
 * sync fragment shows. Tests then check UserIdentity, the shown fragment, dialogs, logged network
 * calls or the server's user data, which they read while holding the lock on Server.state().
 */
package com.normetia.viewranger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.PoiService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.poi.GetPoiApiResponseModel;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.settings.DebugSettings;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.Server;

/**
 * The account against the local server: sign up with a taken address, log in on the login page (right and wrong
 * password), then the account screen and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Android creates the manifest's content providers as the process starts; Robolectric leaves that out
        Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS is what fills the providers array; each entry's name is loaded by
        // Class.forName and cast to a ContentProvider class.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            // Passing the ProviderInfo to create gives each provider the manifest entry it was
            // declared with.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        // The server has to be up before the session request below, which goes to it.
        Server.start(Server.DEFAULT_PORT);
        // Drops any auth left from an earlier test so the session and later logins start without a
        // token.
        AuthenticatedService.clearAuth();
        HttpAuth.getInstance().doAuthRequestBlocking(); // the old service's session the start opens before anyone logs in (VRStartupActivity.checkHttp)
    }

    @After
    public void tearDown() {
        // UserIdentity is a shared instance, so the stored username and password are cleared here
        // or the next test would start with them.
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /**
     * Runs at most 60 rounds: 60 × 100 ms = 6 s of main-looper time and 60 × 20 ms = 1.2 s of real
     * sleep, which lets background network threads answer. It returns quietly when time runs out,
     * so callers assert the condition themselves.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns once the wait ends, whether or not the login worked, which lets the wrong-password
     * test inspect the failed state.
     */
    private static AccountActivity logIn(String user, String password) throws InterruptedException {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.createIntent(RuntimeEnvironment.getApplication(), AccountActivity.Page.AccountLogin)).setup().visible().get();
        // Idling the main looper lets queued layout work run before the view heights below are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // the login page as it is drawn: fields and a labelled button with a height
        for (int id : new int[] {R.id.email, R.id.password, R.id.submit_button}) {
            assertTrue(activity.findViewById(id).getHeight() > 0);
        }
        assertFalse(((TextView) activity.findViewById(R.id.submit_button)).getText().toString().isEmpty());
        ((TextView) activity.findViewById(R.id.email)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit_button).performClick();
        // Being logged in is not enough on its own; the wait also needs the sync fragment to be on
        // screen.
        waitFor(() -> UserIdentity.getInstance().isUserLoggedIn() && shown(activity) instanceof AccountSyncFragment);
        return activity;
    }

    /**
     * Takes the last fragment in the manager's list as the one on screen, or null when the list is
     * empty.
     */
    private static Fragment shown(AccountActivity activity) {
        Fragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            last = f;
        }
        return last;
    }

    @Test
    public void signUpWithATakenAddressOffersToLogIn() throws Exception {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, AccountActivity.createIntent(
                RuntimeEnvironment.getApplication(), AccountActivity.Page.AccountCreateByEmail)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.email)).setText("rambler@example.test"); // rambler's address in users.json
        ((TextView) activity.findViewById(R.id.password)).setText("new-path-5");
        activity.findViewById(R.id.submit_button).performClick();
        String offer = activity.getString(R.string.account_create_ask_login);
        // The type check comes before the cast, and the dialog must still be showing and carry the
        // ask-login text to count.
        BooleanSupplier offered = () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && offer.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        waitFor(offered);
        // waitFor does not fail on timeout, so the condition is checked again here.
        assertTrue("no offer to log in", offered.getAsBoolean());
    }

    @Test
    public void loginWithTheRightPasswordStoresTheAccount() throws Exception {
        AccountActivity activity = logIn("walker", "hill-top-1");
        assertTrue(UserIdentity.getInstance().isUserLoggedIn());
        assertEquals("walker", UserIdentity.getInstance().getUsername());
        assertTrue(shown(activity) instanceof AccountSyncFragment);
        // The user id arrives after the login itself, so it gets its own wait before being
        // compared.
        waitFor(() -> UserIdentity.getInstance().getUserId() != 0);
        assertEquals(1, UserIdentity.getInstance().getUserId()); // walker's id in users.json
    }

    @Test
    public void theLoginKeepsThePasswordOutOfTheLoggedUrls() throws Exception {
        // Turns on logging of network calls so the requests show up under the OkHttpClientProvider
        // tag; the finally block turns it off so later tests do not log.
        DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", true); // the debug screen's "log network calls"
        try {
            logIn("walker", "hill-top-1");
            waitFor(() -> UserIdentity.getInstance().getUserId() != 0); // the old service's session for walker
        } finally {
            DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", false);
        }
        assertEquals(1, UserIdentity.getInstance().getUserId());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("OkHttpClientProvider");
        // Checking that the call was logged at all keeps the check below from passing only because
        // nothing was logged.
        assertTrue("no session logged", logged.stream().anyMatch(item -> item.msg.contains("authenticateUser2.php")));
        assertTrue("a password in a URL", logged.stream().noneMatch(item -> item.msg.contains("authenticateUser2.php") && item.msg.contains("spwd=")));
    }

    @Test
    public void theAccountCheckKeepsThePasswordOutOfTheLoggedUrls() throws Exception {
        DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", true); // the debug screen's "log network calls"
        try {
            logIn("walker", "hill-top-1"); // the account check, then its "add this device" option
        } finally {
            DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", false);
        }
        assertTrue(UserIdentity.getInstance().isUserLoggedIn());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("OkHttpClientProvider");
        // Same pairing as the login test: first prove the account check was logged, then that none
        // of its logged URLs carry spwd=.
        assertTrue("no account check logged", logged.stream().anyMatch(item -> item.msg.contains("validateAccount.php")));
        assertTrue("a password in a URL", logged.stream().noneMatch(item -> item.msg.contains("validateAccount.php") && item.msg.contains("spwd=")));
    }

    @Test
    public void aWrongPasswordLeavesTheUserLoggedOut() throws Exception {
        // With a wrong password, logIn's wait runs its full 60 rounds and returns with the user
        // still logged out.
        AccountActivity activity = logIn("walker", "wrong-password");
        assertFalse(UserIdentity.getInstance().isUserLoggedIn());
        assertTrue(shown(activity) instanceof AccountCreateAndLoginFragment);
        // The error text must be the wrong-password string, shown in the password field's error
        // view.
        assertEquals(activity.getString(R.string.account_login_error_wrongpass),
                ((TextView) activity.findViewById(R.id.password_error)).getText().toString());
    }

    /** The profile form with only a first name: that name is saved, the last name left as it was. */
    @Test
    public void aFirstNameAloneIsSaved() throws Exception {
        // The profile form updates an existing account, so walker logs in first.
        logIn("walker", "hill-top-1");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.createIntentForProfileUpdate(RuntimeEnvironment.getApplication())).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.firstname)).setText("Winifred");
        ((TextView) activity.findViewById(R.id.lastname)).setText("");
        activity.findViewById(R.id.submit_button).performClick();
        // The form closes itself after a successful save; the assert that follows fails if that
        // did not happen within the wait.
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // The server's stored user is read while holding the lock on its state object.
        synchronized (Server.state()) {
            assertEquals("Winifred", Server.state().userByName("walker").get("firstName"));
            // The last name stays Walker even though the field was emptied, so an empty last name
            // does not overwrite the stored one.
            assertEquals("Walker", Server.state().userByName("walker").get("lastName"));
        }
    }

    /** An hour on: every token the server gave has expired. */
    private static void expireEveryToken() {
        // Writes 0 into every token's expires entry while holding the state's lock.
        synchronized (Server.state()) {
            for (Map<String, Object> t : Server.state().tokens.values()) {
                t.put("expires", 0L);
            }
        }
    }

    @Test
    public void afterTheServersTokenExpiresTheUserInfoLogsInAgain() throws Exception {
        logIn("walker", "hill-top-1");
        expireEveryToken();
        // the login's own request for the user (GET /me through the cache): a 401, then a new login, then the user
        User user = UserIdentity.getInstance().updateUserInfo().toBlocking().first();
        assertTrue("no user", user != null);
        assertEquals("walker", user.username);
    }

    @Test
    public void afterTheServersTokenExpiresARequestOutsideTheCacheLogsInAgain() throws Exception {
        logIn("walker", "hill-top-1");
        expireEveryToken();
        // the POI sync's request (GET /pois, not through the cache): a 401, then a new login, then the POIs
        GetPoiApiResponseModel pois = new PoiService().getPoisAndDeletions(CacheService.CacheMode.NETWORK_ONLY).toBlocking().first();
        assertTrue("no POIs", pois != null);
    }

    @Test
    public void anotherAccountsLoginShowsItsCreditsThenLogsOut() throws Exception {
        logIn("walker", "hill-top-1");
        // The second logIn runs while walker is still logged in, so what follows checks that
        // rambler's session replaced walker's.
        logIn("rambler", "valley-2"); // the account screen's log in, with walker still logged in
        AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class,
                AccountOptionsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        TextView credits = options.findViewById(R.id.credits_text);
        waitFor(() -> credits.getText().length() > 0);
        // rambler's credits (0; walker has 12), asked with the old service's session
        String number = credits.getText().toString().replaceAll("[^0-9.]", "");
        assertTrue(credits.getText().toString(), !number.isEmpty() && Double.parseDouble(number) == 0);

        options.findViewById(R.id.accountoptions_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(UserIdentity.getInstance().isUserLoggedIn());
        assertEquals(0, UserIdentity.getInstance().getUserId());
        // After log out the screen switches to the not-logged-in state, with a login button that
        // has been laid out.
        assertEquals(View.VISIBLE, options.findViewById(R.id.state_not_logged_in).getVisibility());
        assertTrue(options.findViewById(R.id.accountoptions_login).getHeight() > 0);
    }

    /** A session the server refuses: the account screen closes and opens the login, on the main thread. */
    @Test
    public void aRefusedSessionOpensLoginOnTheMainThread() throws Exception {
        logIn("walker", "hill-top-1");
        // The stored password no longer matches the server's, and clearing auth forces the next
        // request to authenticate with it.
        UserIdentity.getInstance().setPassword("changed-elsewhere"); // the server now refuses the stored password
        AuthenticatedService.clearAuth();
        Thread[] startedOn = new Thread[1];
        // The monitor records the thread each activity start happens on; returning null lets the
        // start go ahead as normal.
        Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                startedOn[0] = Thread.currentThread();
                return null;
            }
        };
        InstrumentationRegistry.getInstrumentation().addMonitor(monitor);
        AccountOptionsActivity options = Robolectric.buildActivity(AccountOptionsActivity.class,
                AccountOptionsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        // At most 100 rounds, giving 10 s of looper time and 5 s of real sleep, enough to pass the
        // delayed check.
        for (int i = 0; i < 100 && startedOn[0] == null; i++) { // the check acts two seconds after the reply
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The monitor is removed so it does not outlive this test.
        InstrumentationRegistry.getInstrumentation().removeMonitor(monitor);
        assertTrue(options.isFinishing());
        assertEquals(AccountActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // The login must have been started from the main looper's thread, not from a network
        // thread.
        assertEquals(Looper.getMainLooper().getThread(), startedOn[0]);
    }
}
