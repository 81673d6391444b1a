/*
 * Builds the intents that open the app's screens and returns most of them as Observables, so
 * database lookups, paywall network lookups and ready-made intents share one return type. Route
 * intents depend on whether the route is stored locally, and detail intents depend on the map
 * object's class. getDeepLinkIntent tests a link's path in a fixed order: tabs, maps, map
 * products, top-up, shop, challenges, product folders and subscriptions. After those it falls back
 * to the link parser's first result, then to buddy beacons, then to a store view. Callers
 * subscribe and start the emitted intent, as showRoute does.
 */
package com.normetia.viewranger.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.android.store.VRStoreActivity;
import com.normetia.viewranger.network.api.PaywallService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.available_route.AvailableRouteDetailsActivity;
import com.normetia.viewranger.ui.available_route.AvailableRouteReviewsActivity;
import com.normetia.viewranger.ui.available_route.review.RouteReviewActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag.RoutesActivity;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.misc.Challenges.ChallengesListActivity;
import com.normetia.viewranger.ui.point_details.PointDetailsActivity;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.route_details_local.RouteDetailsLocalActivity;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class IntentHelper {

    /**
     * Return an intent for viewing a route: the local details screen if the route
     * is stored locally, otherwise the online details screen.
     *
     * @param context   the context that will show this route
     * @param routeId   the server id of the route
     * @return the intent to for viewing the route
     */
    public static Observable<Intent> getIntentForRoute(final Context context, final String routeId) {
        // The lookup result is mapped on the main thread. A null route means the route is not
        // stored locally, so the online details screen is used instead.
        return RoutesPersistenceController.loadRouteByServerId(routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<VRRoute, Intent>() {
                    @Override
                    public Intent call(VRRoute persistedRoute) {
                        Intent intent;
                        if (persistedRoute != null) {
                            intent = RouteDetailsLocalActivity.createIntent(context, persistedRoute);
                        } else {
                            intent = AvailableRouteDetailsActivity.createIntent(context, routeId);
                            // showRoute reads only this extra to decide whether to gate the launch
                            // behind the network dialog.
                            intent.putExtra("needs_network", true);
                        }
                        return intent;
                    }
                });
    }

    /**
     * Resolves the route intent asynchronously and starts it once it is emitted. Online routes
     * opened from an Activity are started through FeatureNeedsNetworkDialog.showOrRun, which
     * receives the launch as a Runnable.
     */
    public static void showRoute(final Context context, final String routeId) {
        getIntentForRoute(context, routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Intent>() {
                    @Override
                    public void call(final Intent intent) {
                        // The dialog needs an Activity, so a plain Context skips the network check
                        // and starts the intent at once.
                        if (intent.getBooleanExtra("needs_network", false) && context instanceof Activity) {
                            FeatureNeedsNetworkDialog.showOrRun((Activity) context, new Runnable() {
                                @Override
                                public void run() {
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            context.startActivity(intent);
                        }

                    }
                });
    }

    /**
     * Will return a content-specific detail activity intent
     * i.e. RouteDetailsLocalActivity, TrackDetailsActivity or PointDetailsActivity
     */
    public static Intent getDetailsIntentForBaseObject(Context context, VRBaseObject baseObject) {
        // Branch order decides the screen. A marker point with no route uses the typed marker
        // overload, and a marker point on a route uses the generic base-object overload. An object
        // that matches no branch leaves the result null, so callers must handle null.
        Intent intent = null;
        if (baseObject instanceof VRRoute) {
            VRRoute route = (VRRoute) baseObject;
            intent = RouteDetailsLocalActivity.createIntent(context, route);
        } else if (baseObject instanceof VRTrack) {
            VRTrack track = (VRTrack) baseObject;
            intent = TrackDetailsActivity.getIntent(context, track);

        } else if ((baseObject instanceof VRUserMarkerPoint) && baseObject.getRoute() == null) {
            VRUserMarkerPoint pt = (VRUserMarkerPoint) baseObject;
            intent = PointDetailsActivity.createIntent(context, pt);
        } else if (baseObject instanceof VRBuddy) {
            intent = PointDetailsActivity.createIntent(context, (VRBuddy) baseObject);
        } else if ((baseObject instanceof VRUserMarkerPoint) && baseObject.getRoute() != null) {
            intent = PointDetailsActivity.createIntent(context, baseObject);
        } else if (baseObject instanceof VRMapAnnotation) {
            intent = PointDetailsActivity.createIntent(context, baseObject);
        }
        return intent;
    }

    /**
     * Returns the intent that should be used to handle a deep link from the web/share link
     *
     * @param context   the context that will show this route
     * @param link      the link to parse
     * @param showViewAsFallback if the link could not be handled, show a view intent of the link
     * @param source    the source of this link
     * @param  isSharedLocation  whether the link comes from a shared location
     * @return an observable emitting the intent, or emitting null when the link is not handled
     */
    public static Observable<Intent> getDeepLinkIntent(Context context, String link, boolean showViewAsFallback, Analytics.SourceAction source, boolean isSharedLocation) {
        Uri uri = Uri.parse(link);

        // The parser result is computed up front but consulted only after every path-based check
        // below has failed to return.
        List<VRLinkParser.VRUrlResult> parsedUrl = VRLinkParser.parseUrl(uri);

        List<String> segments = uri.getPathSegments();

        // This is a substring test on the whole path, and the last segment names the tab. For
        // example, /x/tab/map opens the main screen on the Map tab. An unknown tab name falls
        // through to the later checks.
        if (uri.getPath().contains("/tab")) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                String tab = pathSegments.get(pathSegments.size() - 1);
                switch (tab) {
                    case "myadventure": {
                        Intent i = MainActivity.createIntent(context);
                        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Profile);
                        return Observable.just(i);
                    }

                    case "map": {
                        Intent i = MainActivity.createIntent(context);
                        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
                        return Observable.just(i);
                    }

                    case "menu": {
                        Intent i = MainActivity.createIntent(context);
                        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Misc);
                        return Observable.just(i);
                    }

                    case "search": {
                        Intent i = MainActivity.createIntent(context);
                        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Search);
                        return Observable.just(i);

                    }

                    case "discovery": {
                        Intent i = MainActivity.createIntent(context);
                        MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Inspiration);
                        return Observable.just(i);
                    }

                    default:
                        break;
                }
            }
        }

        // The last segment is read as a numeric map id. The id stays 0 when that segment is "maps"
        // itself or is not a number. For example, /maps/1234 gives 1234 and /maps/abc gives 0.
        if (uri.getPath().contains("/maps")) {
            List<String> pathSegments = uri.getPathSegments();
            int mapId = 0;
            if (pathSegments.size() > 0 && !pathSegments.get(pathSegments.size() - 1).equalsIgnoreCase("maps")) {
                String geoMap = pathSegments.get(pathSegments.size() - 1);
                if (geoMap != null && geoMap.length() > 0) {
                    try {
                        Integer i = Integer.valueOf(geoMap);
                        mapId = i;
                    } catch (NumberFormatException ex) {

                    }
                }
            }

            // A positive id opened from a real Activity other than ExternalIntentsActivity gets a
            // cached paywall Observable. The progress dialog's subscription and the caller's
            // subscription therefore receive the same replayed result.
            if (mapId > 0 && context instanceof Activity && !(context instanceof ExternalIntentsActivity)) {
                Observable<Intent> intentObservable;
                if (mapId > 0) {
                    intentObservable = getPaywallIntent(context, mapId, source, link).cache();
                } else {
                    intentObservable = getPaywallIntent(context, source, link).cache();
                }
                MaterialProgressDialog.runAndShow((Activity) context, intentObservable, null, null);
                return intentObservable;
            } else {
                // Otherwise the main screen opens with a maps prompt carrying the id (0 when
                // none), the source and the link, and the startup login and map prompts are
                // suppressed.
                Intent mapsIntent = MainActivity.createIntent(context);
                VRStartupActivity.IntentBuilder.dontAskToLogin(mapsIntent);
                VRStartupActivity.IntentBuilder.dontCheckMapPrompt(mapsIntent);
                MainActivity.IntentBuilder.showMapsPrompt(mapsIntent, mapId, source, link, isSharedLocation);
                return Observable.just(mapsIntent);
            }
        }

        // Here the id starts at -1, and only a positive numeric last segment triggers a lookup.
        // For example, /products/map/55 gives product 55. Without an id, this check falls through
        // to the later ones.
        if (uri.getPath().contains("/products/map")) {
            List<String> pathSegments = uri.getPathSegments();
            int mapId = -1;
            if (pathSegments.size() > 0 && !pathSegments.get(pathSegments.size() - 1).equalsIgnoreCase("map")) {
                String geoMap = pathSegments.get(pathSegments.size() - 1);
                if (geoMap != null && geoMap.length() > 0) {
                    try {
                        Integer i = Integer.valueOf(geoMap);
                        mapId = i;
                    } catch (NumberFormatException ex) {

                    }
                }
            }
            if (mapId > 0) {
                final int mapCopy = mapId;
                Observable<Intent> intentObservable = null;
                // onErrorReturn turns a network failure into a null model, so flatMap still runs
                // and emits the paywall intent for the id rather than an error. On this path
                // context must be an Activity, because it is cast for the progress dialog.
                intentObservable = PaywallService.getInstance().getPaywallForProducts(mapId).subscribeOn(VRSchedulers.network()).onErrorReturn(new Func1<Throwable, PaywallEmbeddedModel>() {
                    @Override
                    public PaywallEmbeddedModel call(Throwable throwable) {
                        return null;
                    }
                }).flatMap(new Func1<PaywallEmbeddedModel, Observable<Intent>>() {
                    @Override
                    public Observable<Intent> call(PaywallEmbeddedModel paywallEmbeddedModel) {
                        return getPaywallIntent(context, mapCopy, source);
                    }
                });
                MaterialProgressDialog.runAndShow((Activity) context, intentObservable, null, null);
                return intentObservable;
            }
        }
        // This matches "topup" as the first segment, or as the second when there are at least two
        // segments. The credit-aware shop is used only when both creditused and creditpertile are
        // present, each parsed as a float. A non-numeric value throws NumberFormatException out of
        // this method, because nothing here catches it.
        if (segments.size() > 0 && segments.get(0).equals("topup") || (segments.size() > 1 && segments.get(1).equals("topup"))) {
            if (uri.getQueryParameter("creditused") != null && uri.getQueryParameter("creditpertile") != null) {
                Intent i = ShopActivity.createIntentForCredits(context,null, Float.parseFloat(uri.getQueryParameter("creditused")), Float.parseFloat(uri.getQueryParameter("creditpertile")));
                return Observable.just(i);
            }

            return Observable.just(ShopActivity.createIntentForCredits(context));
        }

        // "shop" must be the first or second segment. Without a following "folder" segment the
        // plain shop opens. For example, /shop/folder/12 opens folder 12. A missing or non-numeric
        // folder id is caught and falls through to the later checks.
        int shopIndex = segments.indexOf("shop");
        if (shopIndex == 0 || shopIndex == 1) {
            if (segments.size() <= shopIndex + 1 || !segments.get(shopIndex + 1).equals("folder")) {
                Intent i = ShopActivity.createIntent(context);
                return Observable.just(i);
            }
            try {
                Intent i = ShopActivity.createIntent(context, Integer.parseInt(segments.get(shopIndex + 2)));
                return Observable.just(i);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (uri.getPath().contains("/challenges")) {
            Intent intent = ChallengesListActivity.createIntent(context);
            return Observable.just(intent);
        }


        // indexOf finds the first "products" and the first "folder", and "folder" must come
        // directly after "products". For example, /products/folder/7 opens folder 7. A missing or
        // non-numeric id falls through to the later checks.
        if (segments.indexOf("products") >= 0) {
            int firstIndex = segments.indexOf("products");

            if (segments.indexOf("folder") == (firstIndex + 1)) {
                if (segments.size() > (firstIndex + 2)) { //get folder ID
                    try {
                        Intent i = ShopActivity.createIntent(context, Integer.parseInt(segments.get(firstIndex + 2)));
                        return Observable.just(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // The subscription name is the last segment unless that segment is "subscription" itself.
        // An empty name counts as none and falls through. A lookup error becomes a null model, as
        // on the map product path, and context is again cast to Activity.
        if (uri.getPath().contains("/products/subscription")) {
            List<String> pathSegments = uri.getPathSegments();
            String subName = null;
            if (pathSegments.size() > 0 && !pathSegments.get(pathSegments.size() - 1).equalsIgnoreCase("subscription")) {
                subName = pathSegments.get(pathSegments.size() - 1);
                if (subName != null && subName.length() <= 0) {
                    subName = null;
                }
            }
            if (subName != null) {
                final String subCopy = subName;
                Observable<Intent> intentObservable = null;
                intentObservable = PaywallService.getInstance().getPaywallWithSubscriptionName(subName).subscribeOn(VRSchedulers.network()).onErrorReturn(new Func1<Throwable, PaywallEmbeddedModel>() {
                    @Override
                    public PaywallEmbeddedModel call(Throwable throwable) {
                        return null;
                    }
                }).flatMap(new Func1<PaywallEmbeddedModel, Observable<Intent>>() {
                    @Override
                    public Observable<Intent> call(PaywallEmbeddedModel paywallEmbeddedModel) {
                        return getPaywallIntent(context, subCopy, source);
                    }
                });
                MaterialProgressDialog.runAndShow((Activity) context, intentObservable, null, null);
                return intentObservable;
            }
        }

        // Only the parser's first result picks the page type. Beacons further down are gathered
        // from every result.
        Intent intent = null;
        if (parsedUrl != null && !parsedUrl.isEmpty()) {
            VRLinkParser.VRUrlResult parseResult = parsedUrl.get(0);
            if (parseResult instanceof VRLinkParser.StorePage) {
                VRLinkParser.StorePage storePage = (VRLinkParser.StorePage) parseResult;
                if (storePage.routeId != null) {
                    // This must be tested before "/reviews", because "/latestreviews" also
                    // contains "/reviews" and would otherwise open the review form.
                    if (uri.getPath().contains("/latestreviews")) {
                        intent = AvailableRouteReviewsActivity.createIntent(context, storePage.routeId);
                        return Observable.just(intent);
                    }

                    // With no query, the review form opens with rating -1. With a numeric rating
                    // parameter, the form opens with that rating. A query without a usable rating
                    // emits nothing here, and control continues to the profile check, the beacon
                    // scan and the store view.
                    if (uri.getPath().contains("/reviews")) {
                        // check for query
                        if (uri.getEncodedQuery() == null) {
                            intent = RouteReviewActivity.createIntent(context, storePage.routeId, -1);
                            return Observable.just(intent);
                        } else {
                            String rating = uri.getQueryParameter("rating");
                            if (rating != null && !rating.isEmpty() && rating.length() > 0) {
                                try {
                                    Integer i = Integer.valueOf(rating);
                                    intent = RouteReviewActivity.createIntent(context, storePage.routeId, i.intValue());
                                    return Observable.just(intent);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Any other store page with a route id goes through getIntentForRoute,
                        // which picks the local or online details screen.
                        return getIntentForRoute(context, storePage.routeId);
                    }
                }
                // parseInt is used only to require a numeric id. A non-numeric id is ignored and
                // control falls through.
                if (storePage.userProfileId != null) {
                    try {
                        // only numeric profile ids are opened
                        Integer.parseInt(storePage.userProfileId);
                        intent = ProfileActivity.createIntent(context, storePage.userProfileId, false, null);
                        return Observable.just(intent);
                    } catch (Exception e) {

                    }
                }
            } else if (parseResult instanceof VRLinkParser.DiscoveryPage) {
                VRLinkParser.DiscoveryPage page = (VRLinkParser.DiscoveryPage) parseResult;
                Intent routesActivityIntent = new Intent(context, RoutesActivity.class);
                // Types other than "curated" or "recommended" still open RoutesActivity, just
                // without either mode set.
                if (page.type.equals("curated")) {
                    RoutesActivity.IntentBuilder.showCurated(routesActivityIntent, page.id);
                } else if (page.type.equals("recommended")) {
                    RoutesActivity.IntentBuilder.showRecommended(routesActivityIntent, page.id);
                }
                return Observable.just(routesActivityIntent);
            } else if (parseResult instanceof VRLinkParser.SkylineScreen) {
                intent = getStartVirtualEyeIntent(context, null);
                return Observable.just(intent);
            } else if (parseResult instanceof VRLinkParser.UserPrompts) {
                // The profile id is the encoded query with its first two characters dropped, so a
                // query of u=42 gives 42. Integer.valueOf throws on a non-numeric remainder, and
                // nothing here catches it.
                if (uri.getPath().contains("/consent") && uri.getEncodedQuery() != null) {
                    String profileId = uri.getEncodedQuery().substring(2);
                    intent = AccountActivity.createIntent(context, AccountActivity.Page.AccountConsent, Integer.valueOf(profileId));
                    return Observable.just(intent);
                }
            } else if (parseResult instanceof VRLinkParser.MapsScreen) {
                Intent openAppIntent = MainActivity.createIntent(context);
                return Observable.just(openAppIntent);
            } else if (parseResult instanceof VRLinkParser.TrackScreen) {
                VRLinkParser.TrackScreen pageLink = (VRLinkParser.TrackScreen) parseResult;

                return Observable.just(TrackDetailsActivity.getLoadFromServerTrackIntent(context, pageLink.id));
            }

            // Every parsed result is scanned here, not only the first. Any beacons found open the
            // Map tab with those beacons attached.
            LinkedList<VRLinkParser.BuddyBeaconToAdd> beacons = new LinkedList<VRLinkParser.BuddyBeaconToAdd>();
            for (VRLinkParser.VRUrlResult beacon : parsedUrl)
                if (beacon instanceof VRLinkParser.BuddyBeaconToAdd)
                    beacons.add((VRLinkParser.BuddyBeaconToAdd) beacon);
            if (!beacons.isEmpty()) {
                Intent openapp = MainActivity.createIntent(context);
                MainActivity.IntentBuilder.switchTab(openapp, MainActivity.Tab.Map);
                MapTabFragment.IntentBuilder.addBuddyBeacons(openapp, beacons);
                return Observable.just(openapp);
            }

            // Every non-empty parse that has not returned ends here. That means the result is null
            // below only when the parser produced no results.
            intent = new Intent(context, VRStoreActivity.class);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
        }

        // With no parse result, showViewAsFallback emits a generic view intent for the link.
        // Otherwise a single null intent is emitted, which callers must check for.
        if (intent == null && showViewAsFallback) {
            return Observable.from(new Intent[]{new Intent(Intent.ACTION_VIEW, uri)});
        } else {
            return Observable.from(new Intent[]{intent});
        }
    }

    /**
     * Returns the plain credits shop intent, the same one a top-up link without credit parameters
     * produces.
     */
    public static Intent getTopupCreditsIntent(Context context, VRIntegerPoint geoPoint) {
        return ShopActivity.createIntentForCredits(context);
    }

    /**
     * A null coordinate gives VEMainActivity's default intent, as the skyline deep link uses.
     * Otherwise the screen opens for that static location.
     */
    public static Intent getStartVirtualEyeIntent(Context context, VRCoordinate coordinate) {
        if (coordinate == null) {
            return VEMainActivity.createIntent(context);
        } else {
            return VEMainActivity.createIntentForStaticLocation(context, coordinate);
        }
    }

    /**
     * Each getPaywallIntent overload wraps a PaywallActivity intent in Observable.just. They
     * differ in the createIntent overload they pick: by product id, by subscription name, or by
     * link.
     */
    public static Observable<Intent> getPaywallIntent(Context context, int product, Analytics.SourceAction sourceAction, String link) {
        return getPaywallIntent(context, product, sourceAction, link, null);
    }

    /**
     * A null link returns null instead of an Observable, so callers must check it. A link with a
     * query opens at its startPanel parameter. A link without a query falls back to product 0.
     */
    public static Observable<Intent> getPaywallIntent(Context context, Analytics.SourceAction sourceAction, String link) {
        if (link == null) {
            return null;
        }

        Uri uri = Uri.parse(link);

        if (uri.getEncodedQuery() != null) {
            Intent intent = PaywallActivity.createIntent(context, uri.getQueryParameter("startPanel"), link, sourceAction, false);
            return Observable.just(intent);
        } else {
            return getPaywallIntent(context, 0, sourceAction, link, null);
        }

    }

    public static Observable<Intent> getPaywallIntent(Context context, int product, Analytics.SourceAction sourceAction, String link, String promoCode) {
        return Observable.just(PaywallActivity.createIntent(context, product, sourceAction, link));
    }

    public static Observable<Intent> getPaywallIntent(Context context, int product, Analytics.SourceAction sourceAction) {
        return Observable.just(PaywallActivity.createIntent(context, product, sourceAction));
    }

    /**
     * The subscription deep-link path uses this overload once the name lookup has finished.
     */
    public static Observable<Intent> getPaywallIntent(Context context, String sub, Analytics.SourceAction sourceAction) {
        return Observable.just(PaywallActivity.createIntent(context, sub, sourceAction));
    }
}
