/*
 * Builds the screen that offers ways to top up map credit for one country, from a top-up options
 * response and a country record handed in by the prompt manager. The constructor stacks a top bar
 * over a scrolling body. The body holds a highlighted offer card, a list of the other options, an
 * optional help link and a back link, and loadOptions then fills the card and the list. A click on
 * any option goes through optionWasClicked, which either requests an in-app purchase or asks the
 * manager to move on to the download or grid step. A billing observer is created in the
 * constructor and registered only while the view is attached, and it turns a validated purchase
 * into a call on the manager posted through mHandler.
 */
package com.normetia.viewranger.android.mapprompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRSlidingViewsManager;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

/**
 * Reports to the sliding views manager through the last three methods: it does not handle back
 * itself, it should stay in history, and it needs no work before being shown.
 */
public class VRMapPromptUITopupOptions extends LinearLayout  implements VRSlidingViewsManager.SlidingViewEventsListener {

    /**
     * One tappable option row: a title with a grey caption beneath it in a weighted text column,
     * followed by a small green right arrow; touch focus darkens the background slightly.
     */
    static class TopUpOneOption extends VRLinearLayout {
        TextView mTitle;
        TextView mCaption;

        public TopUpOneOption(Context c, VRBitmapCache bitmapCache) {
            super(c);
            // The default text size serves as the unit for all padding in the row.
            int defaultTextSized = Draw.getDefaultTextSize(c);

            setGravity(Gravity.CENTER_VERTICAL);

            // Only large tablets get a minimum row height; elsewhere the row height follows the
            // text.
            if (ScreenUtils.isLargeTablet())
                setMinimumHeight(ScreenUtils.dp(85));

            LinearLayout pnlTextInfo = new LinearLayout(c);
            pnlTextInfo.setOrientation(LinearLayout.VERTICAL);
            // Multiplying by 1.0 and casting back leaves m equal to the default text size.
            int m = (int)(defaultTextSized * 1.0);
            pnlTextInfo.setPadding(defaultTextSized, m, defaultTextSized, m);
            // The zero width and weight 1 set just below let the text column take all the width
            // the arrow panel leaves, so the arrow stays at the right edge.
            addView(pnlTextInfo, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) pnlTextInfo.getLayoutParams()).width = 0;
            ((LinearLayout.LayoutParams) pnlTextInfo.getLayoutParams()).weight = 1;

