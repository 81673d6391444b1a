/*
 * Builds the first onboarding screen. It wires the skip, login, signup and social sign-in buttons
 * to the hosting AccountActivity, and runs a three-page text pager whose scroll position
 * cross-fades three stacked background images. onCreateView works in a set order: it looks up the
 * views, applies the height-based layout, creates the social buttons and pager adapter, installs
 * the touch delegate and loads the images. The first image is decoded on the main thread; the
 * other two are decoded on a CPU scheduler and delivered back on the main thread. The height
 * checks run again on resume and on configuration changes, and a root-level touch delegate
 * forwards touches on the content area to the pager.
 */
package com.normetia.viewranger.ui.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.account.SlidingSplashView.TextViewPagerAdapter;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The opening start screen of our onboarding process.
 * <p>
 * Allow users to either press Login or Signup, and also allow users to use social logins.
 */
public class AccountStartFragment extends AccountFragment implements ViewPager.OnPageChangeListener {

    /**
     * Three stacked backgrounds; onPageScrolled sets their alpha so the image for the current
     * message shows through.
     */
    ImageView mImage1;
    ImageView mImage2;
    ImageView mImage3;
    ViewPager mTextViewPager;
    TextView mContinueText;
    ImageView mVRLogo;
    View mSeparatorLineView;
    View mButtonsView;
    View mSpacingBar2;
    View mSpacingForLandscape;
    TextView mSkipButton;
    /**
     * Created in initSocialButtons, so it is still null during the first applyConfigChanges call
     * from onCreateView.
     */
    TextViewPagerAdapter mTextViewPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; every lookup and helper below reads the
        // root kept in mView.
        mView = inflater.inflate(R.layout.fragment_account_start, container, false);

        mImage1 = mView.findViewById(R.id.image1);
        mImage2 = mView.findViewById(R.id.image2);
        mImage3 = mView.findViewById(R.id.image3);
        mTextViewPager = mView.findViewById(R.id.textViewPager);
        // There are three message pages, so a limit of five keeps every page created and none is
        // rebuilt while swiping.
        mTextViewPager.setOffscreenPageLimit(5);
        mContinueText = mView.findViewById(R.id.continueWithText);
        mVRLogo = mView.findViewById(R.id.vrLogo);
        mSeparatorLineView = mView.findViewById(R.id.separatorLineView);
        mView.findViewById(R.id.social_buttons_view);
        mSpacingForLandscape = mView.findViewById(R.id.spacingForLandscape);
        mSpacingBar2 = mView.findViewById(R.id.spacingBar2);
        mButtonsView = mView.findViewById(R.id.buttonsView);

        // Pad the content below the status bar, falling back to 48dp if its height is unknown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View materialDesignContentView = mView.findViewById(R.id.content);
            int dpTopDefaultPadding = ScreenUtils.dp(48);
            int resourceId = getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform has no such dimen, and that selects the
            // 48dp fallback.
            int dpStatusBar = (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : dpTopDefaultPadding;
            materialDesignContentView.setPadding(0, dpStatusBar, 0, 0);
        }

