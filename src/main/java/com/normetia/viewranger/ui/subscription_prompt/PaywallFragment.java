/*
 * Builds the paywall screen in code: a ViewPager of server panels, a centred progress spinner and
 * a bottom bar of product buttons. onCreateView wires the pager and starts load. load picks one
 * PaywallService request from the arguments and hands the answer, or null after an error, to
 * showPaywall, which fills the buttons and the adapter. updateBottomBar runs after each page
 * change, load and video change. It uses the page's type to decide whether the buttons show and
 * how much room the panel keeps for them. A button tap goes through checkAndInitiatePurchaseFlow,
 * which may first detour through sign-in.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.PaywallService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The paywall: the panels the server sends for the country, feature, product, subscription or
 * deep link the screen was opened for, one page each, with the paywall's products as buttons at
 * the bottom (panels that list products themselves hide them). A product's button action buys it
 * in the app store, activates it on the server, opens another panel, a deep link or the map
 * prompt of its country. Purchases go through the billing of AbstractSubscriptionFragment.
 */
public class PaywallFragment extends AbstractSubscriptionFragment {

    /**
     * request() tests these keys in a fixed order, so when several are set the first match wins:
     * country code, feature, product id, subscription name, then deep link.
     */
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_FEATURE = "feature";
    private static final String ARG_PRODUCT_ID = "productId";
    private static final String ARG_SUBSCRIPTION_NAME = "subscriptionName";
    private static final String ARG_DEEP_LINK = "deepLink";
    private static final String ARG_COUNTRY_CODE = "countryCode";
    private static final String ARG_ACTION = "action";
    private static final String ARG_PLAY_FIRST_VIDEO_COMPLETELY = "playFirstVideoCompletely";

    /**
     * Used by the button listeners, getTextWithPricing and openPanel; it is null until the first
     * answer and after a failed load.
     */
    private PaywallEmbeddedModel mModel;
    private PaywallViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private ProgressBar mProgress;
    private LinearLayout mBottomBar;
    /**
     * Matters only while the current page is of type PANEL_VIDEO.
     */
    private boolean mPlayingVideo = false;
    /**
     * The running request, kept so onDestroyView can stop it.
     */
    private Subscription mLoad;

