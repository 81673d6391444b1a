/*
 * Builds the store-related requests. Voucher redemption and rating updates are queued as Futures
 * on HttpExecutor, purchase verification is an Observable that POSTs a form on the network
 * scheduler, the in-app store page is returned as a URL string, and the credit balance is parsed
 * from getStringFromUrl. Verification wraps the server answer in BillingServerResponse, which
 * counts as success only when the answer has no error and at least one verified order, and keeps
 * the first order. InAppStoreUrlParameters is the set of flags and ids from which
 * makeInAppStoreRequestURL picks one page. Device ids from DeviceIdUtils are added only when
 * present.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.billing.VRPurchase;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class HttpStoreService extends HttpBaseService {
    private static HttpStoreService sharedInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static HttpStoreService getInstance(){
        if(sharedInstance == null){
            sharedInstance = new HttpStoreService();
        }
        return sharedInstance;
    }


    /**
     * Builds the redeem URL on the activation base URL with imeinum, partid=AUGM and the
     * URL-encoded voucher number, then submits doGet with request id 0; a null return means URL
     * encoding failed.
     */
    public Future<VRWebServiceResponse> makeRedeemVoucherRequest(String voucherNumber){
        try {
            Future returnedRequest;
            StringBuilder sStr = new StringBuilder();
            sStr.append(VRConfigure.getWebServiceActivationBaseUrl());

            if(DeviceIdUtils.getDeviceId() != null){
                sStr.append("imeinum=");
                sStr.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            sStr.append("&partid=AUGM");
            sStr.append("&serialnum=");
            sStr.append(URLEncoder.encode(voucherNumber, "UTF-8"));

            final String s = sStr.toString();
            Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
                @Override
                public VRWebServiceResponse call() throws Exception {
                    return doGet(s, 0);
                }
            };
            final Future<VRWebServiceResponse> queuedRequest = HttpExecutor.get().submit(statCallable);

            returnedRequest = queuedRequest;
            return returnedRequest;
        }
        catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10,"Encoding error in web services: "+e.toString());
            return null;
        }
    }

    /**
     * Checks the purchase before any network work: a null purchase, original JSON or signature
     * yields an already-failed result at once through Observable.just.
     */
    public Observable<BillingServerResponse> makePlayStoreVerifyRequest(VRPurchase purchase) {
        String oj = null;
        String sign = null;
        if (purchase != null) {
            oj = purchase.getOriginalJson();
            sign = purchase.getSignature();
        }
        if (purchase == null || oj == null || sign == null) {
            BillingServerResponse result = new BillingServerResponse();
            result.error = true;
            return Observable.just(result);
        }
        final StringBuffer mSB = new StringBuffer().append(VRConfigure.getWebServiceBaseUrl()).append("androidMarketplaceTransactionV3.php");
        // The original JSON and signature go into the form body unchanged, as data and sign.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("data", oj);
        bodyBuilder.add("sign", sign);

        //The device id is sent along with the purchase data
        String mRouteDownloadIMEI = DeviceIdUtils.getDeviceId();
        if(mRouteDownloadIMEI != null)
            bodyBuilder.add("phone_id", mRouteDownloadIMEI);

        final RequestBody body = bodyBuilder.build();

        // Nothing is sent until something subscribes; each subscriber triggers its own POST on the
        // network scheduler, since this Observable is not cached.
        return Observable.create(new Observable.OnSubscribe<BillingServerResponse>() {
            @Override
            public void call(Subscriber<? super BillingServerResponse> subscriber) {
                BillingServerResponse response = new BillingServerResponse();

                VRWebServiceResponse webServiceResponse = doPost(mSB.toString(), OkHttpClientProvider.getSingleThreadLongTimeoutClient(), 28, body);
                response.webServiceResponse = webServiceResponse;

                // Success needs both a non-error response and at least one verified order; only
                // the first order is kept, and an empty array counts as failure.
                if (!webServiceResponse.isError() && webServiceResponse.getVerifiedOrders() != null && webServiceResponse.getVerifiedOrders().length > 0) {
                    response.error = false;
                    response.order = webServiceResponse.getVerifiedOrders()[0];
                } else {
                    response.error = true;
                }

                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.network());
    }

    /**
     * Builds the form from the purchase. The user id comes from a userId key in the purchase's
     * original JSON when present, otherwise from userID, and is left out when neither exists. The
     * SKU and token are always sent, and isUpdate is always 0.
     */
    public Observable<BillingServerResponse> makeAmazonAppStoreVerifyRequest(VRPurchase purchase, String userID){
        try {
            JSONObject purchaseObj= null;
            // Malformed original JSON throws JSONException, which makes the whole method return
            // null instead of an Observable, so callers must check for null.
            if (purchase.getOriginalJson() != null) {
                purchaseObj = new JSONObject(purchase.getOriginalJson());
            }

            //The device id is sent along with the purchase data
            String mRouteDownloadIMEI = DeviceIdUtils.getDeviceId();

            FormBody.Builder bodyBuilder = new FormBody.Builder();
            if(purchaseObj != null && purchaseObj.has("userId")){
                final String sE = purchaseObj.getString("userId");
                bodyBuilder.add("amazonUserId", sE);
            }
            else if(userID != null){
                bodyBuilder.add("amazonUserId", userID);
            }

            bodyBuilder.add("productID", purchase.getSku());
            bodyBuilder.add("amazonPurchaseToken", purchase.getToken());
            bodyBuilder.add("isUpdate", "0");

            if(mRouteDownloadIMEI != null){
                // The device id goes under device_id here, whereas the other verify request sends
                // it as phone_id.
                bodyBuilder.add("device_id", mRouteDownloadIMEI);
            }
            final RequestBody body = bodyBuilder.build();
            return Observable.create(new Observable.OnSubscribe<BillingServerResponse>() {
                @Override
                public void call(Subscriber<? super BillingServerResponse> subscriber) {
                    BillingServerResponse response = new BillingServerResponse();

                    VRWebServiceResponse webServiceResponse = doPost(VRConfigure.getWebServiceBaseUrl() + "amazonTransactionV3.php", OkHttpClientProvider.getSingleThreadLongTimeoutClient(), 28, body);
                    response.webServiceResponse = webServiceResponse;

                    // Same success rule as the other verify request: no error and at least one
                    // verified order, keeping the first one.
                    if (!webServiceResponse.isError() && webServiceResponse.getVerifiedOrders() != null && webServiceResponse.getVerifiedOrders().length > 0) {
                        response.error = false;
                        response.order = webServiceResponse.getVerifiedOrders()[0];
                    } else {
                        response.error = true;
                    }

                    subscriber.onNext(response);
                    subscriber.onCompleted();
                }
            }).subscribeOn(VRSchedulers.network());
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Returns the store page URL, or null when storeUrlParams is null or encoding fails. The order
     * is: trial flag, device id, version, store flag, language, locale and country id; then the
     * centre coordinate when a position is set; then at most one page parameter chosen by the
     * if-else chain below; then iapa.
     */
    public String makeInAppStoreRequestURL(InAppStoreUrlParameters storeUrlParams){
        if(storeUrlParams == null){
            return null;
        }

        try {
            boolean isTrial = UserSettings.getInstance().getIsDemoMode();
            StringBuilder sStr = new StringBuilder();
            Locale locale = Locale.getDefault();

            //Make a page for the in app store.
            sStr.append(VRConfigure.getWebServiceInAppStoreBaseUrl());

            //Build the parameters.
            if (isTrial)
            {
                sStr.append("&tr=1");
            }
            else
            {
                sStr.append("&tr=0");
            }
            if(DeviceIdUtils.getDeviceId() != null){
                sStr.append("&imei=");
                sStr.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }
            sStr.append("&vsn=");
            sStr.append(versionToUrlVersion(VRConfigure.getVersion()));
            sStr.append("&appst=" + VRConfigure.getAppStoreFlag());
            sStr.append("&lang=");
            sStr.append(locale.getLanguage());
            sStr.append("&region=");
            // Locale.toString joins language and country with an underscore, such as en_GB, while
            // lang above carries only the language.
            sStr.append(locale.toString());
            sStr.append("&countryid=");
            sStr.append(storeUrlParams.country);

            // The position is sent as centre_coordinate whenever it is set, so a route search from
            // the map sends the same x,y pair twice, the second time as coordinate_filter.
            if (storeUrlParams.position != null) {
                sStr.append("&centre_coordinate=");
                sStr.append(mWebDecimalFormat.format(storeUrlParams.position.x));
                sStr.append(",");
                sStr.append(mWebDecimalFormat.format(storeUrlParams.position.y));
            }

            // Only the first matching branch adds a page. Route search takes priority over every
            // id, so routeDetailsId r1 together with mapId m2 gives only product_filter=r1, and
            // isRouteSearch true ignores both.
            if (storeUrlParams.isRouteSearch)
            {
                // From the map, the route list is filtered to the position; otherwise the plain
                // route search page is chosen, and the position only appears as centre_coordinate.
                if (storeUrlParams.isRouteSearchFromMap)
                {
                    if (storeUrlParams.position != null)
                    {
                        sStr.append("&coordinate_filter=");
                        sStr.append(mWebDecimalFormat.format(storeUrlParams.position.x));
                        sStr.append(",");
                        sStr.append(mWebDecimalFormat.format(storeUrlParams.position.y));
                    }
                    sStr.append("&page=ITEM_LIST&category=ROUTES&mapview=1");
                }
                else
                {
                    sStr.append("&page=ROUTE_SEARCH");
                }
            }
            else if (storeUrlParams.routeDetailsId != null)
            {
                sStr.append("&page=PRODUCT&category=ROUTES&product_filter=");
                sStr.append(storeUrlParams.routeDetailsId);
            }
            else if (storeUrlParams.trackDetailsId != null)
            {
                sStr.append("&page=trackDetails&id=");
                sStr.append(storeUrlParams.trackDetailsId);
            }
            else if (storeUrlParams.userProfileId != null)
            {
                sStr.append("&page=userProfile&id=");
                sStr.append(storeUrlParams.userProfileId);
            }
            else if (storeUrlParams.mapId != null)
            {
                sStr.append("&page=PRODUCT&category=MAPS&product_filter=");
                sStr.append(storeUrlParams.mapId);
            }
            else if (storeUrlParams.guideId != null)
            {
                sStr.append("&page=PRODUCT&category=GUIDES&product_filter=");
                sStr.append(storeUrlParams.guideId);
            }
            else if (storeUrlParams.subscriptionId != null)
            {
                sStr.append("&page=PRODUCT&category=UNLOCKABLE_FEATURES&product_filter=");
                sStr.append(storeUrlParams.subscriptionId);
            }
            else if (storeUrlParams.folderId != null)
            {
                // An empty folder id still selects the folders page but leaves out folder_id; a
                // null folder id moves on to the next branch.
                if (storeUrlParams.folderId.length() == 0)
                {
                    //no folder id - just show folders page:
                    sStr.append("&page=folders");
                }
                else
                {
                    sStr.append("&page=folders&folder_id=");
                    sStr.append(storeUrlParams.folderId);
                }
            }
            else if (storeUrlParams.isStartingPremium)
            {
                //no page parameter for premium
            }
            else if(storeUrlParams.isMyFriendsPage)
            {
                sStr.append("&page=myFriends");
            }
            else if(storeUrlParams.isMyProfilePage)
            {
                sStr.append("&page=myProfile");
            }
            else if (storeUrlParams.isDownloadHistoryPage)
            {
                sStr.append("&page=myStuff");
            }
            else if (storeUrlParams.isTopupsPage)
            {
                sStr.append("&page=topups");
            }

            // The raw value is a nullable Boolean: null leaves iapa out entirely, otherwise it is
            // sent as 1 or 0.
            final Boolean isAvailable = UserSettings.getInstance().isInAppBillingAvailableRaw();
            if (isAvailable != null)
            {
                sStr.append("&iapa=");
                if (isAvailable)
                    sStr.append("1");
                else
                    sStr.append("0");
            }

            return sStr.toString();
        }
        catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10,"Encoding error in web services: "+e.toString());
            return null;
        }
    }

    /**
     * Sends the rating counters in the query string together with the store flag and URL-form
     * version; the numbers are appended as they are, so a runCount of 12 gives runcnt=12.
     */
    public Future<VRWebServiceResponse> makeUpdateAppRatingVariablesRequest(final int score, final long installDays, final long runCount) {
        final String s = VRConfigure.getWebServiceBaseUrl()+"updateAppRatingVariables.php?appst="+VRConfigure.getAppStoreFlag()+"&vsn="+HttpBaseService.versionToUrlVersion(VRConfigure.getVersion())+"&score="+score+"&instdays="+installDays+"&runcnt="+runCount;
        Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                return doGet(s, 36);
            }
        };

        return HttpExecutor.get().submit(statCallable);
    }

    /**
     * Maps the balance JSON to one figure: credit first, then uk_credit, then norway_credit. It
     * takes the first one above zero and returns 0.0 when none is, with missing keys counting as
     * 0. For example, {"balance":{"credit":0,"uk_credit":5,"norway_credit":3}} gives 5.0.
     */
    public Observable<Double> getCredits(){
        String url = VRConfigure.getWebServiceBaseUrl()+"creditBalance.php";
        return getStringFromUrl(url).map(new Func1<String, Double>() {
            @Override
            public Double call(String jsonString) {
                try {
                    JSONObject creditsObject = new JSONObject(jsonString);
                    // The map emits null when the balance key is missing, when the balance has
                    // errorMessage, or when parsing fails, including a balance that is not an
                    // object; subscribers must allow for it.
                    if (creditsObject.has("balance")) {
                        creditsObject = creditsObject.getJSONObject("balance");
                        if (creditsObject.has("errorMessage")) {
                            return null;
                        }
                        double normalCredits = (creditsObject.has("credit")) ? creditsObject.getDouble("credit") : 0;
                        double nowayCredits = (creditsObject.has("norway_credit")) ? creditsObject.getDouble("norway_credit") : 0;
                        double ukCredits = (creditsObject.has("uk_credit")) ? creditsObject.getDouble("uk_credit") : 0;
                        if (normalCredits > 0) {
                            return normalCredits;
                        } else if (ukCredits > 0) {
                            return ukCredits;
                        } else if (nowayCredits > 0) {
                            return nowayCredits;
                        } else {
                            return 0.0;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Caller-filled description of the store page to open; the defaults give the store start page
     * with countryid=0, no coordinate and no page parameter.
     */
    public static class InAppStoreUrlParameters {
        public short country = 0;
        public VRIntegerPoint position = null;
        public boolean isRouteSearch = false;
        public boolean isRouteSearchFromMap = false;
        public String routeDetailsId = null;
        public String trackDetailsId = null;
        public String userProfileId = null;
        public String mapId = null;
        public String guideId = null;
        public String subscriptionId = null;
        public String folderId = null;
        public boolean isStartingPremium = false;
        public boolean isMyFriendsPage = false;
        public boolean isMyProfilePage = false;
        public boolean isDownloadHistoryPage = false;
        public boolean isTopupsPage = false;
    }

    /**
     * Result of a verify request. webServiceResponse is set only when the POST actually ran, and
     * it stays null for the early failure on missing purchase data; order is set only on success.
     */
    public static class BillingServerResponse {
        public boolean error = false;
        public VRWebServiceResponse webServiceResponse = null;
        public VRVerifiedOrder order;
    }
}
