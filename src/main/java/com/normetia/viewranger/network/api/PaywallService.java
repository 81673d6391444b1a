/*
 * Builds paywall requests for the server's /paywall endpoints with Retrofit and returns them as
 * RxJava 1 observables. Each public method reads three device capabilities when it is called and
 * sends them negated as the no3dFlyover, noSkyline and noGPS query flags. The deep-link variants
 * also use getDeepLinkParams to pull mapsOnly, bundleOnly, startPanel and a maps id out of the
 * link. Every method except getPaywallWithSubscriptionName starts its request only after
 * getAuthObservable emits, casts the stream back to PaywallEmbeddedModel and sends errors through
 * ApiError. The interface overloads share one method name, so the argument types at each call site
 * decide which endpoint and which query set are used.
 */
package com.normetia.viewranger.network.api;

import android.net.Uri;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class PaywallService extends AuthenticatedService
{
    /**
     * Retrofit instance built from the inherited createRestAdapterBuilder; mService is the proxy
     * generated from it.
     */
    private Retrofit mAdapter;
    private IPaywallService mService;

    private static PaywallService sService;

    /**
     * The instance is created on the first call and reused after that. The public constructor
     * still lets callers build separate instances, each with its own adapter.
     */
    public static PaywallService getInstance()
    {
        if(sService == null)
        {
            sService = new PaywallService();
        }

        return sService;
    }

    public PaywallService()
    {
        this.mAdapter = this.createRestAdapterBuilder().build();
        this.mService = this.mAdapter.create(IPaywallService.class);
    }

    interface IPaywallService
    {
        @GET("/paywall")
        Observable<PaywallEmbeddedModel> getPaywallSubscriptions(@Query("appstore") String appstore,
                                                                 @Query("appVersion") int appVersion,
                                                                 @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                 @Query("noSkyline") boolean isDisabledSkyline,
                                                                 @Query("noGPS") boolean isDisabledGPS,
                                                                 @Query("mapsOnly") int mapsOnly,
                                                                 @Query("bundleOnly") int bundleOnly,
                                                                 @Query("imei") String imei);

        @GET("/paywall")
        Observable<PaywallEmbeddedModel> getPaywallSubscriptions(@Query("appstore") String appstore,
                                                                 @Query("appVersion") int appVersion,
                                                                 @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                 @Query("noSkyline") boolean isDisabledSkyline,
                                                                 @Query("noGPS") boolean isDisabledGPS,
                                                                 @Query("mapsOnly") int mapsOnly,
                                                                 @Query("bundleOnly") int bundleOnly,
                                                                 @Query("forceCountry") String countryCode,
                                                                 @Query("imei") String imei);

        @GET("/paywall")
        Observable<PaywallEmbeddedModel> getPaywallSubscriptions(@Query("appstore") String appstore,
                                                                 @Query("appVersion") int appVersion,
                                                                 @Query("startPanel") String startPanel,
                                                                 @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                 @Query("noSkyline") boolean isDisabledSkyline,
                                                                 @Query("noGPS") boolean isDisabledGPS,
                                                                 @Query("mapsOnly") int mapsOnly,
                                                                 @Query("bundleOnly") int bundleOnly,
                                                                 @Query("imei") String imei);

        @GET("/paywall")
        Observable<PaywallEmbeddedModel> getPaywallSubscriptions(@Query("appstore") String appstore,
                                                                 @Query("appVersion") int appVersion,
                                                                 @Query("startPanel") String startPanel,
                                                                 @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                 @Query("noSkyline") boolean isDisabledSkyline,
                                                                 @Query("noGPS") boolean isDisabledGPS,
                                                                 @Query("imei") String imei);

        /**
         * The id path segment takes an int. Callers fill it with a deep-link maps id, a parsed
         * countryCode or a product id.
         */
        @GET("/paywall/subscriptions/{id}")
        Observable<PaywallEmbeddedModel> getPaywallSubscriptions(@Path("id") int subscriptionName,
                                                                 @Query("appstore") String appstore,
                                                                 @Query("appVersion") int appVersion,
                                                                 @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                 @Query("noSkyline") boolean isDisabledSkyline,
                                                                 @Query("noGPS") boolean isDisabledGPS,
                                                                 @Query("mapsOnly") int mapsOnly,
                                                                 @Query("bundleOnly") int bundleOnly,
                                                                 @Query("startPanel") String startPanel,
                                                                 @Query("imei") String imei);

        /**
         * Takes the id as a String and sends no imei, mapsOnly, bundleOnly or startPanel.
         */
        @GET("/paywall/subscription/{id}")
        Observable<PaywallEmbeddedModel> getPaywallWithSubscriptionName(@Path("id") String subscriptionName,
                                                                        @Query("appstore") String appstore,
                                                                        @Query("appVersion") int appVersion,
                                                                        @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                                        @Query("noSkyline") boolean isDisabledSkyline,
                                                                        @Query("noGPS") boolean isDisabledGPS);


        @GET("/paywall/map/{id}")
        Observable<PaywallEmbeddedModel> getPaywallForProducts(@Path("id") int mapId,
                                                               @Query("appstore") String appstore,
                                                               @Query("appVersion") int appVersion,
                                                               @Query("no3dFlyover") boolean isDisabled3DFlyover,
                                                               @Query("noSkyline") boolean isDisabledSkyline,
                                                               @Query("noGPS") boolean isDisabledGPS,
                                                               @Query("imei") String imei);
    }

    /**
     * Picks one of three endpoints based on what the deep link holds. If the link carries a maps
     * id, it requests /paywall/subscriptions/{id} and takes startPanel from the link only. If
     * there is a link but no id, it uses /paywall and prefers the startPanel argument over the
     * link's value. If there is no link, it sends only startPanel, the device flags and imei.
     * Example: startPanel x plus a link with path /maps/3 and query startPanel=y requests
     * /paywall/subscriptions/3 with startPanel=y.
     */
    public Observable<PaywallEmbeddedModel> getPaywallSubscriptions(final String startPanel,
                                                                    final String deeplinkUrl)
    {
        // Capabilities are read once when this method runs, not when the observable is subscribed.
        // They are captured as finals so the anonymous Func1 can use them.
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        final HashMap<String, String> paramMap = getDeepLinkParams(deeplinkUrl);

        // The emitted AccessToken is not read here; it only makes the request wait until
        // authentication has produced a token. The Func1 is declared to return Observable<?>, so
        // the chained cast restores the PaywallEmbeddedModel type.
        Observable<PaywallEmbeddedModel> apiCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>()
        {
            @Override
            public Observable<?> call(AccessToken accessToken)
            {

                // getDeepLinkParams returns an empty map for a null link, so this branch needs
                // both a link and an id segment.
                if(deeplinkUrl != null &&
                    paramMap != null && paramMap.containsKey("id"))
                {
                    // Argument types (int first) select the /paywall/subscriptions/{id} overload.
                    // Integer.parseInt throws on a non-numeric id or flag. Because it is thrown
                    // inside call, RxJava's flatMap turns it into an error that reaches ApiError.
                    return mService.getPaywallSubscriptions(
                            Integer.parseInt(paramMap.get("id")),
                            "" + VRConfigure.getAppStoreFlag(),
                            HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                            !isDeviceSupports3DFlyover,
                            !isVirtualEyeSupported,
                            !hasGPSHardware,
                            paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0,
                            paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                            paramMap.containsKey("startPanel") ? paramMap.get("startPanel") : null,
                            getIMEI());
                }
                else if(deeplinkUrl != null)
                {
                    // The argument types (String, int, String, ...) select the startPanel overload
                    // of /paywall. A missing mapsOnly or bundleOnly is sent as 0.
                    return mService.getPaywallSubscriptions(
                            "" + VRConfigure.getAppStoreFlag(),
                            HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                            startPanel != null ? startPanel
                             : (paramMap != null && paramMap.containsKey("startPanel") ? paramMap.get("startPanel") : null),
                            !isDeviceSupports3DFlyover,
                            !isVirtualEyeSupported,
                            !hasGPSHardware,
                            paramMap != null && paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0,
                            paramMap != null && paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                            getIMEI());
                }
                else
                {
                    // Matches the shortest /paywall overload, so no mapsOnly or bundleOnly
                    // parameters are sent at all.
                    return mService.getPaywallSubscriptions(
                            "" + VRConfigure.getAppStoreFlag(),
                            HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                            startPanel,
                            !isDeviceSupports3DFlyover,
                            !isVirtualEyeSupported,
                            !hasGPSHardware,
                            getIMEI());
                }

            }
        })
        .cast(PaywallEmbeddedModel.class);

        // ApiError receives apiCall as it was before this assignment, because the argument is
        // evaluated first. The method returns the wrapped observable.
        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;
    }

    /**
     * Calls /paywall with mapsOnly and bundleOnly taken from the link, each defaulting to 0, and
     * never sends startPanel. A null link gives an empty map, so both values fall back to 0.
     */
    public Observable<PaywallEmbeddedModel> getPaywallSubscriptions(String deeplinkUrl)
    {
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        final HashMap<String, String> paramMap = getDeepLinkParams(deeplinkUrl);

        Observable<PaywallEmbeddedModel> apiCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>()
        {
            @Override
            public Observable<?> call(AccessToken accessToken)
            {
                // This argument list (String, int, three booleans, two ints, String) resolves to
                // the first /paywall overload.
                return mService.getPaywallSubscriptions(
                        "" + VRConfigure.getAppStoreFlag(),
                        HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                        !isDeviceSupports3DFlyover,
                        !isVirtualEyeSupported,
                        !hasGPSHardware,
                        paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0,
                        paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                        getIMEI());
            }
        })
                .cast(PaywallEmbeddedModel.class);

        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;
    }

    /**
     * Uses /paywall unless a countryCode is given or the link carries a maps id. In either of
     * those cases it calls /paywall/subscriptions/{id}, and countryCode takes precedence over the
     * link id. countryCode must be an integer string because it is parsed with Integer.parseInt.
     * Example: countryCode 7 with a link whose path is /maps/9 requests /paywall/subscriptions/7.
     */
    public Observable<PaywallEmbeddedModel> getPaywallSubscriptionsForCountry(final String countryCode, String deeplinkUrl)
    {
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        final HashMap<String, String> paramMap = getDeepLinkParams(deeplinkUrl);

        Observable<PaywallEmbeddedModel> apiCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>()
        {
            @Override
            public Observable<?> call(AccessToken accessToken)
            {
                // True only when there is neither a countryCode nor a maps id. This call sends no
                // startPanel.
                if (countryCode == null && (paramMap == null || !paramMap.containsKey("id")))
                {
                    return mService.getPaywallSubscriptions(
                            "" + VRConfigure.getAppStoreFlag(),
                            HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                            !isDeviceSupports3DFlyover,
                            !isVirtualEyeSupported,
                            !hasGPSHardware,
                            paramMap != null && paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0 ,
                            paramMap != null && paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                            getIMEI());
                }
                else
                {
                    // startPanel here comes only from the link; a null value leaves it out of the
                    // query.
                    return mService.getPaywallSubscriptions(
                            countryCode != null ? Integer.parseInt(countryCode) : (paramMap != null ? (paramMap.containsKey("id") ?  Integer.parseInt(paramMap.get("id")) : 0) : 0),
                            "" + VRConfigure.getAppStoreFlag(),
                            HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                            !isDeviceSupports3DFlyover,
                            !isVirtualEyeSupported,
                            !hasGPSHardware,
                            paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0,
                            paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                            paramMap.containsKey("startPanel") ? paramMap.get("startPanel") : null,
                            getIMEI());
                }
            }
        })
                .cast(PaywallEmbeddedModel.class);

        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;
    }

    /**
     * Requests /paywall/subscriptions/{subscriptionName} using the caller's int. The link supplies
     * only mapsOnly and bundleOnly (0 when absent) and startPanel (omitted when absent).
     */
    public Observable<PaywallEmbeddedModel> getPaywallSubscriptions(int subscriptionName, String deeplinkUrl)
    {
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        final HashMap<String, String> paramMap = getDeepLinkParams(deeplinkUrl);

        // Copied into a final local so the anonymous Func1 can capture it.
        final int productId = subscriptionName;

        Observable<PaywallEmbeddedModel> apiCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>()
        {
            @Override
            public Observable<?> call(AccessToken accessToken)
            {
                return mService.getPaywallSubscriptions(
                        productId,
                        "" + VRConfigure.getAppStoreFlag(),
                        HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                        !isDeviceSupports3DFlyover,
                        !isVirtualEyeSupported,
                        !hasGPSHardware,
                        paramMap != null && paramMap.containsKey("mapsOnly") ? Integer.parseInt(paramMap.get("mapsOnly")) : 0 ,
                        paramMap != null && paramMap.containsKey("bundleOnly") ? Integer.parseInt(paramMap.get("bundleOnly")) : 0,
                        paramMap != null && paramMap.containsKey("startPanel") ? paramMap.get("startPanel") : null,
                        getIMEI());
            }
        })
                .cast(PaywallEmbeddedModel.class);

        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;
    }


    /**
     * Requests /paywall/map/{mapId} once authentication emits. It sends the device flags and imei
     * but no deep-link parameters.
     */
    public Observable<PaywallEmbeddedModel> getPaywallForProducts(int mapId)
    {
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        final int productId = mapId;

        Observable<PaywallEmbeddedModel> apiCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>()
        {
            @Override
            public Observable<?> call(AccessToken accessToken)
            {
                return mService.getPaywallForProducts(
                        productId,
                        "" + VRConfigure.getAppStoreFlag(),
                        HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                        !isDeviceSupports3DFlyover,
                        !isVirtualEyeSupported,
                        !hasGPSHardware,
                        getIMEI());
            }
        })
        .cast(PaywallEmbeddedModel.class);

        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;
    }

    /**
     * Calls the service directly instead of going through getAuthObservable, so this request does
     * not wait for a token. No cast is needed because the interface method already returns
     * Observable<PaywallEmbeddedModel>. No imei is sent.
     */
    public Observable<PaywallEmbeddedModel> getPaywallWithSubscriptionName(String subscriptionName)
    {
        final boolean isVirtualEyeSupported = VECompatibilityCheck.isVirtualEyeSupported(VRApplication.getAppContext());
        final boolean hasGPSHardware = GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext());
        final boolean isDeviceSupports3DFlyover = AppSettings.getInstance().getDeviceSupportsFlyover();

        Observable<PaywallEmbeddedModel> apiCall = mService.getPaywallWithSubscriptionName(
                                    subscriptionName,
                                    "" + VRConfigure.getAppStoreFlag(),
                                    HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()),
                                    !isDeviceSupports3DFlyover,
                                    !isVirtualEyeSupported,
                                    !hasGPSHardware);

        apiCall = apiCall.onErrorResumeNext(new ApiError<PaywallEmbeddedModel>(apiCall));

        return apiCall;

    }

    /**
     * Extracts only mapsOnly, bundleOnly, startPanel and an id, and never returns null. A query
     * parameter that is absent adds no key, so callers use containsKey to choose between the link
     * value and their default. Example: a link with path /maps/12 and query mapsOnly=1 yields
     * {mapsOnly=1, id=12}, while the path /maps alone yields no id.
     */
    private HashMap<String, String> getDeepLinkParams(String deeplinkUrl)
    {
        if(deeplinkUrl == null)
        {
            return new HashMap<>();
        }
        else
        {
            HashMap<String, String> results = new HashMap<>();

            Uri uriUrl = Uri.parse(deeplinkUrl);

            //check the mapsOnly / bundleOnly value
            String mapsOnly = uriUrl.getQueryParameter("mapsOnly");
            if(mapsOnly != null)
            {
                results.put("mapsOnly", mapsOnly);
            }

            String bundleOnly = uriUrl.getQueryParameter("bundleOnly");
            if(bundleOnly != null)
            {
                results.put("bundleOnly", bundleOnly);
            }

            String startPanel = uriUrl.getQueryParameter("startPanel");
            if(startPanel != null)
            {
                results.put("startPanel", startPanel);
            }

            //check maps values
            String path = uriUrl.getPath();
            //maps path
            if(path.contains("/maps"))
            {
                // The contains check matches /maps as a substring of the path. getPathSegments
                // gives the decoded segments, and the last one becomes the id.
                List<String> segments = uriUrl.getPathSegments();
                //a last segment other than "maps" is taken as the id
                if(segments.size() > 0 && !segments.get(segments.size() - 1).equalsIgnoreCase("maps"))
                {
                    String country = segments.get((segments.size() - 1));

                    if(country != null && country.length() > 0)
                    {
                        // Stored under id whatever its content; every caller later parses it with
                        // Integer.parseInt.
                        results.put("id", country);
                    }
                }
            }


            return results;
        }
    }

    /**
     * Returns the device id URL-encoded as UTF-8. It returns null when there is no id or when
     * encoding throws, and a null result leaves imei out of the query.
     */
    private String getIMEI()
    {
        String mImeiNumber = DeviceIdUtils.getDeviceId();

        if (mImeiNumber != null)
        {
            try
            {
                return URLEncoder.encode(mImeiNumber, "UTF-8");
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        return null;
    }




}
