/*
 * Keeps process-wide settings in static fields that every caller shares: product code, version,
 * store flag, web-service base URLs, the default online tile source and API credentials. Field
 * initializers and the static block supply defaults when the class is first loaded. From then on,
 * each setter overwrites one value for the whole process. Getters return the current field as is,
 * with no fallback, so a value never given a default or set reads as null, or 0 for the store
 * flag.
 */
package com.normetia.viewranger;

public class VRConfigure
{
    private static String sApiEndpoint;
    private static String sApiClientId;
    private static String sApiSecret;
    private static String sAppleSignInRedirect;

    /**
     * Starts at 1 rather than the int default.
     */
    private static int sProductCode = 1;
    private static String sVersionName;
    /**
     * Has no initializer, so it reads 0 until setAppStoreFlag runs. Because isBlackberry compares
     * it with 10, that method is false by default.
     */
    private static int sAppStoreFlag;
    private static String sWebServiceBaseUrl = "https://www.maps-service.example/camspatial/osi/xmlv2_5/";
    /**
     * Both base URLs start with the same value and differ only once one of their setters changes
     * it.
     */
    private static String sWebServiceBaseUrlSsl = "https://www.maps-service.example/camspatial/osi/xmlv2_5/";
    private static String sWebServiceActivationBaseUrl;
    private static String sWebServiceInAppStoreBaseUrl;
    private static String sWebServiceMapStartBaseUrl;
    private static String sWebServiceMapAcceptBaseUrl;
    private static String sWebServiceMapRejectBaseUrl;
    private static String sWebServiceMapCompleteBaseUrl;
    private static String sOnlineMapsDefaultURL;
    private static String sOnlineMapDefaultCopyright;
    private static String sSearchSuggestionProviderAuthority;

    private static int sOnlineMapsDefaultSoureId;

    static
    {
        // Static field initializers above run before this block in text order, so webUrl is the
        // default base URL; setWebServiceBaseUrl cannot have run yet.
        String webUrl = sWebServiceBaseUrl;

        String optionsDetailUrl = webUrl + "getOptionsDetail.php?";
        sWebServiceActivationBaseUrl = "https://www.maps-service.example/activation/augwsActivate.php?";

        sWebServiceInAppStoreBaseUrl = "http://www.maps-service.example/inappstore/v2_5/index.php?os=android";

        // Each of the map start, accept, reject and complete URLs ends in '?', ready for a query
        // string to be appended.
        sWebServiceMapStartBaseUrl = "http://www.maps-service.example/camspatial/mjb/mapstartnew2.php?";
        sWebServiceMapAcceptBaseUrl = "http://www.maps-service.example/camspatial/mjb/mapaccept.php?";
        sWebServiceMapRejectBaseUrl = "http://www.maps-service.example/camspatial/mjb/mapreject.php?";
        sWebServiceMapCompleteBaseUrl = "https://www.maps-service.example/camspatial/mjb/mapcomplete.php?";

        //	osm map
        sOnlineMapsDefaultSoureId = 634;
        sOnlineMapsDefaultURL   = "http://tile.thunderforest.com/landscape/%VRZ/%VRI/%VRJ.png?apikey=YOUR_API_KEY";
        // Stored as HTML anchor markup, not plain text.
        sOnlineMapDefaultCopyright = "Maps \u00a9 <a href=\"http://www.thunderforest.com}\">Thunderforest</a>, Data \u00a9 <a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap contributors</a>";

        // A default that setSearchSuggestionProviderAuthority replaces as a whole.
        sSearchSuggestionProviderAuthority = "com.normetia.viewranger.android.VRPOISearchSuggestionProvider";
    }

    public static int getProductCode()
    {
        return sProductCode;
    }

    public static void setProductCode( int value )
    {
        sProductCode = value;
    }

    public static String getVersion()
    {
        return sVersionName;
    }

    public static void setVersion( String value )
    {
        sVersionName = value;
    }

    public static int getAppStoreFlag()
    {
        return sAppStoreFlag;
    }

    public static void setAppStoreFlag( int value )
    {
        sAppStoreFlag = value;
    }

