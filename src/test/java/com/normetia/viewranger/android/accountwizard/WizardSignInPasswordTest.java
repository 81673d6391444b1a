/*
 * Starts the stub server and opens the old HTTP session before each test, then drives the settings
 * wizard's sign-in form with network-call logging on. It finds the form's fields and buttons by
 * walking the view tree, types a password and clicks sign in, then pumps the looper until the
 * OkHttp provider logs the account check. The test asserts that such a line was logged and that no
 * logged line for it carries the password parameter. tearDown clears the wizard state and
 * credentials and stops the server, so the next test starts with none.
 */
package com.normetia.viewranger.android.accountwizard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.settings.DebugSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.Server;

/**
 * Signing in on the account wizard that settings open (Settings, Account), against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardSignInPasswordTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        AuthenticatedService.clearAuth();
        HttpAuth.getInstance().doAuthRequestBlocking(); // the old service's session the start opens before anyone logs in
    }

    @After
    public void tearDown() {
        VRWizardAccountFormsCommonState.ClearAll();
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /**
     * Runs at most 60 rounds, each advancing the main looper by 100 ms and sleeping 20 ms so other
     * threads can post. On timeout it returns quietly and leaves the failure to the caller's
     * assertions.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The shown fields and buttons of the form, in the order they are laid out. */
    private static void collect(View view, List<EditText> fields, List<VRRoundedButton> buttons) {
        // A hidden view's whole subtree is skipped, so the indexes the test uses count only the
        // fields and buttons a user can see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof VRRoundedButton) {
            buttons.add((VRRoundedButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields, buttons);
            }
        }
    }

    private static List<ShadowLog.LogItem> logged() {
        return ShadowLog.getLogsForTag("OkHttpClientProvider");
    }

    @Test
    public void theWizardsSignInKeepsThePasswordOutOfTheLoggedUrls() throws Exception {
        DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", true); // the debug screen's "log network calls"
        try {
            Activity activity = Robolectric.buildActivity(VRWizardAccountFromSettingsActivity.class, VRWizardAccountFromSettingsActivity.createIntent(
                    RuntimeEnvironment.getApplication(), VRWizardAccountFromSettingsActivity.FORM_SIGN_IN)).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            List<EditText> fields = new ArrayList<>();
            List<VRRoundedButton> buttons = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), fields, buttons);
            fields.get(0).setText("walker"); // e-mail address or user name
            fields.get(1).setText("hill-top-1"); // password
            String signIn = activity.getString(R.string.common_sign_in);
            // Chooses the button by its localized sign-in text rather than by position; get()
            // throws if no shown button has that text.
            buttons.stream().filter(b -> signIn.equals(b.getText())).findFirst().get().performClick();
            // Only lines that begin with digits and a space and name validateAccount.php end the
            // wait.
            waitFor(() -> logged().stream().anyMatch(item -> item.msg.matches("\\d+ .*validateAccount\\.php.*")));
        } finally {
            // Logging is switched off in finally, so a failure while filling in the form does not
            // leave it on for later tests.
            DebugSettings.getInstance().putBoolean("debugsettings_log_network_calls", false);
        }
        assertTrue("no account check logged", logged().stream().anyMatch(item -> item.msg.matches("\\d+ .*validateAccount\\.php.*")));
        assertTrue("a password in a URL", logged().stream().noneMatch(item -> item.msg.contains("validateAccount.php") && item.msg.contains("spwd=")));
    }
}
