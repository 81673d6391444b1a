/*
 * Entry screen fragment that picks one of three layouts from its two boolean arguments: a
 * closed-app screen when allowAccessToApp is false, a shutdown warning when showAppShutdownWarning
 * is true, and the usual onboarding otherwise. The first check wins if both apply, and missing
 * arguments mean onboarding. Button taps call back into the host, which is cast to
 * AccountActivity, or finish it. Only in onboarding mode is the background image loaded and
 * applyConfigChanges allowed to hide the top logo on short screens. The same argument test appears
 * in onCreateView and applyConfigChanges, and the two must stay in step.
 */
package com.normetia.viewranger.ui.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class AccountOutdooractiveFragment extends AccountFragment {

    ImageView mVRLogo;
    ImageView mImage1;
    Button mOAbutton;
    TextView mSkipButton;
    TextView mMyAccountButton;
    LinearLayout buttonsView;
    TextView oaTextButton;

    /**
     * Both flags go into the arguments bundle so they survive fragment re-creation. onCreateView
     * and the click handlers read them back from there.
     */
    public static AccountOutdooractiveFragment newInstance(boolean allowAccessToApp, boolean showAppShutdownWarning) {
        AccountOutdooractiveFragment fragment = new AccountOutdooractiveFragment();
        Bundle args = new Bundle();
        args.putBoolean("allowAccessToApp", allowAccessToApp);
        args.putBoolean("showAppShutdownWarning", showAppShutdownWarning);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_outdooractive, container, false);
        // From API 21 the content is pushed below the status bar. The system status_bar_height
        // dimension is used when the resource lookup finds it (id above 0); otherwise the padding
        // is 48dp.
        if (Build.VERSION.SDK_INT >= 21) {
            //On API level over 21 we have under the statusbar. this is not the perfect solution but it gets its done
            ViewGroup viewGroup = mView.findViewById(R.id.content);
            int top = ScreenUtils.dp(48);
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                top = getResources().getDimensionPixelSize(resId);
            }
            viewGroup.setPadding(0, top, 0, 0);
        }

        final TextView oaText = mView.findViewById(R.id.oa_text);
        oaTextButton = mView.findViewById(R.id.oa_button);
        buttonsView = mView.findViewById(R.id.buttonsView);

        mVRLogo = mView.findViewById(R.id.vrLogo);
        mImage1 = mView.findViewById(R.id.image1);
        mOAbutton = mView.findViewById(R.id.outdooractive_button);
        mSkipButton = mView.findViewById(R.id.skip_button);
        final TextView vrButton = mView.findViewById(R.id.viewranger_button);
        mMyAccountButton = mView.findViewById(R.id.my_account_button);

        // User coming from an outdated version of the app where VR cannot be accessed anymore.
        // Hide the top VR logo and the "Skip" button
        if (getArguments() != null && !getArguments().getBoolean("allowAccessToApp")) {
            mVRLogo.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.GONE);

            // In this mode the two-button row is replaced by the single oaTextButton, which takes
            // the same userWantsOutdooractive path as mOAbutton.
            buttonsView.setVisibility(View.GONE);
            oaTextButton.setVisibility(View.VISIBLE);

            oaTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getActivity() can be null once the fragment is detached, so the call is
                    // skipped then.
                    if (getActivity() != null) {
                        ((AccountActivity) getActivity()).userWantsOutdooractive();
                    }
                }
            });

            oaText.setText(R.string.viewranger_closed_screen);

            mView.findViewById(R.id.oaLogo).setVisibility(View.GONE);
            mView.findViewById(R.id.spacingBar3).setVisibility(View.GONE);
            // but in the meantime keep display myAccount button for logout
            mMyAccountButton.setVisibility(View.VISIBLE);
            // hide the button to get to account when already logged in, but keep it displayed when user would like to log in
            if (UserIdentity.getInstance().isUserLoggedIn()) {
                vrButton.setVisibility(View.GONE);
            } else {
                vrButton.setVisibility(View.VISIBLE);
            }

        } else if (getArguments() != null && getArguments().getBoolean("showAppShutdownWarning")) {
            // Warning mode keeps the button row, relabels mOAbutton with the download text and
            // restyles vrButton, whose click then finishes the activity instead of opening login.
            oaText.setText(getString(R.string.viewranger_shutdown_warning));
            mVRLogo.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.GONE);
            mMyAccountButton.setVisibility(View.GONE);
            mView.findViewById(R.id.oaLogo).setVisibility(View.GONE);
            mView.findViewById(R.id.spacingBar3).setVisibility(View.GONE);

            buttonsView.setVisibility(View.VISIBLE);
            mOAbutton.setText(getString(R.string.download_oa));
            vrButton.setVisibility(View.VISIBLE);
            vrButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkGreen));
            vrButton.setText(getString(R.string.account_social_signup_viewranger));
        } else {
            // Usual onboarding text
            String oa_text = getString(R.string.account_shutdown_oa_banner);
            // This runs only when the banner text has no line break of its own. The space after
            // the first occurrence of the literal word is replaced by two line breaks, which puts
            // a blank line after that word. Strings that already contain a newline are left as
            // they are.
            if (!oa_text.contains("\n")) {
                oa_text = oa_text.replaceFirst("Outdooractive ","Outdooractive\n\n");
            }
            oaText.setText(oa_text);
            mSkipButton.setVisibility(View.VISIBLE);
            vrButton.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.VISIBLE);
            oaTextButton.setVisibility(View.GONE);
            mMyAccountButton.setVisibility(View.GONE);
        }

        // Tablets get the longer skip label.
        if (ScreenUtils.isTablet()) {
            mSkipButton.setText(getString(R.string.account_social_signup_skip_long));
        } else {
            mSkipButton.setText(getString(R.string.account_create_skip_button));
        }

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host activity ends the account flow. The analytics event is logged
                // after finish, which only schedules the close.
                getActivity().finish();
                Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "OnBoarding - Skip");
            }
        });
        hideProgress();
        vrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The argument is read again at click time rather than captured, which matches the
                // branch chosen when the view was built.
                if (getArguments() != null && getArguments().getBoolean("showAppShutdownWarning")) {
                    requireActivity().finish();
                } else {
                    ((AccountActivity) getActivity()).userWantsToLogin();
                }
            }
        });
        mOAbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((AccountActivity) getActivity()).userWantsOutdooractive();
                }
            }
        });

        // This button is visible only in the closed-app mode, per the branches above, and leads to
        // AccountOptionsActivity, where the logout button lives.
        mMyAccountButton.setOnClickListener(v -> startActivity(AccountOptionsActivity.createIntent(getActivity())));

        // Background image and logo sizing are applied only in onboarding mode (no arguments, or
        // access allowed without the warning). The other modes hide both image views instead.
        if (getArguments() ==  null ||
                (getArguments().getBoolean("allowAccessToApp") && !getArguments().getBoolean("showAppShutdownWarning"))) {
            applyConfigChanges();
            loadBackgroundImages();
        } else {
            mImage1.setVisibility(View.GONE);
            mView.findViewById(R.id.image2).setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadBackgroundImages() {
        //Load and display background images
        Bitmap bitmap1 = loadBackgroundImage(R.drawable.splash_onboarding_1c);
        mImage1.setImageBitmap(bitmap1);
    }

    /**
     * The sample size is the integer quotient of 1920 divided by the largest screen side. A side
     * of 1080 gives 1 (full size), 720 gives 2 (half size), and a side above 1920 gives 0, which
     * BitmapFactory treats like 1. When the side is under 1920, the decoded bitmap is then scaled
     * to a square of that side.
     */
    private Bitmap loadBackgroundImage(int id) {
        int largestSize = ScreenUtils.getLargestSize();
        int maxSize = 1920;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = (int) Math.floor(maxSize / largestSize);
        Bitmap bitmap = BitmapFactory.decodeResource(VRApplication.getAppContext().getResources(), id, options);
        if (largestSize < maxSize) {
            bitmap = Bitmap.createScaledBitmap(bitmap, largestSize, largestSize, true);
        }
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on resume so the logo matches the current window height.
        applyConfigChanges();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applied before super, on each configuration change this fragment receives, such as a
        // rotation that changes the screen height.
        applyConfigChanges();
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfigChanges() {
        // Same mode test as in onCreateView: the closed-app and warning modes return early, which
        // leaves the logo visibility set there.
        if (getArguments() !=  null &&
                (!getArguments().getBoolean("allowAccessToApp") || getArguments().getBoolean("showAppShutdownWarning"))) {
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Pixels divided by density give the height in dp, and the cut is 490 dp. 1280 px at
        // density 2.0 is 640 dp and keeps the logo, while 800 px at 2.0 is 400 dp and hides it.
        float height = size.y / ScreenUtils.getDensity();

        if (height < 490) {
            mVRLogo.setVisibility(View.GONE);
        } else {
            mVRLogo.setVisibility(View.VISIBLE);
        }
    }
}