        mSkipButton = mView.findViewById(R.id.skip_button);
        // Tablets get the longer skip label; phones get the short one.
        if (ScreenUtils.isTablet()) {
            mSkipButton.setText(getString(R.string.account_social_signup_skip_long));
        } else {
            mSkipButton.setText(getString(R.string.account_create_skip_button));
        }
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish(); // closes the entire account flow
                // finish() only schedules the activity's teardown, so this event is still logged
                // after it.
                Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "OnBoarding - Skip");
            }
        });

        // We shouldn't be loading indefinitely here
        hideProgress();

        mView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountActivity) getActivity()).userWantsToLogin();
            }
        });

        mView.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountActivity) getActivity()).userWantsToSignUp();
            }
        });


        // Order matters: applyConfigChanges runs before initSocialButtons creates the pager
        // adapter, so its adapter refresh is skipped here. initTouchDelegate and
        // loadBackgroundImages rely on the views looked up above.
        applyConfigChanges();
        initSocialButtons();

        initTouchDelegate();

        loadBackgroundImages();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Smart Lock sign-in is requested only once the activity exists, and this fragment is
        // passed along with it; a wrong-password result is handled in handleError.
        super.onActivityCreated(savedInstanceState);

        ((AccountActivity) getActivity()).pleaseDoSmartLockSignIn(this);
    }

    /**
     * Gives the content root a touch delegate aimed at the text pager, so swipes across the screen
     * page through the messages.
     */
    private void initTouchDelegate() {
        final View viewPager = mView.findViewById(R.id.textViewPager);
        final View rootView = mView.findViewById(R.id.content);

        // Extend the touch area well beyond the bounds of the ViewPager so that it is easier to target.
        final int maxSize = 20000;
        // This rectangle runs from (0,0) to (20000,20000) in the root's coordinates, so an
        // ACTION_DOWN anywhere on a normal screen targets the pager.
        Rect bounds = new Rect(0, 0, maxSize, maxSize);

        rootView.setTouchDelegate(new ViewPagerTouchDelegate(bounds, viewPager));
    }

    private void loadBackgroundImages() {
        // Show the first image right away; the others are decoded in the background.
        Bitmap firstImage = loadBackgroundImage(R.drawable.splash_onboarding_1c);
        mImage1.setImageBitmap(firstImage);
        // Targets for the two bitmaps decoded in the background, in the same order as the ids
        // array below.
        final ImageView images[] = new ImageView[2];
        images[0] = mImage2;
        images[1] = mImage3;


        // The source emits each decoded bitmap on the CPU scheduler; observeOn moves delivery to
        // the main thread, where the ImageViews may be updated.
        Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                int ids[] = {R.drawable.splash_onboarding_2c, R.drawable.splash_onboarding_3c};

                for (int i = 0; i <= 1; i++) {
                    // A decode is skipped once the activity is gone or finishing, so leaving the
                    // screen stops further work; onCompleted still fires.
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        subscriber.onNext(loadBackgroundImage(ids[i]));

                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    // Index into images. It advances only when a bitmap is applied, so the bitmaps
                    // land on image 2 and then image 3.
                    int count = 0;

                    @Override
                    public void call(Bitmap bitmap) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            images[count].setImageBitmap(bitmap);
                            count++;
                        }
                    }
                }, new Action1<Throwable>() {
                    // A decode error is swallowed and the remaining ImageViews are not set.
                    @Override
                    public void call(Throwable throwable) {
                        // Noop.
                    }
                });

    }

    /**
     * Decodes a drawable subsampled by 1920 divided by the largest screen side, then scales it to
     * a square of that side when the side is under 1920px. Example: a side of 800 gives 1920/800 =
     * 2 by integer division (the floor changes nothing), so it decodes at half size and resizes to
     * 800x800. A side of 2560 gives 0, which BitmapFactory treats as no subsampling.
     */
    private Bitmap loadBackgroundImage(int resource) {
        int largestSizePx = ScreenUtils.getLargestSize();
        int factor = (int) Math.floor(1920 / largestSizePx);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = factor;

        Bitmap bitmap = BitmapFactory.decodeResource(VRApplication.getAppContext().getResources(),
                 resource, options);

        if (largestSizePx < 1920) {
            bitmap = Bitmap.createScaledBitmap(bitmap, largestSizePx,
                        largestSizePx,true);
        }

        return bitmap;
    }

    /**
     * Wires Facebook, Google and Apple sign-in, sizes the Facebook button by whether Apple is
     * offered, then sets up the message pager and its dot indicator.
     */
    private void initSocialButtons() {
        View facebookButton = mView.findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing this fragment lets the login helper report back to it. The success
                // callback is empty, so only failure acts here: it hides progress and shows the
                // error details dialog.
                Observable<Void> observable = AccountLoginUtils.loginUserUsingFacebook((AccountActivity) getActivity(), AccountStartFragment.this, null);

                // handle the result here on the main thread, since the callback to the above can be on a different thread.
                observable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideProgress();
                                UnknownErrorDetailsDialog.show(getActivity(), throwable);
                            }
                        });
            }
        });
        View googleButton = mView.findViewById(R.id.google_button);
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mView.getContext());
        // The button is hidden only when Play services are unavailable and the store flag equals
        // 11; otherwise it stays visible, and it gets a listener either way.
        if (result != ConnectionResult.SUCCESS) {
            if (VRConfigure.getAppStoreFlag() == 11) {
                // Hide the Google button if Play services are unavailable on this store build
                googleButton.setVisibility(View.GONE);
            }
        }
        googleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Progress is shown before Google sign-in starts, and the error handler clears it.
                showProgress(getString(R.string.account_login_message_loggingin));
                Observable<Void> observable = AccountLoginUtils.loginUserUsingGoogle((AccountActivity) getActivity(), AccountStartFragment.this, null);
                // handle the result here on the main thread, since the callback to the above can be on a different thread.
                observable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideProgress();
                                UnknownErrorDetailsDialog.show(getActivity(), throwable);
                            }
                        });
            }
        });

        View appleButton = mView.findViewById(R.id.apple_button);
        // Without Apple, Facebook wraps its content with weight 0; with Apple, Facebook gets zero
        // width and weight 1, so its width comes from the row's weights.
        if (!AccountLoginUtils.supportAppleSignIn()) {
            if (appleButton != null) {
                appleButton.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0;
            if (facebookButton != null) {
                facebookButton.setLayoutParams(params);
            }
        } else {
            if (appleButton != null) {
                appleButton.setVisibility(View.VISIBLE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            if (facebookButton != null) {
                facebookButton.setLayoutParams(params);
            }
        }

        if (appleButton != null) {
            appleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click after detach has no activity for the cast or the dialog, so it is
                    // ignored.
                    if (getActivity() == null) {
                        return;
                    }
                    showProgress(getString(R.string.account_login_message_loggingin));

                    AccountLoginUtils.showAppleSignInDialog(getContext(), getFragmentManager(), new AppleSignInCallBack() {

                        @Override
                        public void signInSuccess(String authCode) {
                            // Progress is cleared as soon as the dialog answers; a null or empty
                            // code ends the flow with no login call.
                            hideProgress();
                            if (authCode != null && !authCode.isEmpty()) {
                                Observable<Void> observable = AccountLoginUtils.loginUserUsingApple((AccountActivity) getActivity(), AccountStartFragment.this, authCode);

                                // handle the result here on the main thread, since the callback to the above can be on a different thread.
                                observable.observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<Void>() {
                                            @Override
                                            public void call(Void aVoid) {
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                hideProgress();
                                                UnknownErrorDetailsDialog.show(getActivity(), throwable);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void signInFailure(Throwable aThrowable) {
                            hideProgress();
                            UnknownErrorDetailsDialog.show(getActivity(), aThrowable);
                        }

                        @Override
                        public void signInCancelled() {
                            // A cancelled sign-in only clears progress and shows no error dialog.
                            hideProgress();
                        }
                    });
                }
            });
        }

        // Three message strings make three pages, matching the three backgrounds cross-faded in
        // onPageScrolled.
        mTextViewPagerAdapter = new TextViewPagerAdapter(getContext());
        mTextViewPagerAdapter.setTextResources(new int[]{R.string.account_social_onboarding_message1,
                R.string.account_social_onboarding_message2,
                R.string.account_social_onboarding_message3});
        mTextViewPager.setAdapter(mTextViewPagerAdapter);
        mTextViewPager.addOnPageChangeListener(this);

        // connect text to slideshow
        TabLayout tabDots = mView.findViewById(R.id.tabDots);
        // Passing true makes the dots follow adapter changes, such as the notifyDataSetChanged
        // calls in applyConfigChanges.
        tabDots.setupWithViewPager(mTextViewPager, true);

    }

    /**
     * Cross-fades the background images while the text pager is scrolled.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the swipe, and positionOffset is its progress from 0
        // toward 1. Example: position 0 at offset 0.25 gives image1 alpha 0.75, image2 0.25 and
        // image3 0. An offset of 0 is skipped, so a settled page keeps the alphas from the last
        // scroll.
        if (position == 0) {
            if (positionOffset > 0) {
                mImage1.setAlpha(1 - positionOffset);
                mImage2.setAlpha(positionOffset);
                mImage3.setAlpha(0);
            }
        } else if (position == 1) {
            if (positionOffset > 0) {
                mImage2.setAlpha(1 - positionOffset);
                mImage3.setAlpha(positionOffset);
            }
        } else if (position == 2) {
            // From the third page the fade wraps round to image 1.
            if (positionOffset > 0) {
                mImage3.setAlpha(1 - positionOffset);
                mImage1.setAlpha(positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        //nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on resume because the window size may have changed while the fragment was
        // paused.
        applyConfigChanges();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is reapplied before the base class handles the new configuration.
        applyConfigChanges();

        super.onConfigurationChanged(newConfig);
    }

    private void applyConfigChanges() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        // Display height divided by ScreenUtils.getDensity(); below 490 the compact layout is
        // used. Example: 1080px at a density of 3.0 gives 360, so the compact layout.
        if ((pt.y / ScreenUtils.getDensity()) < 490.0F) {

            // Short screen: hide the logo, separator and "Continue with" text, show the landscape spacing.

            mVRLogo.setVisibility(View.GONE);
            mSeparatorLineView.setVisibility(View.GONE);
            mSpacingBar2.setVisibility(View.GONE);
            mSpacingForLandscape.setVisibility(View.VISIBLE);
            mContinueText.setVisibility(View.GONE);
            // Both branches wrap the buttons view with the same argument and refresh the adapter
            // so the pages rebuild for the new height; the null check covers the first call from
            // onCreateView.
            wrapViewBasedOnOrientation(mButtonsView,0);
            if (mTextViewPagerAdapter != null) {
                mTextViewPagerAdapter.notifyDataSetChanged();
            }
        } else {
            // Tall screen: show the logo, separator and "Continue with" text.

            mVRLogo.setVisibility(View.VISIBLE);
            mSeparatorLineView.setVisibility(View.VISIBLE);
            mSpacingBar2.setVisibility(View.VISIBLE);
            mSpacingForLandscape.setVisibility(View.GONE);
            mContinueText.setVisibility(View.VISIBLE);
            wrapViewBasedOnOrientation(mButtonsView,0);
            if (mTextViewPagerAdapter != null) {
                mTextViewPagerAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A response that is an error with code 114722026, while the fragment is attached, goes to the
     * activity's Smart Lock wrong-password handler. Any other response, or a detached fragment,
     * goes to the base class.
     */
    @Override
    public void handleError(VRWebServiceResponse vrWebServiceResponse) {
        /*
         * This fires if someone tries to login with the wrong password,
         * using SmartLock.
         */
        if (vrWebServiceResponse.isError() && vrWebServiceResponse.getErrorCode() == 114722026 && getActivity() != null) {
            ((AccountActivity) getActivity()).smartlockAutoSignInFailedWithWrongPassword();
        } else {
            super.handleError(vrWebServiceResponse);
        }
    }

    /**
     * Touch delegate that sends a gesture to the pager when its ACTION_DOWN falls inside mBounds,
     * then forwards that gesture's moves, up and cancel.
     */
    private static class ViewPagerTouchDelegate extends TouchDelegate {
        private Rect mBounds;
        private Rect mSlopBounds;
        private int mSlop;
        private boolean mDelegateTargeted;
        private View mDelegateView;

        public ViewPagerTouchDelegate(Rect bounds, View delegateView) {
            super(bounds, delegateView);
            mBounds = bounds;
            // mSlopBounds is mBounds widened by the system touch slop on every side; the down
            // check uses mBounds itself.
            mSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
            mSlopBounds = new Rect(bounds);
            mSlopBounds.inset(-mSlop, -mSlop);
            mDelegateView = delegateView;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean sendToDelegate = false;
            boolean handled = false;

            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            // mDelegateTargeted carries the ACTION_DOWN decision to later events. Only
            // ACTION_CANCEL resets it, and events with any other action code are not forwarded.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mBounds.contains(touchX, touchY)) {
                        mDelegateTargeted = true;
                        sendToDelegate = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    sendToDelegate = mDelegateTargeted;
                    if (sendToDelegate) {
                        mSlopBounds.contains(touchX, touchY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    sendToDelegate = mDelegateTargeted;
                    mDelegateTargeted = false;
                    break;
            }
            if (sendToDelegate) {
                final View delegateView = mDelegateView;
                try {
                    // The event is passed on with its coordinates unchanged, in the root view's
                    // frame; an IllegalArgumentException from dispatch is dropped and the event is
                    // reported as unhandled.
                    handled = delegateView.dispatchTouchEvent(event);
                } catch (IllegalArgumentException iae) {

                }
            }
            return handled;
        }
    }
}
