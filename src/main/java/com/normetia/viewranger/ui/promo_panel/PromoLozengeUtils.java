/*
 * Decides which promotion lozenge to show for the visible map area and runs its button action.
 * shouldShowPromoLozenge first requires a fast network and a known map rectangle. loadData then
 * reuses a cached result if it is under five minutes old, near the current view and of similar
 * width; otherwise it calls the service with a two-second timeout. Results, empty ones included,
 * go into a static single-entry cache. An error clears that cache and blocks new calls for two
 * minutes. Every path emits null instead of an error when nothing should be shown.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.PromoPanelService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utils.DebugUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class PromoLozengeUtils
{
    /**
     * Time of the last failed call in milliseconds; 0 means no back-off is active.
     */
    private static long mApiErrorTimeStamp = 0;
    /**
     * Last known visible rectangle. When no map view exists, the previous value is used again.
     */
    private static VRCoordinateRect rectBounds;
    /**
     * One cache entry shared by every caller; it is set to null after an error.
     */
    private static PromoLozengeCacheModel modelCache;

    public static Observable<PromoPanelApiModel> shouldShowPromoLozenge(Context context, String appLocation)
    {
        if (!MiscUtils.isFastNetworkConnected()) {
            DebugUtils.showPromoPanelDebugToast("lozenge: not showing because: not connected to a fast network");
            // Emits a single null instead of completing empty, so subscribers always receive
            // exactly one value.
            return Observable.just(null);
        }

        VRMapView mapView = VRMapView.getVRMapView();

        if (mapView != null) {
            rectBounds = mapView.getVisibleAreaAsCoordinate();
        }

        if (rectBounds == null) {
            DebugUtils.showPromoPanelDebugToast("lozenge: not showing because: couldn't find out visible map area");
            return Observable.just(null);
        }

        return loadData(rectBounds);
    }

    private static void saveToCache(PromoPanelApiModel model, VRCoordinateRect bounds) {
        PromoLozengeCacheModel cacheModel = new PromoLozengeCacheModel(model, bounds);
        cacheModel.mApiTimeStamp = System.currentTimeMillis();
        DebugUtils.showPromoPanelDebugToast("Lozenge: saveToCache");
        modelCache = cacheModel;
    }

    private static Observable<PromoPanelApiModel> loadData(VRCoordinateRect bounds) {
        boolean cacheValid = false;

        if (modelCache != null) {
            double distanceCache = bounds.center().distanceTo(modelCache.bounds.center());
            // Despite its name, this holds the relative change in longitude width. A cached width
            // of 0.10 and a new width of 0.11 give 0.1, so widthDiffPercentage is 10, under the 20
            // limit.
            double ageOfWidthInMeters = (bounds.widthLon() - modelCache.bounds.widthLon()) / modelCache.bounds.widthLon();
            double widthDiffPercentage = 100 * Math.abs(ageOfWidthInMeters);
            // Expiry moment: fetch time plus 5 minutes.
            long ageOfData = modelCache.mApiTimeStamp + 5 * 60 * 1000;

            // All three must hold. Example: data fetched 4 minutes ago, a centre 10000 away and a
            // view 15 percent wider means the cache is reused.
            if (ageOfData >= System.currentTimeMillis() && distanceCache < 50000 && widthDiffPercentage < 20) {
                cacheValid = true;
            }
        }
        else {
            // Applies only when nothing is cached, which is always the case after an error because
            // onErrorReturn clears the cache. Example: a failure at t makes a call at t+90s return
            // null, while a call at t+121s reaches the API.
            if (mApiErrorTimeStamp > 0 && mApiErrorTimeStamp + 2 * 60 * 1000 >= System.currentTimeMillis()) {
                DebugUtils.showPromoPanelDebugToast("Lozenge: error delay ");
                return Observable.just(null);
            }
        }

        if (cacheValid == false) {
            DebugUtils.showPromoPanelDebugToast("Lozenge: calling API");

            // Also taken when a cache exists but is expired, too far away, or of too different a
            // width.
            return callPromoLozengeService(bounds);
        }
        else {
            DebugUtils.showPromoPanelDebugToast("Lozenge: using cache data");
            return Observable.just(modelCache.model);
        }
    }

    private static Observable<PromoPanelApiModel> callPromoLozengeService(final VRCoordinateRect bounds) {
        // The two-second timeout surfaces as an error, so onErrorReturn handles it like any other
        // failure.
        return PromoPanelService.getService().getPromoPanel("lozenge", bounds)
                .timeout(2, TimeUnit.SECONDS)
                .map(new Func1<EmbeddedResponse, PromoPanelApiModel>() {
                    @Override
                    public PromoPanelApiModel call(EmbeddedResponse embeddedResponse) {
                        // Any successful response, even an empty one, ends the error back-off.
                        mApiErrorTimeStamp = 0;

                        if (embeddedResponse != null && embeddedResponse.getPromoPanels() != null && !embeddedResponse.getPromoPanels().isEmpty()) {
                            DebugUtils.showPromoPanelDebugToast("Lozenge: API returned data ");

                            // Only the first returned panel is cached and shown.
                            saveToCache(embeddedResponse.getPromoPanels().get(0), bounds);

                            return embeddedResponse.getPromoPanels().get(0);
                        }
                        else {
                            // Empty results are cached as null. A nearby view within five minutes
                            // then gets null from the cache without calling the service again.
                            saveToCache(null, bounds);

                            DebugUtils.showPromoPanelDebugToast("lozenge: not showing because: API returned empty");
                            return null;
                        }
                    }
                })
                .onErrorReturn(new Func1<Throwable, PromoPanelApiModel>() {
                    @Override
                    public PromoPanelApiModel call(Throwable throwable) {
                        // Dropping the cache makes the next loadData take the back-off branch for
                        // two minutes.
                        modelCache = null;
                        mApiErrorTimeStamp = System.currentTimeMillis();

                        DebugUtils.showPromoPanelDebugToast("lozenge: some API error or timeout happened: " + throwable.getMessage());
                        return null;
                    }
                });
    }

    /**
     * Logs a press and opens the deep link when the action type is "deeplink". Emits false when
     * there is no model or action, the type is something else, or the context can't start the
     * activity. buttonLocation and action.type must not be null.
     */
    public static Observable<Boolean> doButtonAction(final Context context, final PromoPanelApiModel promoModel, final String buttonLocation)
    {
        if (promoModel == null || promoModel.buttonAction == null) {
            return Observable.just(false);
        }

        Analytics.Dimensions dimensions = new Analytics.Dimensions() {
            @Override
            public void assign() {
                countryId = String.valueOf(promoModel.countryId);
                if (buttonLocation.equals("mainMap")) {
                    general = Analytics.Screen.MapTab.toString();
                }
                subscriptionId = String.valueOf(promoModel.productId);
            }
        };

        Promotion productAction = new Promotion();
        productAction.setId("Lozenge");
        productAction.setName("Lozenge");
        if (buttonLocation.equals("mainMap")) {
            productAction.setPosition(Analytics.Screen.MapTab.toString());
        }

        PromoPanelApiModel.PromoPanelButtonActionModel action = promoModel.buttonAction;
        if(action.type.equals("deeplink")){
            Analytics.logEcommPromotionPressEvent(Analytics.Category.PromoPanel, Analytics.Action.Press, "PromoLozenge - Deeplink",
                    null, dimensions, productAction);

            return IntentHelper.getDeepLinkIntent(context, action.deeplink, true, Analytics.SourceAction.PromoLozenge, false)
                    .map(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            // Starts the activity only when the context exists and is not a
                            // finishing Activity; a non-Activity context always qualifies.
                            if(context != null && (!(context instanceof Activity) || !((Activity)context).isFinishing())){
                                context.startActivity(intent);
                                return true;
                            }
                            return false;
                        }
                    });
        }
        return Observable.just(false);
    }
}
