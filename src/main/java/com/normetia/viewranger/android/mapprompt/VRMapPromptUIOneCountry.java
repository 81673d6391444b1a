/*
 * Builds the map prompt screen for one country. It has a tiled background, a top bar with a
 * show-at-startup checkbox, and a scrolling column of option groups above a back or continue
 * button. Option clicks lead to one of three places: an in-app store intent, a tiles top-up
 * request, or the other-countries list, which is taken from a shared cache or fetched. Each
 * network call shows a progress dialog before it starts. Its result arrives on a background thread
 * and is posted to this view, where the dialog is hidden and the parent VRMapPromptViewMgr is told
 * which screen to show next or to finish.
 */
package com.normetia.viewranger.android.mapprompt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.VRScrollview;
import com.normetia.viewranger.android.map.VRMapActivity;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;
import java.util.concurrent.Future;

public class VRMapPromptUIOneCountry extends LinearLayout {

    /**
     * Country data passed in by the parent. Its countryCode is reused by the tiles top-up request
     * and by the other-countries screen to mark the current country.
     */
    private VRWebServiceResponse.MapPromptCountryOptions mCountryDetails;
    private VRMapPromptViewMgr mParent;
    private Handler mHandler;

    private UIControls.TopBar mTopBar;
    private VRScrollview mScroll;
    private LinearLayout mPnlGroups;
    private VRBitmapCache mViewsBitmapCache = new VRBitmapCache();

