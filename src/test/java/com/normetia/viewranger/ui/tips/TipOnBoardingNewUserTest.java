/*
 * Shows the new-user onboarding through TipsManager and the skyline onboarding dialog fragment
 * over one activity on a first run. It then checks that both dialogs are showing without a title
 * and that the main tabs are deactivated. Tapping skip on the new-user dialog must record a forced
 * close, turn the tabs back on, and stop the new-user onboarding from showing again.
 */
package com.normetia.viewranger.ui.tips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.OnboardSettings;
import com.normetia.viewranger.ui.tips.onboarding.skyline_onboarding.OnBoarding_SkylineDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * First run: the Map tab shows the new user's onboarding (TipsManager, as DefaultUiMode asks for it) and the
 * skyline onboarding (as DefaultUiMode shows it); each opens as a dialog without a title, and skip closes the
 * first for good.
 */
@RunWith(RobolectricTestRunner.class)
public class TipOnBoardingNewUserTest {

    @Test
    public void onboardingDialogsOpenOverTheMapAndSkipClosesTheNewUsersOne() {
        // The run count is set to 1, which marks a first run before the tip is asked for.
        AppSettings.getInstance().setTimesAppRun(1);
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Only the activity and the tip id carry meaning here; the other arguments are null or
        // zero.
        TipsManager.getInstance().showTip(map, TipsManager.TIP_ONBOARDING_NEW_USER, null, null, 0, 0, null);
        OnBoarding_SkylineDialog.newInstance().show(map.getSupportFragmentManager(), "New_onboarding_Skyline");
        // Idling commits both fragment transactions and shows the dialogs, so they can be found by
        // tag below.
        shadowOf(Looper.getMainLooper()).idle();

        // "TipOnBoardingNewUser" is the tag under which TipsManager's tip is looked up.
        DialogFragment newUser = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("TipOnBoardingNewUser");
        DialogFragment skyline = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("New_onboarding_Skyline");
        assertNotNull(newUser);
        assertNotNull(skyline);
        for (DialogFragment onboarding : new DialogFragment[]{newUser, skyline}) {
            assertTrue(onboarding.getDialog().isShowing());
            assertTrue(onboarding.getDialog().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        }
        // While the onboarding shows, the main tabs are reported as deactivated.
        assertTrue(TipsManager.getInstance().shouldMainTabsBeDeactivated());

        newUser.getView().findViewById(R.id.btn_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skip records the forced close, which turns the tabs back on and makes shouldShow false
        // afterwards.
        assertTrue(OnboardSettings.getInstance().getNewUserForceClosed());
        assertFalse(TipsManager.getInstance().shouldMainTabsBeDeactivated());
        assertFalse(TipOnBoardingNewUser.shouldShow());
    }
}