            mTitle = new TextView(c);
            mTitle.setTextSize(UIControls.standardTextSize(c) * 0.8f);
            mTitle.setTextColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
            mTitle.setGravity(Gravity.LEFT);
            pnlTextInfo.addView(mTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mCaption = new TextView(c);
            mCaption.setTextSize(UIControls.standardTextSize(c) * 0.7f);
            mCaption.setTextColor(Color.rgb(153, 153, 153));
            mCaption.setGravity(Gravity.LEFT);
            mCaption.setPadding(defaultTextSized, 0, 0, 0);
            pnlTextInfo.addView(mCaption, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // The background fades from fully transparent at the top to a faint grey at the
            // bottom; touch focus lays a light dark tint over it.
            bg().colorsNormal().topColor = 0x00FFFFFF;
            bg().colorsNormal().btmColor = 0x33BBBBBB;
            bg().setColorsForTouchFocus(new VRBackground.Colors(0x16000000));



            FrameLayout pnlArrow = new FrameLayout(c);
            pnlArrow.setPadding(defaultTextSized, 0, defaultTextSized, 0);
            addView(pnlArrow, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            final VRImageView img = new VRImageView(getContext());
            // The arrow image is set from the cache's promise callback rather than returned
            // directly, so the row may appear before its arrow.
            bitmapCache.getBitmap(c, R.drawable.ic_nav_right_small, new VRBitmapCache.BitmapPromise() {
                @Override
                public void gotBitmapInBackground(Bitmap b) {
                    img.setImage(b);
                }
            });
            img.setOverlayColorStandard(getResources().getColor(R.color.colorPrimaryDarkGreen));
            // The arrow is a 10dp square, centred in its padded panel.
            int sz = ScreenUtils.dp(10);
            pnlArrow.addView(img, sz, sz);
            ((FrameLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER;

        }

        /**
         * A null or empty caption hides the caption view with GONE, so it takes no space; any
         * other caption makes it visible again. The title is set as given, even when null.
         */
        public void setTexts(String title, String caption) {
            mTitle.setText(title);
            mCaption.setText(caption);
            if (caption == null || caption.length() == 0)
                mCaption.setVisibility(View.GONE);
            else
                mCaption.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The options block: a grey header strip with a label and hairlines, a white list of option
     * rows, and a 1dp divider. It is an inner class because addOption reaches the outer mParent
     * for its bitmap cache.
     */
    private class TopupOptionsControl extends FrameLayout {

		private TextView mTopLbl;
		private LinearLayout mPnlOptions;
		private LinearLayout mPnlBack;
		private VRFrameLayout mTopLabelPnl;

		public TopupOptionsControl(Context c, VRBitmapCache bitmapCache) {
			super(c);
            int defaultTextSize = Draw.getDefaultTextSize(c);

            setPadding(0,0,0,0);

            mPnlBack = new LinearLayout(c);
            mPnlBack.setOrientation(LinearLayout.VERTICAL);
            addView(mPnlBack, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			mTopLabelPnl = new VRFrameLayout(c);
			mPnlBack.addView(mTopLabelPnl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			mTopLbl = new TextView(c);
			mTopLbl.setTextSize(UIControls.standardTextSize(c) * 0.7f);
			// One dp of vertical padding around the label, with half a text size of left padding.
			int y = ScreenUtils.dp(1);
			mTopLbl.setPadding(defaultTextSize / 2, y, 0, y);
			// One minimum line keeps the strip one line tall even when setTopLabelVisible sets
			// empty text.
			mTopLbl.setMinLines(1);
			mTopLbl.setGravity(Gravity.LEFT);
			mTopLbl.setTextColor(Color.LTGRAY);
			mTopLabelPnl.addView(mTopLbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mTopLabelPnl.bg().colorsNormal().set(0x77EEEEEE);

			// Two hairlines are laid over the strip inside the frame: a 1px white line at the top
			// and a 1dp light grey line at the bottom.
			View l = new View(c);
			l.setBackgroundColor(Color.WHITE);
			mTopLabelPnl.addView(l, LayoutParams.MATCH_PARENT, 1);
			((FrameLayout.LayoutParams)l.getLayoutParams()).gravity = Gravity.TOP;

			l = new View(c);
			l.setBackgroundColor(Color.LTGRAY);
			mTopLabelPnl.addView(l, LayoutParams.MATCH_PARENT, ScreenUtils.dp(1));
			((FrameLayout.LayoutParams)l.getLayoutParams()).gravity = Gravity.BOTTOM;

            mPnlOptions = new LinearLayout(c);
            mPnlOptions.setOrientation(LinearLayout.VERTICAL);
            mPnlOptions.setBackgroundColor(Color.WHITE);
            mPnlBack.addView(mPnlOptions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// A 1dp light grey divider closes the block under the option rows.
			l = new View(c);
			l.setBackgroundColor(0xFFDDDDDD);
			mPnlBack.addView(l, LayoutParams.MATCH_PARENT, ScreenUtils.dp(1));
		}

		/**
		 * The strip's visibility depends only on whether any rows exist, and the flag only picks
		 * the text. For example, no rows with visible true hides the strip, while two rows with
		 * visible false show the strip with an empty label.
		 */
		void setTopLabelVisible(boolean visible) {
			if (mPnlOptions.getChildCount() == 0)
				mTopLabelPnl.setVisibility(View.GONE);
			else
				mTopLabelPnl.setVisibility(View.VISIBLE);

			if (visible)
				mTopLbl.setText(getResources().getString(R.string.maps_premium_credit_packs));
			else
				mTopLbl.setText("");
		}

		/**
		 * Builds a row with the outer view's shared bitmap cache and appends it after any rows
		 * already added, so rows keep the order of the calls.
		 */
		private void addOption(String title, String caption, View.OnClickListener click) {
			TopUpOneOption b = new TopUpOneOption(getContext(), VRMapPromptUITopupOptions.this.mParent.getBitmapCache());
			b.setTexts(title, caption);
			mPnlOptions.addView(b, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			b.setOnClickListener(click);

		}

	}

    /**
     * The highlighted offer: grey explanatory text above a centred button whose right arrow is
     * tinted white. It is static because it uses nothing from the outer view.
     */
    private static class TopControl extends LinearLayout {

        TextView mLbl;
        VRRoundedButton mBtn;

        public TopControl(Context c, VRBitmapCache bitmapCache) {
            super(c);
            setOrientation(LinearLayout.VERTICAL);
            int defaultTextSized = Draw.getDefaultTextSize(c);
            // The bottom padding is twice the text size, which spaces the card from the options
            // block below.
            setPadding(defaultTextSized, defaultTextSized, defaultTextSized, (int)(defaultTextSized * 2.0));

            TextView l = new TextView(c);
            l.setText(getResources().getString(R.string.tile_purchase_overviewMap_prompt));
            l.setTextSize(UIControls.standardTextSize(c) * 0.8f);
            l.setTextColor(Color.rgb(153, 153, 153));
            l.setGravity(Gravity.LEFT);
            addView(l, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mLbl = l;

            mBtn = UIControls.getFormatedButton(c, true);
            // The minimum width is the smaller of 60% of the screen's minimum width and 16 text
            // sizes. For example, a 720px minimum width with 30px text gives min(432, 480) =
            // 432px.
            mBtn.setMinimumWidth((int)Math.min(MiscUtils.getScreenMinWidth(c) * 0.6, defaultTextSized * 16));
            mBtn.setText(getResources().getString(R.string.dialog_button_next));
            mBtn.getImgRight().setOverlayColorStandard(Color.WHITE);

            addView(mBtn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams)mBtn.getLayoutParams()).topMargin = 1 * defaultTextSized;

            int sz = ScreenUtils.dp(10);
            // Unlike the rows, the arrow here is taken through the cache's same-thread call and
            // passed straight to the button at 10dp.
            mBtn.setImgRight(bitmapCache.getBitmapOnSameThread(c, R.drawable.ic_nav_right_small), sz);

        }


        /**
         * The label text is set unconditionally, even to null. The button shows only for a
         * non-empty caption; null or "" hides it with GONE.
         */
        public void setInfo(String text, String btn1Caption) {
            mLbl.setText(text);

            boolean visibleBtn = btn1Caption != null && btn1Caption.length() > 0;

            mBtn.setText(btn1Caption);
            mBtn.setVisibility(visibleBtn ? VISIBLE : GONE);

        }

        /**
         * The listener goes to the one button, and passing null clears it.
         */
        public void setBtnsOnClickListener(OnClickListener clickListener) {
            mBtn.setOnClickListener(clickListener);
        }
    }

    /**
     * The manager that owns this screen; it supplies the bitmap cache, the activity, back
     * navigation and the next-screen calls.
     */
    private VRMapPromptViewMgr mParent;
    private TopControl mTopControl;
    private UIControls.TopBar mTopBar;
    private UIMapPreviewImage mMapPreviewImage;
    /**
     * The top-up response; the constructor reads its helpUrl both for the help link and again on
     * the link's click.
     */
    private VRWebServiceResponse.MapPromptTopupOptionsResponse mOptions;
    private TopupOptionsControl mTopupOptions;

    /**
     * Passed on to the manager's download-or-grid step after a continue click or a validated
     * purchase.
     */
    private VRWebServiceResponse.MapPromptCountryOptions mCountryDetails;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the view;
     * the purchase observer posts through it.
     */
    private Handler mHandler;

    /**
     * initBillingObserver runs first, so mBilling and mBillingObserver exist before
     * onAttachedToWindow registers the observer. The context must be an Activity, because
     * initBillingObserver casts it and throws ClassCastException otherwise.
     */
    public VRMapPromptUITopupOptions(Context context, VRMapPromptViewMgr parent, String headerTitle, VRWebServiceResponse.MapPromptCountryOptions countryOptions, VRWebServiceResponse.MapPromptTopupOptionsResponse options) {
        super(context);

        mParent = parent;
        mCountryDetails = countryOptions;
        mOptions = options;
        mHandler = new Handler();
        initBillingObserver();

        setOrientation(LinearLayout.VERTICAL);

        int defaultTextSizePx = Draw.getDefaultTextSize(context);

        // A flat light grey background, with a tiled grid image drawn over it only when the cache
        // returns the bitmap; a null bitmap leaves the flat colour.
        final VRBackground bg = new VRBackground(this);
        setBackgroundDrawable(bg);
        bg.colorsNormal().set(0xfff9f9f9);

        Bitmap b = mParent.getBitmapCache().getBitmapOnSameThread(context, R.raw.grid_white_light);
        if (b != null)
            bg.backgroundTiledImage = new BitmapDrawable(getResources(), b);


        // The top bar shows only the header title, with its checkbox hidden.
        mTopBar = new UIControls.TopBar(context, mParent.getBitmapCache());
        mTopBar.hideCheckbox();
        mTopBar.loadInfo(headerTitle, null, null);
        addView(mTopBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mMapPreviewImage = new UIMapPreviewImage(context, mParent.getBitmapCache(), 5 * defaultTextSizePx);
        mMapPreviewImage.setImageUrl(mCountryDetails.getPremiumImageUrl());

        // A frame holds the scroll view, with a shadow strip a third of a text size tall laid over
        // its top edge just under the top bar.
        FrameLayout pnlTop = new FrameLayout(context);
        addView(pnlTop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ScrollView pnlScroll = new ScrollView(context);
        pnlScroll.setHorizontalScrollBarEnabled(false);
        pnlScroll.setVerticalScrollBarEnabled(false);
        pnlTop.addView(pnlScroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        View vShadow = Shadows.getShadowView(180, context);
        pnlTop.addView(vShadow, LayoutParams.MATCH_PARENT, (int)(defaultTextSizePx / 3.0));
        ((FrameLayout.LayoutParams)vShadow.getLayoutParams()).gravity = Gravity.TOP;


        // The scrolling column holds, in order: the top card, the options block, the optional help
        // link and the back link.
        LinearLayout pnlContainer = new VRLinearLayout(context);
        pnlContainer.setOrientation(LinearLayout.VERTICAL);
        pnlScroll.addView(pnlContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        mTopControl = new TopControl(context, mParent.getBitmapCache());
        pnlContainer.addView(mTopControl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mTopupOptions = new TopupOptionsControl(context, mParent.getBitmapCache());
        pnlContainer.addView(mTopupOptions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)mTopupOptions.getLayoutParams()).bottomMargin = 2 * defaultTextSizePx;

        // The help link is added only for a non-empty URL. Its click opens the URL with a VIEW
        // intent through the manager's activity, and any exception from parsing or launching is
        // caught and ignored, so the click then does nothing.
        String helpUrl = mOptions.helpUrl;
        if (helpUrl != null && helpUrl.length() > 0) {
            final VRRoundedButton btn = new VRRoundedButton(context);
            btn.colorsSetAsLinkButton(Color.rgb(103, 103, 103));
            btn.getLbl().setTextSize(0.9f * UIControls.standardTextSize(context));
            btn.setText("\u2022 " + getResources().getString(R.string.maps_premium_credit_help));
            pnlContainer.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            ((LinearLayout.LayoutParams) btn.getLayoutParams()).gravity = Gravity.RIGHT;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).bottomMargin = 2 * defaultTextSizePx;
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).rightMargin = 1 * defaultTextSizePx;
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent t = new Intent("android.intent.action.VIEW", Uri.parse(mOptions.helpUrl));
                        mParent.getActivity().startActivity(t);
                    } catch (Exception e) {
                    }
                }
            });
        }

		// The back link is always added and asks the manager to step back, just as the back key
		// does.
		final VRRoundedButton btn = new VRRoundedButton(context);
		btn.colorsSetAsLinkButton(Color.rgb(103, 103, 103));
		btn.getLbl().setTextSize(0.9f * UIControls.standardTextSize(context));
        btn.setText("\u2022 " + getResources().getString(R.string.dialog_button_back));
		pnlContainer.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		((LinearLayout.LayoutParams)btn.getLayoutParams()).gravity = Gravity.RIGHT;
		((LinearLayout.LayoutParams)btn.getLayoutParams()).bottomMargin = 2 * defaultTextSizePx;
		((LinearLayout.LayoutParams)btn.getLayoutParams()).rightMargin = 1 * defaultTextSizePx;
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.backClicked();
			}
		});

        // Runs last because it writes into mTopControl and mTopupOptions, which must already
        // exist.
        loadOptions(mOptions);

    }

    /**
     * A null response or a null option list returns before the panels are hidden, so both keep
     * their constructor state.
     */
    private void loadOptions(VRWebServiceResponse.MapPromptTopupOptionsResponse options) {
        if (options == null)
            return;
        List<VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption> l = options.getOptions();
        if (l == null)
            return;
        VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption topOption = null;

        // Both panels start hidden, and each is shown again below only if it gets content.
        mTopControl.setVisibility(GONE);
        mTopupOptions.setVisibility(GONE);

        // The last highlighted option is shown in the top control, the rest in the options list
        for (VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption o : l) {
            // Only the last option with highlight set becomes the top option. For example, with
            // highlights at positions 1 and 3, position 3 fills the card, and position 1 is also
            // skipped by the list loop below, so it appears nowhere.
            if (o.highlight)
                topOption = o;
        }

        // The card text starts as the response's info text and may have the top option's
        // description added.
        String s = options.infoText;
        String btnTitle = null;

        View.OnClickListener click = null;
        if (topOption != null) {
            String s2 = topOption.description;
            // The description follows a blank line. For example, "Buy credits" with "Best value"
            // gives "Buy credits\n\nBest value"; a null info text gives "" + "\n\n" + "Best
            // value", which trims to "Best value".
            if (s2 != null && s2.length() > 0)
                s = ((s == null ? "" : s) + "\n\n" + s2).trim();
            btnTitle = topOption.title;

            final VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption fop = topOption;
            click = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionWasClicked(fop);
                }
            };
        }

        // The card is hidden only when both the text and the button title are null. With info text
        // but no top option, it shows the text with the button hidden and a null listener.
        if (s == null && btnTitle == null) {
            mTopControl.setVisibility(GONE);
        }
        else {
            mTopControl.setInfo(s, btnTitle);
            mTopControl.setBtnsOnClickListener(click);
            mTopControl.setVisibility(VISIBLE);
        }

        // Stays true unless some non-highlighted option lacks a valid store URL; with no such
        // options it stays true, but the strip is hidden anyway because no rows exist.
        boolean allOptionsAreStoreUrls = true;
        for (final VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption o : l) {
            if (o.highlight)
                continue;
            if (!o.isValidStoreUrl())
                allOptionsAreStoreUrls = false;

            // A title with a non-empty price becomes "price - title", for example "2.99 - 10
            // credits"; a null title stays null even when there is a price.
            String title = o.title;
            if (title != null) {
                if (o.price != null && o.price.length() > 0)
                    title = o.price + " - " + o.title;
            }

            mTopupOptions.setVisibility(VISIBLE);
            // Each row's listener captures its own final loop variable o, so a click reports the
            // option of that row.
            mTopupOptions.addOption(title, o.description, new OnClickListener() {
                public void onClick(View v) {
                    optionWasClicked(o);

                }
            });

        }

        // Called after every row is added, because setTopLabelVisible decides visibility from the
        // row count.
        mTopupOptions.setTopLabelVisible(allOptionsAreStoreUrls);
    }

    /**
     * A valid store URL takes precedence: a purchase is requested for appstoreId, and the outcome
     * arrives later through mBillingObserver. Otherwise a continue option moves on through the
     * manager while keeping this screen in history. An option that is neither does nothing.
     */
    private void optionWasClicked(VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption o) {
        if (o.isValidStoreUrl()) {
            mBilling.requestPurchase(o.appstoreId, null);
        }
        else if (o.isContinueOption()) {
            mParent.showDowloadOverviewMapOrShowGrid(mCountryDetails);
        }
    }

    /**
     * Registration while attached pairs with unregistration on detach, so billing callbacks reach
     * this screen only while it is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        mBilling.registerObserver(mBillingObserver);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mBilling.unregisterObserver(mBillingObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Field initializers run before the constructor body, so these null defaults are in place
     * before initBillingObserver assigns to the fields.
     */
    private AbstractBilling mBilling = null;

    private VRBillingPurchaseObserver mBillingObserver = null;
    /**
     * Runs safely more than once: billing is fetched only while mBilling is null, and the observer
     * is created only if none exists yet.
     */
    private void initBillingObserver() {
        if (mBilling == null) {
            mBilling = BillingFactory.getBilling((Activity) getContext());
        }
        if (mBillingObserver != null)
            return;

        // Billing-support and purchase-failed callbacks are ignored; a validation failure shows
        // the user message in a short toast.
        mBillingObserver = new VRBillingPurchaseObserver() {
            @Override
            public void onBillingSupported(boolean supported) {

            }

            @Override
            public void onPurchaseFailed(String productId, String userMessage) {

            }

            @Override
            public void onPurchaseValidated(VRVerifiedOrder order) {
                purchaseWasCompleted();
            }

            @Override
            public void onPurchaseValidationFailed(String productId, VRVerifiedOrder order, long timeOfPurchase, String userMessage, HttpStoreService.BillingServerResponse billingServerResponse) {
                error(userMessage);
            }

            private void error(String s) {
                Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
            }

            // The step to the download or grid screen is posted through mHandler to run on its
            // looper. Passing true drops this top-up screen from history, so back does not return
            // to it after a purchase.
            private void purchaseWasCompleted() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mParent.showDowloadOverviewMapOrShowGrid(mCountryDetails, true);
                    }
                });
            }
        };
    }

    /**
     * Returning false leaves the back press unhandled by this view.
     */
    @Override
    public boolean onUserBackClicked() {
        return false;
    }

    @Override
    public boolean shouldBeAddedToHistory() {
        return true;
    }

    @Override
    public void viewWillBeShown() {

    }

}