    public VRMapPromptUIOneCountry(Context ctx, VRMapPromptViewMgr parent, VRWebServiceResponse.MapPromptCountryOptions countryDetais) {
        super(ctx);


        mParent = parent;
        mCountryDetails = countryDetais;

        // Created on the constructing thread; otherCountriesShow passes it to runOnUIThreadOrPost
        // so the next screen is built on that thread.
        mHandler = new Handler();

        setOrientation(LinearLayout.VERTICAL);

        final int txtDf = Draw.getDefaultTextSize(ctx);

        final int clrFractionBottom = Draw.getDarkerColor(getResources().getColor(R.color.toolbar_gradient_light), (float) 0.8);
        // The noise bitmap is delivered through gotBitmapInBackground, so the tiled image is
        // assigned and the view invalidated through this handler rather than inside the callback.
        // A null bitmap leaves the plain 0xFFF9F9F9 fill.
        final Handler handler = new Handler();

        final VRBackground background = new VRBackground(this);
        background.colorsNormal().set(0xFFF9F9F9);
        mParent.getBitmapCache().getBitmap(ctx, R.drawable.background_noise, new VRBitmapCache.BitmapPromise() {
            @Override
            public void gotBitmapInBackground(final Bitmap bitmap) {
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            background.backgroundTiledImage = new BitmapDrawable(getResources(), bitmap);
                            invalidate();
                        }
                    });
                }
            }
        });
        setBackgroundDrawable(background);


        // The top bar is given this view's own bitmap cache, while the background and the option
        // groups use the parent's cache.
        mTopBar = new UIControls.TopBar(ctx, mViewsBitmapCache);
        addView(mTopBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // When the user opened the prompt, the show-at-startup checkbox is hidden.
        if (mParent.getStartedByUser()) {
            mTopBar.hideCheckbox();
        }

        mTopBar.setOnShowAtStartupChanged(new UIControls.ValueChanged() {
            @Override
            public void onValueChanged(boolean value) {
                // The checkbox means show at startup, while the document stores the opposite flag,
                // so a checked box stores false for dont-show-again.
                VRMapDocument.getDocument().setMapPromptDontShowAgain(!value);
            }
        });

        mScroll = new VRScrollview(ctx);
        mScroll.getScrollview().setHorizontalScrollBarEnabled(false);
        addView(mScroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        VRLinearLayout inScroll = new VRLinearLayout(ctx);
        inScroll.setOrientation(VERTICAL);
        mScroll.setScrolledContainer(inScroll);


        mPnlGroups = new LinearLayout(ctx);
        mPnlGroups.setOrientation(LinearLayout.VERTICAL);
        inScroll.addView(mPnlGroups, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The same button reads Back when the user opened the prompt and Continue without maps
        // when it opened on its own; the click handler is the same either way.
        String btnText;
        if (mParent.getStartedByUser()) {
            btnText = getResources().getString(R.string.Back);
        } else {
            btnText = getResources().getString(R.string.ContinueWithoutMaps);
        }

        VRRoundedButton btn = new VRRoundedButton(ctx);
        btn.colorsSetAsLinkButton(0xFF676767);
        btn.getLbl().setTextSize(UIControls.standardTextSize(ctx) * 0.9f);
        btn.setText("\u2022 " + btnText);
        inScroll.addView(btn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        btnLp.gravity = Gravity.RIGHT;
        // Margins scale with the default text size; for example a txtDf of 20 gives a top margin
        // of 30, a bottom margin of 140 and a right margin of 20.
        btnLp.topMargin = (int) (txtDf * 1.5);
        btnLp.bottomMargin = txtDf * 7;
        btnLp.rightMargin = txtDf * 1;
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tips are allowed to show before the parent finishes, whichever label the button
                // carries.
                VRMapActivity.tipsCanNowBeShown();
                mParent.finish();
            }
        });

        // Runs last because it fills mTopBar and mPnlGroups and scrolls mScroll, all created
        // above, and it may call mParent.finish() when no group has content.
        loadInfo(mCountryDetails);
    }

    /**
     * Rebuilds the group panel from scratch. It creates one OptionsGroup per group and keeps only
     * those that end up with at least one option. With null details the panel stays empty and
     * nothing else happens.
     */
    private void loadInfo(VRWebServiceResponse.MapPromptCountryOptions countryDetais) {
        mPnlGroups.removeAllViews();
        if (countryDetais != null) {
            mTopBar.loadInfo(countryDetais.title, countryDetais.description, countryDetais.logoImageUrl);

            List<VRWebServiceResponse.MapPromptCountryOptions.OneGroup> groups = countryDetais.getGroups();
            UIControls.OptionsGroup lastControl = null;
            for (VRWebServiceResponse.MapPromptCountryOptions.OneGroup group : groups) {
                final UIControls.OptionsGroup one = new UIControls.OptionsGroup(getContext(), mParent.getBitmapCache());
                one.loadInfo(group);

                // add options
                addOptions(group.getOptions(), one);

                // Empty groups are neither added nor recorded as lastControl, so the image sync
                // chain links each shown group to the previous shown one. With groups A, empty B
                // and C, C is synced with A.
                if (!one.isEmpty()) {
                    mPnlGroups.addView(one, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    if (lastControl != null) {
                        one.keepMapImgsInSyncWith(lastControl);
                    }
                    // Lets a group scroll itself to the top of the shared scroll view, for example
                    // when it expands.
                    one.setScrollMeToTopRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mScroll.scrollViewToTop(one);
                        }
                    });
                    one.setOnMapsCollapseAnimationStarted(new Runnable() {
                        @Override
                        public void run() {
                            mScroll.getScrollview().fullScroll(FOCUS_UP);
                        }
                    });
                    lastControl = one;
                }
            }

            // Every group turned out empty. The error message is shown only when the user opened
            // the prompt, but the prompt closes in both cases.
            if (mPnlGroups.getChildCount() == 0) {
                // if all groups empty - close
                boolean showMsg = mParent.getStartedByUser();
                if (showMsg) {
                    mParent.getActivity().showMessageError(getResources().getString(R.string.ShopDataGetProblem));
                }
                mParent.finish();
            }
        }
    }

    /**
     * Options without a title or an actionUrl get no row. For the rest, a click is checked in a
     * fixed order: a valid store URL opens the store, then a tiles option, then an other-countries
     * option. An option matching none of these does nothing.
     */
    private void addOptions(List<VRWebServiceResponse.MapPromptCountryOptions.OneOption> options, UIControls.OptionsGroup control) {
        if (options != null) {
            for (final VRWebServiceResponse.MapPromptCountryOptions.OneOption opt : options) {
                if (opt.title != null && opt.actionUrl != null) {
                    control.addOption(mParent.getBitmapCache(), opt, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (opt.isValidStoreUrl()) {
                                // Opens the store at the document's current country with a default
                                // VRIntegerPoint, passing the option's actionUrl.
                                Intent i = VRIntentBuilder.getInAppStoreUrlIntent(getContext(), VRMapDocument.getDocument().getCountry(), new VRIntegerPoint(), opt.actionUrl, false);
                                getContext().startActivity(i);
                            }
                            else if (opt.isTilesOption()) {
                                tilesOptionClicked(opt.title);
                            } else if (opt.isOtherCountriesOption()) {
                                otherCountriesClicked();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Passes size changes to each OptionsGroup child so that groups can relayout against the
        // new parent size.
        int len = mPnlGroups.getChildCount();
        for (int i = 0; i < len; i++) {
            View v = mPnlGroups.getChildAt(i);
            if (v instanceof UIControls.OptionsGroup) {
                ((UIControls.OptionsGroup) v).parentsSizeChanged();
            }
        }
    }

    /**
     * Asks the web service for top-up options for this country. On success it shows the top-up
     * screen when the response says so; otherwise, including when the options are null, it moves
     * straight on to the overview map download or the grid. The option title is carried to the
     * top-up screen.
     */
    private void tilesOptionClicked(final String tilesTitleString) {
        // get tiles topup options
        final short countryCode = mCountryDetails.countryCode;
        Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().mapPromptTopupOptions(countryCode);
        VRHttpInterface.AsyncRequest asyncRequest = new VRHttpInterface.AsyncRequest(future, new VRHttpInterface.WebCallResultHandler() {
            @Override
            public void onResultFromBackThread(final VRWebServiceResponse result) {
                // The result handler runs on a background thread, so all UI work, including hiding
                // the progress dialog, is posted to this view.
                VRMapPromptUIOneCountry.this.post(new Runnable() {
                    @Override
                    public void run() {
                        mParent.getActivity().hideProgressDialog();

                        // An error with empty or null text only hides the progress dialog and
                        // leaves the screen as it was.
                        if (result.isError()) {
                            String errorMsg = result.getErrorText();
                            if (errorMsg != null && errorMsg.length() > 0) {
                                mParent.getActivity().showMessage(errorMsg, true);
                            }
                        } else {
                            VRWebServiceResponse.MapPromptTopupOptionsResponse options = result.getMapPromptTopupOptionsResponse();
                            if (options != null && options.shoudShowScreen()) {
                                mParent.showNext(new VRMapPromptUITopupOptions(getContext(), mParent, tilesTitleString,
                                        VRMapPromptViewMgr.toCompat(mCountryDetails), VRMapPromptViewMgr.toCompat(options)));
                            } else {
                                mParent.showDowloadOverviewMapOrShowGrid(VRMapPromptViewMgr.toCompat(mCountryDetails));
                            }
                        }

                    }
                });
            }
        });
        // The dialog is shown before the request starts, so the hide in the posted runnable comes
        // after it.
        mParent.getActivity().showProgressDialog(getResources().getString(com.normetia.viewranger.android.R.string.Wait));
        asyncRequest.start();
    }


    /**
     * Uses the process-wide cached country list when it has entries; a null or empty cache
     * triggers a fetch, which then shows the list.
     */
    private void otherCountriesClicked() {
        List<VRMapPromptCountryList.Country> countries = VRMapPromptCountryList.cachedListGet();
        if (countries == null || countries.isEmpty()) {
            fetchOtherCountriesListAndContinue();
        } else {
            otherCountriesShow(countries);
        }
    }

    /**
     * An empty or null list is ignored. Otherwise the next screen is built on the UI thread, with
     * the current country code passed for highlighting.
     */
    private void otherCountriesShow(final List<VRMapPromptCountryList.Country> countries) {
        if (countries != null && !countries.isEmpty()) {
            MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                @Override
                public void run() {
                    mParent.showNext(new VRMapPromptUIOtherCountries(getContext(), mParent, countries, mCountryDetails.countryCode));
                }
            });
        }
    }

    /**
     * Clears the cache before fetching, so a failed fetch leaves it empty and the next click tries
     * again. Only a non-empty result is cached and shown; otherwise the error text is shown if
     * there is any.
     */
    private void fetchOtherCountriesListAndContinue() {
        VRMapPromptCountryList.cachedListClear();

        Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().mapPromptOtherCountriesList();
        VRHttpInterface.AsyncRequest asyncRequest = new VRHttpInterface.AsyncRequest(future, new VRHttpInterface.WebCallResultHandler() {
            @Override
            public void onResultFromBackThread(final VRWebServiceResponse result) {
                VRMapPromptUIOneCountry.this.post(new Runnable() {
                    @Override
                    public void run() {
                        mParent.getActivity().hideProgressDialog();

                        List<VRMapPromptCountryList.Country> countries = result.getMapPromptOtherCountriesList();
                        if (countries != null && !countries.isEmpty()) {
                            VRMapPromptCountryList.cachedListSet(countries);
                            otherCountriesShow(countries);
                        } else {
                            String errorMsg = result.getErrorText();
                            if (errorMsg != null && errorMsg.length() > 0) {
                                mParent.getActivity().showMessage(errorMsg, true);
                            }
                        }

                    }
                });
            }
        });
        mParent.getActivity().showProgressDialog(getResources().getString(com.normetia.viewranger.android.R.string.Wait));
        asyncRequest.start();
    }

}
