/*
 * Builds web service URLs for the map prompt services and for tile and route map requests, and
 * runs them off the caller's thread. The four mapPrompt methods each compose a GET URL and submit
 * a doGet task with its own code to the shared single-thread HttpExecutor, returning a Future.
 * getTiles and getMapsForRoute instead return RxJava Observables. These make an authenticated call
 * on the VRSchedulers network scheduler when subscribed and parse the JSON body with Gson.
 * ScreenSpecs carries the display size for the country options request.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.map_tiles.MapTileResponse;
import com.normetia.viewranger.network.compatibility.route_maps.RouteMapsResponse;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.gson.Gson;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;

public class HttpMapService extends HttpBaseService {

    /**
     * Plain holder for display size; any field left unset is sent as 0 when a ScreenSpecs is
     * passed.
     */
    public static class ScreenSpecs {
        public int widthPixels = 0;
        public int heightPixels = 0;
        public double inches = 0;
    }

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static HttpMapService sInstance;

    public static HttpMapService getInstance() {
        if (sInstance == null) {
            sInstance = new HttpMapService();
        }
        return sInstance;
    }

    /**
     * Queues a GET carrying the days since installation and the run count, using doGet code 37.
     */
    public Future<VRWebServiceResponse> mapPromptCheck() {
        long timesAppRun = AppSettings.getInstance().getTimesAppRun();
        // Milliseconds are divided by 86,400,000 as a double, so 36 hours since install gives
        // instdays=1.5.
        double daysSinceInstall = (double) (System.currentTimeMillis() - AppSettings.getInstance().getInstallationDate())
                / (1000 * 60 * 60 * 24);
        final String url = VRConfigure.getWebServiceBaseUrl()
                + "mapPromptCheck.php?instdays=" + daysSinceInstall + "&runcnt=" + timesAppRun;

        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, 37);
            }
        };
        return HttpExecutor.get().submit(task);
    }

    /**
     * Queues a GET of the country options with doGet code 38. country_id is sent only when
     * countryId is non-null and not negative, and the device id and screen values only when
     * present. The trial, version and appstore flags are always included.
     */
    public Future<VRWebServiceResponse> mapPromptCountryOptions(Integer countryId, ScreenSpecs specs) {
        StringBuffer webservice = new StringBuffer();
        webservice.append(VRConfigure.getWebServiceBaseUrl());
        webservice.append("mapPromptOptions.php?");
        webservice.append("&os=android");
        if (countryId != null && countryId >= 0) {
            webservice.append("&country_id=");
            webservice.append(String.valueOf(countryId));
        }
        webservice.append("&trial=");
        webservice.append(VRConfigure.isTrial() ? "1" : "0");

        String imei = DeviceIdUtils.getDeviceId();
        if (imei != null) {
            webservice.append("&imei=");
            webservice.append(imei);
        }

        webservice.append("&version=");
        webservice.append(HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()));

        webservice.append("&appstore=");
        webservice.append(VRConfigure.getAppStoreFlag());

        if (specs != null) {
            webservice.append("&scrWidth=");
            webservice.append(String.valueOf(specs.widthPixels));
            webservice.append("&scrHeight=");
            webservice.append(String.valueOf(specs.heightPixels));
            webservice.append("&scrInches=");
            // Inches are sent as hundredths, truncated: 5.5 becomes 550 and 4.999 becomes 499.
            webservice.append(String.valueOf((int) (specs.inches * 100)));
        }

        // Suppress prompting for login
        webservice.append("&skipLogin=1");

        final String url = webservice.toString();
        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, 38);
            }
        };
        return HttpExecutor.get().submit(task);
    }

    /**
     * Queues a GET of the country list with no parameters, using doGet code 39.
     */
    public Future<VRWebServiceResponse> mapPromptOtherCountriesList() {
        StringBuffer webservice = new StringBuffer();
        webservice.append(VRConfigure.getWebServiceBaseUrl());
        webservice.append("mapPromptCountryList.php");
        final String url = webservice.toString();
        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, 39);
            }
        };
        return HttpExecutor.get().submit(task);
    }

    /**
     * Queues a GET of the top-up token list for countryId with doGet code 40. Unlike
     * mapPromptCountryOptions, it sends no trial flag, version or screen values.
     */
    public Future<VRWebServiceResponse> mapPromptTopupOptions(short countryId) {
        StringBuffer webservice = new StringBuffer();
        webservice.append(VRConfigure.getWebServiceBaseUrl());
        webservice.append("mapPromptTokenList.php?");
        webservice.append("&os=android");
        webservice.append("&country_id=");
        webservice.append(String.valueOf(countryId));

        webservice.append("&appstore=");
        webservice.append(VRConfigure.getAppStoreFlag());

        String imei = DeviceIdUtils.getDeviceId();
        if (imei != null) {
            webservice.append("&imei=");
            webservice.append(imei);
        }

        final String url = webservice.toString();

        Callable<VRWebServiceResponse> task = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, 40);
            }
        };
        return HttpExecutor.get().submit(task);
    }

    /**
     * Returns a cold Observable: the POST request is built now, but the authenticated call and
     * JSON parse run on the network scheduler each time it is subscribed. Any exception, from the
     * network or from Gson, reaches onError.
     */
    public Observable<MapTileResponse> getTiles(final int layerId, final int[] indexes) {
        final String requestUrl = VRConfigure.getWebServiceBaseUrl() + "mapTilePrices.php";
        final StringBuilder sb = new StringBuilder();
        // Joins the indexes with commas, so {3, 7, 9} gives "3,7,9". indexes must hold at least
        // one element, because the last one is read outside the loop.
        for (int i = 0; i < indexes.length - 1; i++) {
            sb.append(indexes[i]);
            sb.append(",");
        }
        sb.append(indexes[indexes.length - 1]);

        String tileIndexes = sb.toString();
        final String url = String.format(requestUrl, layerId, sb.toString());

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The layer id and the joined tile list travel in the form body of the POST.
        formBuilder.add("layer", String.valueOf(layerId));
        formBuilder.add("tiles", tileIndexes);

        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();

        return Observable.create(new Observable.OnSubscribe<MapTileResponse>() {
            @Override
            public void call(Subscriber<? super MapTileResponse> subscriber) {
                try {
                    Response response = doAuthenticatedCall(request);
                    // The body is read whole into a string before Gson parses it into
                    // MapTileResponse.
                    String json = response.body().string();
                    Gson gson = new Gson();
                    MapTileResponse data = gson.fromJson(json, MapTileResponse.class);
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(VRSchedulers.network());
    }

    /**
     * Same cold Observable pattern as getTiles, but as a GET with route appended to the query as
     * given, and the JSON parsed into RouteMapsResponse.
     */
    public Observable<RouteMapsResponse> getMapsForRoute(String route) {
        final String requestUrl = VRConfigure.getWebServiceBaseUrl() + "purchaseRoute.php?route=";
        final String url = requestUrl + route;

        final Request request = new Request.Builder()
                .url(url)
                .build();

        return Observable.create(new Observable.OnSubscribe<RouteMapsResponse>() {
            @Override
            public void call(Subscriber<? super RouteMapsResponse> subscriber) {
                try {
                    Response response = doAuthenticatedCall(request);
                    String json = response.body().string();
                    Gson gson = new Gson();
                    RouteMapsResponse data = gson.fromJson(json, RouteMapsResponse.class);
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(VRSchedulers.network());
    }
}