    private static PaywallFragment create(Bundle args) {
        PaywallFragment fragment = new PaywallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every factory starts from this, so the source action is always among the arguments.
     */
    private static Bundle args(Analytics.SourceAction action) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ACTION, action);
        return args;
    }

    /** The paywall of a country (0: the user's own). */
    public static PaywallFragment newInstance(int country, String deepLink, Analytics.SourceAction action) {
        Bundle args = args(action);
        args.putInt(ARG_COUNTRY, country);
        args.putString(ARG_DEEP_LINK, deepLink);
        return create(args);
    }

    /** The paywall opened at the panel of a feature. */
    public static PaywallFragment newInstance(String feature, String deepLink, Analytics.SourceAction action, boolean playFirstVideoCompletely) {
        Bundle args = args(action);
        args.putString(ARG_FEATURE, feature);
        args.putString(ARG_DEEP_LINK, deepLink);
        args.putBoolean(ARG_PLAY_FIRST_VIDEO_COMPLETELY, playFirstVideoCompletely);
        return create(args);
    }

    /** The paywall of one product. */
    public static PaywallFragment newInstance(int productId, Analytics.SourceAction action) {
        Bundle args = args(action);
        args.putInt(ARG_PRODUCT_ID, productId);
        return create(args);
    }

    /**
     * @param isDeepLink true: nameOrDeepLink is a deep link; false: a subscription name.
     */
    public static PaywallFragment newInstance(String nameOrDeepLink, boolean isDeepLink, Analytics.SourceAction action) {
        Bundle args = args(action);
        // Only one of the two keys is set, so request() reaches either its subscription-name
        // branch or its deep-link branch.
        args.putString(isDeepLink ? ARG_DEEP_LINK : ARG_SUBSCRIPTION_NAME, nameOrDeepLink);
        return create(args);
    }

    /** The paywall of a country given by its code (development builds). */
    public static PaywallFragment newInstance(String deepLink, boolean isDeepLink, String countryCode, Analytics.SourceAction action) {
        Bundle args = args(action);
        args.putString(ARG_DEEP_LINK, deepLink);
        args.putString(ARG_COUNTRY_CODE, countryCode);
        return create(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mPager = new ViewPager(inflater.getContext());
        // Views without an id do not save their state, and the generated id lets the pager keep
        // its page.
        mPager.setId(View.generateViewId());
        root.addView(mPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mProgress = new ProgressBar(inflater.getContext());
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBottomBar = new LinearLayout(inflater.getContext());
        mBottomBar.setOrientation(LinearLayout.VERTICAL);
        mBottomBar.setBackgroundColor(0xF0FFFFFF);
        mBottomBar.setVisibility(View.GONE);
        root.addView(mBottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mAdapter = new PaywallViewPagerAdapter(getActivity(), this);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter learns the newly visible page before the bar is worked out for that
                // page's type.
                mAdapter.notifyVisibility(position);
                updateBottomBar();
            }
        });
        // Started here, so each newly created view loads the paywall again.
        load();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops a pending request so its callback cannot reach showPaywall for a view that is
        // gone.
        if (mLoad != null) {
            mLoad.unsubscribe();
        }
        super.onDestroyView();
    }

    private Observable<PaywallEmbeddedModel> request() {
        Bundle args = getArguments();
        String deepLink = args.getString(ARG_DEEP_LINK);
        PaywallService service = PaywallService.getInstance();
        // Tested in order. For example, arguments that hold both a feature and a deep link take
        // the feature branch, which passes the deep link along.
        if (args.getString(ARG_COUNTRY_CODE) != null) {
            return service.getPaywallSubscriptionsForCountry(args.getString(ARG_COUNTRY_CODE), deepLink);
        }
        if (args.getString(ARG_FEATURE) != null) {
            return service.getPaywallSubscriptions(args.getString(ARG_FEATURE), deepLink);
        }
        // getInt's default of 0 means no product id was given; only positive ids select the
        // product request.
        if (args.getInt(ARG_PRODUCT_ID, 0) > 0) {
            return service.getPaywallForProducts(args.getInt(ARG_PRODUCT_ID));
        }
        if (args.getString(ARG_SUBSCRIPTION_NAME) != null) {
            return service.getPaywallWithSubscriptionName(args.getString(ARG_SUBSCRIPTION_NAME));
        }
        if (deepLink != null && args.getInt(ARG_COUNTRY, 0) <= 0) {
            return service.getPaywallSubscriptions(deepLink);
        }
        // The fallback: no feature, plus the deep link if there is one. For example,
        // newInstance(5, null, action) arrives here with both values null.
        return service.getPaywallSubscriptions((String) null, deepLink);
    }

    private void load() {
        // Visible until showPaywall runs, either with the answer or with null after an error.
        mProgress.setVisibility(View.VISIBLE);
        mLoad = request()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PaywallEmbeddedModel>() {
                    @Override
                    public void call(PaywallEmbeddedModel model) {
                        showPaywall(model);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed load still shows the screen, with one blank panel and no
                        // buttons, so the spinner does not stay up.
                        showPaywall(null);
                    }
                });
    }

    private void showPaywall(PaywallEmbeddedModel model) {
        // The answer can arrive after the fragment has left its activity; the buttons need it, so
        // the result is then dropped.
        if (getActivity() == null) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        mModel = model;
        // A missing panel list becomes a single empty panel, so the pager never has zero pages.
        PaywallEmbeddedModel.PaywallPanelModel[] panels = model != null && model.paywall != null && model.paywall.panels != null
                ? model.paywall.panels : new PaywallEmbeddedModel.PaywallPanelModel[] {new PaywallEmbeddedModel.PaywallPanelModel()};
        // Removes buttons from an earlier call, so a reload does not show them twice.
        mBottomBar.removeAllViews();
        if (model != null && model.paywall != null && model.paywall.products != null) {
            for (final PaywallEmbeddedModel.PaywallProduct product : model.paywall.products) {
                Button button = new Button(getActivity());
                // true lets the button show the introductory text and price when the product
                // allows one.
                button.setText(getTextWithPricing(product.buttonText, product.id, true));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole product is passed along so that a purchase can take its button
                        // text as the subscription name.
                        checkAndInitiatePurchaseFlow(product.id, product.buttonAction, product, mModel.paywall.id, Analytics.Screen.Paywall);
                    }
                });
                mBottomBar.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        mAdapter.setData(panels, model);
        // Setting the adapter again after setData makes the pager build its pages from the new
        // panels.
        mPager.setAdapter(mAdapter);
        updateBottomBar();
        // Called here as well because onPageSelected does not fire for the first page an adapter
        // shows.
        mAdapter.notifyVisibility(mPager.getCurrentItem());
        Analytics.logShowScreen(Analytics.Screen.Paywall);
    }

    private boolean panelShowsOwnProducts(int position) {
        // Without an adapter or a model, no page counts as listing its own products.
        String type = mAdapter != null && mModel != null ? mAdapter.getItemType(position) : null;
        // The constant comes first, so a null type simply gives false.
        return "PANEL_PURCHASE_OPTIONS".equals(type) || "PANEL_COMPARE".equals(type);
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        // Shown only when there are buttons, the page is not a video page with video playing, and
        // the page does not list products itself. For example, a video page with mPlayingVideo
        // true hides the bar, and setPlayingVideo(false) shows it again.
        boolean show = mBottomBar.getChildCount() > 0 && !(mPlayingVideo && "PANEL_VIDEO".equals(mAdapter.getItemType(position)))
                && !panelShowsOwnProducts(position);
        mBottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // The current panel keeps the bar's height free at its bottom, or 0 while the bar is
        // hidden, so the buttons do not cover its content.
        mAdapter.setBottomPlaceholderHeight(position, show ? getBottomSheetPeekHeight(position) : 0);
    }

    /**
     * The height the panel at the position keeps free at its bottom for the product buttons.
     */
    public int getBottomSheetPeekHeight(int position) {
        if (mBottomBar == null || mBottomBar.getChildCount() == 0 || panelShowsOwnProducts(position)) {
            return 0;
        }
        // UNSPECIFIED in both directions gives the bar's natural height even while it is GONE and
        // has not been laid out.
        mBottomBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return mBottomBar.getMeasuredHeight();
    }

    /**
     * The video panel's wish to play. While it stands and the video panel is the current page,
     * the product buttons are hidden.
     */
    public void setPlayingVideo(boolean playing) {
        mPlayingVideo = playing;
        // Before onCreateView there are no views yet; the flag is still kept and applied by the
        // next updateBottomBar.
        if (mBottomBar != null) {
            updateBottomBar();
        }
    }

    /**
     * The product's text with its price in place of %@. With allowIntroductory, a product that
     * has an introductory price shows its introductory text and price instead.
     */
    public String getTextWithPricing(String text, String productId, boolean allowIntroductory) {
        // The product is looked up by id in the current model. With no model or no match, the text
        // comes back unchanged, with null turned into "".
        PaywallEmbeddedModel.PaywallProduct product = mModel != null ? mModel.getProduct(productId) : null;
        if (product == null) {
            return text != null ? text : "";
        }
        PaywallEmbeddedModel.PaywallProduct.PaywallProductPrice price = product.price;
        // The introductory price is used only when the caller allows it, the product allows it and
        // one exists; the product's own introductory button text, if any, replaces the given text.
        if (allowIntroductory && product.allowedIntroductoryPrice && product.introductoryPrice != null) {
            price = product.introductoryPrice;
            if (product.introductoryPriceButtonText != null) {
                text = product.introductoryPriceButtonText;
            }
        }
        if (text == null) {
            return "";
        }
        // For example, "Subscribe for %@" with the formatted price "4.99" gives "Subscribe for
        // 4.99"; with no formatted price the %@ stays in the text.
        return price != null && price.formatted != null ? text.replace("%@", price.formatted) : text;
    }

    public void registerAnalyticsBackEvent() {
        Analytics.logEvent(Analytics.Category.Paywall, Analytics.Action.Press, "Back");
    }

    /**
     * Runs the product's button action. A purchase asks a logged-out user to sign in first, and
     * goes on once the user is logged in.
     */
    public void checkAndInitiatePurchaseFlow(String productId, PaywallEmbeddedModel.ButtonAction action,
                                             PaywallEmbeddedModel.PaywallProduct product, Integer paywallId,
                                             Analytics.Screen screen) {
        // A product without an action does nothing, and neither does a tap once the fragment has
        // left its activity.
        if (action == null || getActivity() == null) {
            return;
        }
        // Only the two purchase kinds need an account; shortcuts, deep links and map prompts go
        // straight on.
        if ((action.isAppStorePurchase() || action.isServerPurchase()) && !UserIdentity.getInstance().isUserLoggedIn()) {
            // The progress shows while the login screen is open; the handler hides it whatever the result.
            mProgress.setVisibility(View.VISIBLE);
            Intent intent = AccountActivity.createIntent(getContext(), AccountActivity.Page.AccountStart);
            ((BaseActivity) getActivity()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent result) {
                    mProgress.setVisibility(View.GONE);
                    if (UserIdentity.getInstance().isUserLoggedIn()) {
                        // Calling again with the same arguments repeats the checks, now signed in,
                        // so the action goes ahead; if the user leaves without signing in, nothing
                        // happens.
                        checkAndInitiatePurchaseFlow(productId, action, product, paywallId, screen);
                    }
                    return false;
                }
            });
            return;
        }
        // The label joins the screen, the product id and, when known, the paywall id; product 12
        // on paywall 3 ends in "12 paywall 3".
        Analytics.logEvent(Analytics.Category.Paywall, Analytics.Action.Press,
                screen + " " + productId + (paywallId != null ? " paywall " + paywallId : ""));

        // The action kinds are tested in this order. An action that matches none, or a purchase
        // whose details are null, ends in the unknown-error toast.
        if (action.isPaywallPanelShortcut() && action.paywallShortcut != null) {
            openPanel(action.paywallShortcut.openPanelId);
        } else if (action.isDeeplink()) {
            IntentHelper.getDeepLinkIntent(getActivity(), action.deeplink, true, Analytics.SourceAction.Paywall, false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            // The deep link resolves asynchronously, so the fragment may have left
                            // its activity by then; a null intent means there is nothing to open.
                            if (intent != null && getActivity() != null) {
                                startActivity(intent);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        } else if (action.isMapPromptTokenList()) {
            startActivity(OtherCountriesNoSubActivity.createIntent(getActivity(), action.getCountryId()));
        } else if (action.isAppStorePurchase() && action.appstorePurchase != null) {
            // The ids from the purchase override what toSubscription set. The model is stored on
            // mPurchaseObserver before requestPurchase, so it is already in place when the
            // purchase flow goes on.
            SubscriptionModel sub = toSubscription(action.appstorePurchase, product);
            sub.id = action.appstorePurchase.productId;
            sub.appstoreProductId = action.appstorePurchase.appstoreProductId;
            sub.isAppstoreTrial = action.appstorePurchase.isAppstoreTrial;
            mPurchaseObserver.mSubModel = sub;
            // The store's own product id, not the paywall's product id, names the item to buy.
            mBilling.requestPurchase(sub.appstoreProductId, "item_type_subscription", null);
        } else if (action.isServerPurchase() && action.serverPurchase != null) {
            SubscriptionModel sub = toSubscription(action.serverPurchase, product);
            sub.id = action.serverPurchase.purchaseId;
            sub.isTrial = action.serverPurchase.isServerTrial;
            // Server purchases bypass the app store and go straight to activation.
            activateServerManagedTrialOrSubscription(sub);
        } else {
            Toast.makeText(getActivity(), R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The subscription that a purchase activates, as the purchase flow of AbstractSubscriptionFragment
     * needs it (country, and the map layer to open afterwards).
     */
    private SubscriptionModel toSubscription(PaywallEmbeddedModel.AbstractPurchaseModel purchase,
                                             PaywallEmbeddedModel.PaywallProduct product) {
        SubscriptionModel sub = new SubscriptionModel();
        // The product's button text serves as the subscription name; it is null without a product.
        sub.name = product != null ? product.buttonText : null;
        // SubscriptionCountry is an inner class, so it is created through its outer instance, sub.
        sub.country = sub.new SubscriptionCountry();
        sub.country.countryId = purchase.countryId;
        // The map layer and popup are set only for an open-map-layer-with-popup follow-up;
        // otherwise they stay unset.
        if (purchase.afterPurchaseAction != null && purchase.afterPurchaseAction.isTypeOpenMapLayerWithPopup()) {
            sub.mapLayerId = purchase.afterPurchaseAction.openMapLayerWithPopup.mapLayerId;
            sub.popupName = purchase.afterPurchaseAction.openMapLayerWithPopup.popupName;
        }
        return sub;
    }

    private void openPanel(String panelId) {
        if (mModel == null || mModel.paywall == null || mModel.paywall.panels == null || panelId == null) {
            return;
        }
        for (int i = 0; i < mModel.paywall.panels.length; i++) {
            // Panel ids are compared as text via String.valueOf. An id that matches no panel
            // leaves the page unchanged.
            if (panelId.equals(String.valueOf(mModel.paywall.getPanelId(i)))) {
                // true animates the change, and onPageSelected then updates the bottom bar for the
                // new page.
                mPager.setCurrentItem(i, true);
                return;
            }
        }
    }
}