    /**
     * Returns whatever was last stored, so passing null to the setter makes later reads return
     * null.
     */
    public static String getWebServiceBaseUrl()
    {
        return sWebServiceBaseUrl;
    }

    public static void setWebServiceBaseUrl( String value )
    {
        sWebServiceBaseUrl = value;
    }

    public static String getWebServiceBaseUrlSsl()
    {
        return sWebServiceBaseUrlSsl;
    }

    public static void setWebServiceBaseUrlSsl( String value )
    {
        sWebServiceBaseUrlSsl = value;
    }


    public static String getWebServiceActivationBaseUrl()
    {
        return sWebServiceActivationBaseUrl;
    }

    public static void setWebServiceActivationBaseUrl( String value )
    {
        sWebServiceActivationBaseUrl = value;
    }

    public static void setWebServiceOptionsDetailUrl(String url) {
    }

    public static String getWebServiceInAppStoreBaseUrl()
    {
        return sWebServiceInAppStoreBaseUrl;
    }

    public static void setWebServiceInAppStoreBaseUrl( String value )
    {
        sWebServiceInAppStoreBaseUrl = value;
    }

    public static String getWebServiceMapStartBaseUrl()
    {
        return sWebServiceMapStartBaseUrl;
    }

    public static void setWebServiceMapStartBaseUrl( String value )
    {
        sWebServiceMapStartBaseUrl = value;
    }

    public static String getWebServiceMapAcceptBaseUrl()
    {
        return sWebServiceMapAcceptBaseUrl;
    }

    public static void setWebServiceMapAcceptBaseUrl( String value )
    {
        sWebServiceMapAcceptBaseUrl = value;
    }

    public static String getWebServiceMapRejectBaseUrl()
    {
        return sWebServiceMapRejectBaseUrl;
    }

    public static void setWebServiceMapRejectBaseUrl( String value )
    {
        sWebServiceMapRejectBaseUrl = value;
    }

    public static String getWebServiceMapCompleteBaseUrl()
    {
        return sWebServiceMapCompleteBaseUrl;
    }

    public static void setWebServiceMapCompleteBaseUrl( String value )
    {
        sWebServiceMapCompleteBaseUrl = value;
    }

    public static String getOnlineMapDefaultBaseUrl()
    {
        return sOnlineMapsDefaultURL;
    }

    public static String getOnlineMapDefaultCopyright()
    {
        return sOnlineMapDefaultCopyright;
    }


    public static int getOnlineMapDefaultSourceId()
    {
        return sOnlineMapsDefaultSoureId;
    }


    public static String getSearchSuggestionProviderAuthority()
    {
        return sSearchSuggestionProviderAuthority;
    }

    public static void setSearchSuggestionProviderAuthority(String authority)
    {
        sSearchSuggestionProviderAuthority = authority;
    }

    /**
     * Constant false; no field or setter in this class can change it.
     */
    public static boolean isTrial()
    {
        return false;
    }

    public static boolean isBlackberry() { return sAppStoreFlag == 10;}

    /**
     * Following a route from the map screen goes through the follow-route wizard, which this build
     * holds.
     */
    public static boolean isRouteWizardEnabled() { return true; }

    /**
     * No product code of this build is the USA-only product, so this is false.
     */
    public static boolean isUsaVersion() { return false; }

    /**
     * The API endpoint, client id, secret and sign-in redirect have no default, so each reads null
     * until its setter has run.
     */
    public static String getApiEndpoint() {
        return sApiEndpoint;
    }

    public static void setApiEndpoint(String apiEndpoint) {
        sApiEndpoint = apiEndpoint;
    }

    public static String getApiClientId() {
        return sApiClientId;
    }

    public static void setApiClientId(String apiClientId) {
        sApiClientId = apiClientId;
    }

    public static String getApiSecret() {
        return sApiSecret;
    }

    public static void setApiSecret(String apiSecret) {
        sApiSecret = apiSecret;
    }

    public static void setAppleSignInRedirect(String appleSignInRedirect) {
        sAppleSignInRedirect = appleSignInRedirect;
    }

    public static String getAppleSignInRedirect() {
        return sAppleSignInRedirect;
    }
}
