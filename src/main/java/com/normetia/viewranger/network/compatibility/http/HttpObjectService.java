/*
 * Builds query URLs for the point-of-interest search endpoints and the route download endpoints.
 * Each URL goes to the shared HttpExecutor as a Callable that runs doGet from HttpBaseService.
 * Every make method returns a Future at once, so the network call runs on the executor and the
 * caller waits only when it reads the Future. Each URL is fixed in a final local before its
 * Callable is made, so later changes to the inputs cannot alter a queued request. The methods that
 * URL-encode return null instead of a Future if encoding fails, and makePOISearchGetRequest
 * returns null for a quantity of zero or less.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCountry;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class HttpObjectService extends HttpBaseService{
    private static HttpObjectService sharedInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static HttpObjectService getInstance(){
        if(sharedInstance == null){
            sharedInstance = new HttpObjectService();
        }
        return sharedInstance;
    }

    /**
     * Builds the prepare step of a search. spaceid and poitype are always sent, lat/lon only when
     * p is given, text and tFlag only when search is non-null, and cat only when it is above zero.
     * For example, country 3, p null, search "a b", text true, cat 0 and filter_object false give
     * ...searchPOIPrepare.php?spaceid=3&text=a+b&tFlag=1&poitype=2.
     */
    public Future<VRWebServiceResponse> makePOISearchPrepareRequest(short country, VRCoordinate p, String search, boolean text, int cat, boolean filter_object, boolean type_is_poi){
        try{
            Future returnedRequest;
            StringBuffer sStr = new StringBuffer();
            sStr.append(VRConfigure.getWebServiceBaseUrl());
            sStr.append("searchPOIPrepare.php?");
            sStr.append("spaceid=");
            sStr.append(country);
            if(p != null)
                sStr.append("&lat=" + p.getLatitude() + "&lon=" + p.getLongitude());
            
            if(search != null) {
                sStr.append("&text=");
                // URLEncoder turns spaces into + and escapes reserved characters, so a search
                // containing & or = stays inside the text parameter; the coordinates above are
                // appended without encoding.
                sStr.append(URLEncoder.encode(search, "UTF-8"));
                sStr.append("&tFlag=");
                sStr.append((text)? 1 : 0);
            }
            
            if (cat > 0) {
                sStr.append("&cat=");
                sStr.append(cat);
            }
            sStr.append("&poitype=");
            int poiType;
            // poitype is 0 when filtering with type_is_poi set, 1 when filtering without it, and 2
            // when filter_object is false, in which case type_is_poi is ignored.
            if (filter_object)
            	poiType = (type_is_poi)? 0 : 1;
            else
            	poiType = 2;
            sStr.append(poiType);

            final String s = sStr.toString();

            Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
                @Override
                public VRWebServiceResponse call() throws Exception {
                    // Runs on the executor thread, passing 19 as the request id to doGet.
                    return doGet(s, 19);
                }
            };
            final Future<VRWebServiceResponse> queuedRequest = HttpExecutor.get().submit(statCallable);

            returnedRequest = queuedRequest;
            return returnedRequest;
        }
        catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10,"Encoding error in POI search request: "+e.toString());
            return null;
        }
    }

    /**
     * Fetches a page of results from offset start. A qty of zero or less returns null with no
     * request, and a qty above 40 is cut to 40, so qty 100 sends qty=40.
     */
    public Future<VRWebServiceResponse> makePOISearchGetRequest(int qty, int start, short country){
        if (qty <= 0)
        	return null;
        
        final int qty2 = Math.min(qty, 40);	//cap the requested quantity
        
        // start and country are appended as plain numbers with no range check.
        final String s = VRConfigure.getWebServiceBaseUrl() + "searchPOIGet.php?qty="+qty2+"&start="+start+"&spaceid="+country;
        
        Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                return doGet(s, 20);
            }
        };
            
        Future<VRWebServiceResponse> queuedRequest = HttpExecutor.get().submit(statCallable);
        
        return queuedRequest;
    }    
    
    /**
     * Calls searchPOIComplete.php with no query parameters, using request id 20 like the get step.
     */
    public Future<VRWebServiceResponse> makePOICompleteRequest() {
        final String s = new StringBuffer().append(VRConfigure.getWebServiceBaseUrl()).append("searchPOIComplete.php").toString();
        Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                return doGet(s, 20);
            }
        };
            
        Future<VRWebServiceResponse> queuedRequest = HttpExecutor.get().submit(statCallable);
        
        return queuedRequest;
    }  
    /**
     * Route download start: the route id is URL-encoded, the country comes from
     * VRCountry.countryForRouteDownloads when this method runs, and imei is added only when
     * DeviceIdUtils has a device id.
     */
    public Future<VRWebServiceResponse> makeDownloadRouteRequest(String routeID){
        try {
            Future returnedRequest;
            StringBuffer sStr = new StringBuffer();
            sStr.append(VRConfigure.getWebServiceBaseUrl());
            sStr.append("routestart.php?");
            sStr.append("rtid=");
            sStr.append(URLEncoder.encode(routeID, "UTF-8"));
            sStr.append("&country=");
            sStr.append( VRCountry.countryForRouteDownloads());

            if(DeviceIdUtils.getDeviceId() != null){
                sStr.append("&imei=");
                sStr.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }

            final String s = sStr.toString();

            Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
                @Override
                public VRWebServiceResponse call() throws Exception {
                    return doGet(s, 10);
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
     * Sends the same rtid, country and imei query to routeaccept.php. It runs doGet with the
     * single-thread long-timeout client from OkHttpClientProvider instead of the shorter overload
     * used by the other requests here.
     */
    public Future<VRWebServiceResponse> makeAcceptDownloadRouteRequest(String routeID) {
        try {
            Future returnedRequest;
            StringBuffer sStr = new StringBuffer();
            sStr.append(VRConfigure.getWebServiceBaseUrl());
            sStr.append("routeaccept.php?");
            sStr.append("rtid=");
            sStr.append(URLEncoder.encode(routeID, "UTF-8"));
            // The country value is cast to int before it is appended, so it always appears in the
            // query as a number.
            sStr.append("&country=" + (int) VRCountry.countryForRouteDownloads());

            if(DeviceIdUtils.getDeviceId() != null){
                sStr.append("&imei=");
                sStr.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }

            final String s = sStr.toString();

            Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
                @Override
                public VRWebServiceResponse call() throws Exception {
                    return doGet(s, OkHttpClientProvider.getSingleThreadLongTimeoutClient(), 11, false, null);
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
     * Requests the route property list as XML in the device language. That language is read from
     * Locale.getDefault when this method runs, not when the request executes, and doCache and
     * cacheFilePath are passed to doGet unchanged.
     */
    public Future<VRWebServiceResponse> makeRouteCategoriesRequest(boolean doCache, String cacheFilePath) {
        final String s = new StringBuffer().append(VRConfigure.getWebServiceBaseUrl()).append("syncProperties.php?format=xml").append("&lang=").append(Locale.getDefault().getLanguage()).toString();
        Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                return doGet(s, 43, doCache, cacheFilePath);
            }
        };
        return HttpExecutor.get().submit(statCallable);
    }

    /**
     * Third route download call, to routecomplete.php, with the same rtid, country and imei
     * parameters as the start and accept requests and request id 12.
     */
    public Future<VRWebServiceResponse> makeCompleteDownloadRouteRequest(String routeID) {
        try {
            Future returnedRequest;
            StringBuffer sStr = new StringBuffer();
            sStr.append(VRConfigure.getWebServiceBaseUrl());
            sStr.append("routecomplete.php?");
            sStr.append("rtid=");
            sStr.append(URLEncoder.encode(routeID, "UTF-8"));
            sStr.append("&country=" + (int) VRCountry.countryForRouteDownloads());

            if(DeviceIdUtils.getDeviceId() != null){
                sStr.append("&imei=");
                sStr.append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), "UTF-8"));
            }

            final String s = sStr.toString();

            Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
                @Override
                public VRWebServiceResponse call() throws Exception {
                    return doGet(s, 12);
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
}
