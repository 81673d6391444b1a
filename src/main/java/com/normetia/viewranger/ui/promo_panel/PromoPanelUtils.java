/*
 * Gates and runs the promo panel. shouldShow first applies local checks and the rate limiter, then
 * inspects the current map and queries the promo service with a short timeout. Refusals, empty
 * replies and errors come out as a null item rather than an error, and timing outcomes are
 * reported back to PromoPanelRateLimiting. doButtonAction runs a panel's button as a deeplink, an
 * app store purchase watched by PurchaseObserver, or a server-side activation; successful
 * purchases reload the online map list and open MainActivity on the given layer. Analytics events
 * carrying the action and app run count are logged along each path.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.PromoPanelService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.DebugUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class PromoPanelUtils {

    /**
     * Returns an observable that emits the first promo panel, or null when the panel should not
     * show. Refusals arrive as a null item, not as an error. This method does not call
     * onShownPromoDialog, so it never counts a dialog as shown.
     */
    public static Observable<PromoPanelApiModel> shouldShow(final Context context, final String action) {
        // Shared by the early refusals below. The later callbacks each build their own copy with
        // the same fields.
        final Analytics.Dimensions dimensions = new Analytics.Dimensions() {

            @Override
            public void assign() {
                general = action;
                appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
            }
        };
        // Each early refusal shows a debug toast, logs an analytics error event naming the reason,
        // and returns a null item without touching the network.
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: user not logged in");
            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-notLoggedIn", null, dimensions);
            return Observable.just(null);
        }
        if (!MiscUtils.isFastNetworkConnected()) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: not connected to a fast network");
            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-notFastnetwork", null, dimensions);
            return Observable.just(null);
        }
        // Landscape blocks only on phones, and only when the context is an Activity whose
        // orientation can be tested.
        if (context instanceof Activity && ScreenUtils.isPhone() && MiscUtils.isInLandScape((Activity) context)) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: in landscape");
            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-phoneLandscape", null, dimensions);
            return Observable.just(null);
        }
        // Placed after the cheaper checks because shouldShowPromoDialog may increment the
        // per-action try counter. A refusal for login, network or orientation therefore does not
        // use up the promo-free allowance.
        if (!PromoPanelRateLimiting.getInstance().shouldShowPromoDialog(action)) {
            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-rateLimit", null, dimensions);
            return Observable.just(null);
        }

        VRMapView mapView = VRMapView.getVRMapView();
        // The visible map area is sent with the request, so a missing map view or missing bounds
        // ends here.
        final VRCoordinateRect bounds = mapView != null ? mapView.getVisibleAreaAsCoordinate() : null;
        if (bounds == null) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: couldn't find out visible map area");
            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-nullBounds", null, dimensions);
            return Observable.just(null);
        }

        // Used later to detect a slow empty reply (over 300 ms) and to show the delay in the error
        // toast.
        final long startTime = System.currentTimeMillis();

        // Stamped before the request starts, so the query-frequency window begins now whether the
        // request succeeds, comes back empty or fails.
        PromoPanelRateLimiting.getInstance().onQueriedPromoApi(action);

        return VRApplication.getApp().getMapController().getCurentMap(null, false, false)
                .flatMap(new Func1<MapInfo, Observable<EmbeddedResponse>>() {
                    @Override
                    public Observable<EmbeddedResponse> call(MapInfo mapInfo) {
                        // Two map kinds skip the request: an online map with a subscription type,
                        // and a map part that is not an overview map. Any other MapInfo, including
                        // null, goes on to the request.
                        if (mapInfo instanceof OnlineMapInfo) {
                            if (((OnlineMapInfo)mapInfo).getSubscriptionType() != null) {
                                DebugUtils.showPromoPanelDebugToast("promotion: not showing because: currently using online premium map");
                                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-onlinePremium", null, new Analytics.Dimensions() {
                                    @Override
                                    public void assign() {
                                        general = action;
                                        appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                                    }
                                });
                                // This null item passes into map, which returns null at once. The
                                // skip is therefore not logged as an empty response and not marked
                                // slow.
                                return Observable.just(null);
                            }
                        } else if (mapInfo instanceof VRMapPart) {
                            if (!((VRMapPart)mapInfo).isOverviewMap()) {
                                DebugUtils.showPromoPanelDebugToast("promotion: not showing because: currently using non-overview VRC based map");
                                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-overviewMap", null, new Analytics.Dimensions() {
                                    @Override
                                    public void assign() {
                                        general = action;
                                        appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                                    }
                                });
                                return Observable.just(null);
                            }
                        }

                        // The timeout is 1000 ms, or 10000 ms with the debug setting. Going over
                        // raises a timeout error, which onErrorReturn turns into null.
                        return PromoPanelService.getService().getPromoPanel(action, bounds)
                                .timeout((DebugSettings.getInstance().getPromoMoreTimeout() ? 10 : 1) * 1000, TimeUnit.MILLISECONDS);
                    }
                })
                .map(new Func1<EmbeddedResponse, PromoPanelApiModel>() {
                    @Override
                    public PromoPanelApiModel call(EmbeddedResponse embeddedResponse) {
                        // Null arrives here only from the two map-type skips, which have already
                        // logged their reason.
                        if (embeddedResponse == null) { return null; }
                        if (embeddedResponse == null || embeddedResponse.getPromoPanels() == null || embeddedResponse.getPromoPanels().isEmpty()) {
                            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: API returned empty");
                            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-emptyResponse", null, new Analytics.Dimensions() {
                                @Override
                                public void assign() {
                                    general = action;
                                    appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                                }
                            });
                            // Example: an empty reply after 450 ms marks the API slow and blocks
                            // shouldShowPromoDialog for 600 seconds; an empty reply after 200 ms
                            // does not.
                            if ((System.currentTimeMillis() - startTime) > 300) {
                                PromoPanelRateLimiting.getInstance().onPromoApiEmptyAndSlow(action);
                            }
                            return null;
                        }

                        // Only the first panel is used; any others in the list are ignored.
                        PromoPanelApiModel promoModel = embeddedResponse.getPromoPanels().get(0);

                        // update rate limiting stuff
                        if (promoModel.rules != null) {
                            // Server rules are saved for this action before the panel is returned,
                            // so they apply from the next shouldShowPromoDialog call.
                            PromoPanelRateLimiting.getInstance().updateRateLimits(action, promoModel.rules);
                        }

                        return promoModel;
                    }
                })
                .onErrorReturn(new Func1<Throwable, PromoPanelApiModel>() {
                    // Catches any error in the chain, including the request timeout and failures
                    // of the current-map lookup. It stamps the error time, which blocks the next
                    // 300 seconds, and emits null in place of the error.
                    @Override
                    public PromoPanelApiModel call(final Throwable e) {
                        PromoPanelRateLimiting.getInstance().onPromoApiTimedOutOrError(action);
                        DebugUtils.showPromoPanelDebugToast("promotion: some API error or timeout happened: " + e + "; delay: " + (System.currentTimeMillis() - startTime) + "ms");
                        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Error, "PromoPanel-notShowing-timedout", null, new Analytics.Dimensions() {
                            @Override
                            public void assign() {
                                general = action;
                                appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                            }
                        });
                        return null;
                    }
                });

    }

    /**
     * @return an observable with a boolean; 'true' if the promoView should be closed
     */
    public static Observable<Boolean> doButtonAction(final Context context, final PromoPanelApiModel promoModel, final String action) {
        // A missing model or button action gives false without logging anything.
        if (promoModel == null || promoModel.buttonAction == null) { return Observable.just(false); }
        final PromoPanelApiModel.PromoPanelButtonActionModel buttonAction = promoModel.buttonAction;

        // Adds country and product id to the analytics fields used for the press events below.
        final Analytics.Dimensions dimensions = new Analytics.Dimensions() {

            @Override
            public void assign() {
                countryId = String.valueOf(promoModel.countryId);
                general = action;
                subscriptionId = promoModel.productId;
                appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
            }
        };

        // Only the deeplink and purchase types act; any other type falls through to the end and
        // returns false.
        if (buttonAction.type.equals("deeplink")) {

            Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Press, "PromoPanel - Deeplink", null, dimensions);
            // The intent starts only if the context is present and, when it is an Activity, not
            // finishing. Otherwise false is emitted, which leaves the panel open.
            return IntentHelper.getDeepLinkIntent(context, buttonAction.deeplink, true, Analytics.SourceAction.PromoPanel, false)
                    .map(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            if (context != null && !(context instanceof Activity && ((Activity)context).isFinishing())) {
                                context.startActivity(intent);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

        } else if (buttonAction.type.equals("purchase")) {

            if (buttonAction.appstoreProductId != null && !buttonAction.appstoreProductId.isEmpty()) {
                final String analyticsName = buttonAction.appstoreTrial ? "PromoPanel - AppStoreTrial" : "PromoPanel - AppStoreSub";
                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Press, analyticsName, null, dimensions);

                // The context is cast to Activity here, so a purchase needs an Activity caller.
                final AbstractBilling billing = BillingFactory.getBilling((Activity) context);
                final PurchaseObserver purchaseObserver = new PurchaseObserver(context, buttonAction.appstoreProductId, buttonAction.afterPurchaseLayerId, promoModel.countryId, promoModel.productId, action, analyticsName);
                // The observer is registered before the purchase request so that billing callbacks
                // for this product reach it.
                billing.registerObserver(purchaseObserver);
                billing.requestPurchase(buttonAction.appstoreProductId, "item_type_subscription", null);
                // Emits the true that PurchaseObserver sends when the purchase ends. As a
                // PublishSubject, it delivers only to subscribers present at the time, so a value
                // sent before subscription is not seen.
                return purchaseObserver.complete.asObservable().map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return aBoolean;
                    }
                });

            } else { // without an app store product id, activate the subscription through the server

                final String analyticsName = buttonAction.serverTrial ? "PromoPanel - ServerTrial" : "PromoPanel - ServerSub";
                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Press, analyticsName, null, dimensions);
                // Asks the server to unlock the promo product id. The result maps to true on both
                // success and failure, so the panel closes either way, but only success logs
                // Succeeded and opens the maps.
                return Observable.from(HttpAccountService.getInstance().makeUnlockableFeatureRequest(promoModel.productId))
                        .map(new Func1<VRWebServiceResponse, Boolean>() {
                            @Override
                            public Boolean call(VRWebServiceResponse vrWebServiceResponse) {
                                // Rebuilt with the same fields as the outer dimensions for the
                                // outcome event.
                                final Analytics.Dimensions dimensions = new Analytics.Dimensions() {

                                    @Override
                                    public void assign() {
                                        countryId = String.valueOf(promoModel.countryId);
                                        general = action;
                                        subscriptionId = promoModel.productId;
                                        appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                                    }
                                };
                                if (vrWebServiceResponse.isError()) {
                                    if (buttonAction.serverTrial) {
                                        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, "PromoPanel - ServerTrial - Failed", null, dimensions);
                                    } else {
                                        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, "PromoPanel - ServerSub - Failed", null, dimensions);
                                    }
                                } else {
                                    if (buttonAction.serverTrial) {
                                        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, "PromoPanel - ServerTrial - Succeeded", null, dimensions);
                                    } else {
                                        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, "PromoPanel - ServerSub - Succeeded", null, dimensions);
                                    }
                                    trialSubActivated(context, buttonAction.afterPurchaseLayerId);
                                }
                                return true;
                            }
                        });
            }
        }

        // some other types...
        return Observable.just(false);
    }

    /**
     * Reloads the online map list with getOnlineMaps(true), then on the main thread starts
     * MainActivity switched to the given online layer, once per emitted list. An error only shows
     * a toast. Nothing is returned, so the caller does not wait for this.
     */
    private static void trialSubActivated(final Context context, final int afterPurchaseLayerId) {
        OnlineMaps.getOnlineMaps(true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<OnlineMapInfo>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(context, "Something went wrong while purchasing ,try again in sometime", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(ArrayList<OnlineMapInfo> onlineMaps) {
                Intent intent = MainActivity.createIntent(context);
                MainMap.IntentBuilder.switchToOnline(intent,afterPurchaseLayerId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Billing observer for one app store product. It ignores callbacks for other product ids and
     * reports the end of the purchase through complete.
     */
    static class PurchaseObserver extends VRBillingPurchaseObserver {

        /**
         * Each handled outcome below emits true and then completes this subject.
         */
        public PublishSubject<Boolean> complete = PublishSubject.create();
        private Context context;
        private   String  productId = null;
        private int purchaseLayerId;
        private String analyticsName;
        private Analytics.Dimensions dimension;

        /**
         * country and analyticsProductId feed only the analytics dimensions. productId is the app
         * store id matched against billing callbacks.
         */
        PurchaseObserver(Context context, String productId, int afterPurchaseLayerId, final int country, final String analyticsProductId, final String action, String analyticsName) {

            dimension = new Analytics.Dimensions() {
                @Override
                public void assign() {
                    general = action;
                    countryId = String.valueOf(country);
                    subscriptionId = analyticsProductId;
                    appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                }
            };
            this.context = context;
            this.productId = productId;
            this.purchaseLayerId=afterPurchaseLayerId;
            this.analyticsName = analyticsName;
        }

        @Override
        public void onBillingSupported(boolean supported) {

        }

        @Override
        public void onPurchaseValidated(VRVerifiedOrder verifiedOrder) {


            // A validated order counts only if the observer still has a context and a product id
            // and the order's product id matches.
            if ((context != null) && (productId != null)) {
                if (verifiedOrder.getProductId().equals(productId)) {

                    Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, analyticsName + " - Succeeded", null, dimension);
                    // complete fires only after the online map list has loaded or failed, so the
                    // caller waits until MainActivity is started or the error toast shows.
                    OnlineMaps.getOnlineMaps(true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<OnlineMapInfo>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Something went wrong while purchasing ,try again in sometime", Toast.LENGTH_SHORT).show();
                            complete.onNext(true);
                            complete.onCompleted();
                        }

                        @Override
                        public void onNext(ArrayList<OnlineMapInfo> onlineMaps) {
                            Intent intent = MainActivity.createIntent(context);
                            MainMap.IntentBuilder.switchToOnline(intent,purchaseLayerId);
                            context.startActivity(intent);
                            complete.onNext(true);
                            complete.onCompleted();
                        }
                    });
                }
            }
        }

        @Override
        public void onPurchaseFailed(String productId, String error) {
            // Unlike validation failure below, a failed purchase is ignored when the context is
            // null.
            if ((context != null) && productId.equals(this.productId)) {
                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, analyticsName + " - Failed - " + error, null, dimension);
                complete.onNext(true);
                complete.onCompleted();
                // The billing error text is both logged to analytics and shown to the user.
                error(error);
            }
        }

        @Override
        public void onPurchaseValidationFailed(String productId, VRVerifiedOrder frombillingServer, long responseCode, String message, HttpStoreService.BillingServerResponse fromVRServer) {
            if (productId.equals(this.productId)) {
                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Purchase, analyticsName + " - Failed - " + message, null, dimension);
                complete.onNext(true);
                complete.onCompleted();
                error(message);
            }
        }

        /**
         * Posts to the UI thread so the toast works from whatever thread the callback runs on. It
         * acts only for an Activity context and is skipped if the activity is finishing by the
         * time the runnable runs.
         */
        private void error(final String message) {
            if ((context != null) && (context instanceof Activity)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (((Activity) context).isFinishing()) return;
                                                           Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                       }
                                                   }
                );
            }
        }

    }

}
