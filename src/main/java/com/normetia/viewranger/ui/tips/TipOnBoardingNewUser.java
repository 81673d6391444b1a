/*
 * Runs the onboarding pages in a dialog that cannot be cancelled, and keeps a static flag that is
 * true from view creation until close or view destruction; isShowing exposes that flag to the rest
 * of the package. The LAYOUTS array drives the pager adapter, the label on the next button, and
 * the point at which next closes instead of advancing. close sets the force-closed setting that
 * shouldShow reads together with the app run count.
 */
package com.normetia.viewranger.ui.tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.OnboardSettings;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_DialogSize;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_PagerAdapter;
import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_PagerModel;

/**
 * The onboarding pager shown to a new user on the first run, over the map tab. While it shows, the
 * main tabs are deactivated (TipsManager.shouldMainTabsBeDeactivated). Closing it, by its done or
 * skip button, stores that it was seen.
 */
public class TipOnBoardingNewUser extends DialogFragment {

    /**
     * The pages, in order; the array's length decides when the next button reads done and closes.
     * With the single entry here, page 0 is already the last page, so the button starts as done
     * and its first tap closes the dialog.
     */
    private static final int[] LAYOUTS = new int[]{
            R.layout.welcome_slide_newusers_mapoptions,
    };

    /**
     * Static so that TipsManager can check it without a fragment instance; it is set in
     * onViewCreated and cleared in both close and onDestroyView.
     */
    private static boolean sShowing;

    /**
     * True on the first run of the app until the new user has closed the onboarding.
     */
    public static boolean shouldShow() {
        // A run count of 0 or 1 counts as the first run, so a second launch stops the onboarding
        // even if the user never closed it.
        return AppSettings.getInstance().getTimesAppRun() <= 1
                && !OnboardSettings.getInstance().getNewUserForceClosed();
    }

    static boolean isShowing() {
        return sShowing;
    }

    public static TipOnBoardingNewUser newInstance() {
        return new TipOnBoardingNewUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this call sits in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_welcome, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back presses and taps outside the dialog cannot close it, so only the two buttons end
        // it, and both go through close.
        setCancelable(false);
        sShowing = true;

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        final Button btnNext = (Button) view.findViewById(R.id.btn_next);
        Button btnSkip = (Button) view.findViewById(R.id.btn_skip);

        OnBoarding_PagerModel.setLength(LAYOUTS.length);
        viewPager.setAdapter(new OnBoarding_PagerAdapter(getActivity(), LAYOUTS));
        // The page-change listener fires only when the page changes, so the first page's label has
        // to be set by hand.
        updateNextButton(btnNext, 0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(btnNext, position);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = viewPager.getCurrentItem() + 1;
                if (next < LAYOUTS.length) {
                    viewPager.setCurrentItem(next);
                } else {
                    close();
                }
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        OnBoarding_DialogSize.getMapsDialogSize(getActivity(), getDialog());
    }

    @Override
    public void onDestroyView() {
        // Clears the flag even when the dialog goes away without close, such as when its activity
        // is destroyed, so that TipsManager does not keep seeing it as showing.
        sShowing = false;
        super.onDestroyView();
    }

    private void updateNextButton(Button btnNext, int position) {
        btnNext.setText(position == LAYOUTS.length - 1
                ? R.string.onboarding_main_button_done : R.string.onboarding_main_button_next);
    }

    private void close() {
        OnboardSettings.getInstance().setNewUserForceClosed(true);
        OnboardSettings.getInstance().setDontShowAgain(true);
        // Dropped at once rather than waiting for onDestroyView, so a showTip call made before the
        // view is torn down already sees the dialog as gone.
        sShowing = false;
        // Unlike dismiss, this does not throw when the tap lands after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }
}
