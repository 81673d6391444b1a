/*
 * Collects the parsed result of one web service call in a mutable object with many optional
 * fields. The constructor records a response type. Parsing code then fills the object through
 * setters and add methods. Each add method creates its collection on the first add, so a getter
 * for a list or map returns null, not an empty collection, until something has been added. Error
 * state is set by setErrorCode, setErrorText or setError and read through isError, while a failed
 * connection is tracked by its own separate flag. Nested classes hold the map prompt, top-up,
 * country option, rating and account validation payloads.
 */
package com.normetia.viewranger.net;

import com.normetia.util.VRDoublePoint;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.overlay.VRBuddyUpdate;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.store.VRStorePage;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class VRWebServiceResponse
{
    /**
     * Set to true by setErrorCode, setErrorText and setError, and never reset to false by any
     * method in this class.
     */
    private boolean mIsError = false;
    private boolean mNoConnection = false;
    private int mResponseType = -1;
    private String mAuthKey = null;
    private String mLicenseKey = null;
    /**
     * Stays at -1 until setErrorCode is called, and that call also marks the response as an error.
     */
    private long mErrorCode = -1;
    private String mErrorText = null;
    private Vector<VRRouteSearchItem> mRouteSearchItems = null;
    private VRRouteSearchItem mRouteSearchDetails = null;
    /**
     * Keeps country codes in first-seen order without duplicates, and uses the same codes as
     * mAvailableMapList and mAvailableMapCountryNames.
     */
    private Vector<Short> mAvailableMapCountryList = null;
    private HashMap<Short,Vector<VRMapSearchItem>> mAvailableMapList = null;
    private HashMap<Short,String> mAvailableMapCountryNames = null;
    private String mCreditUse = null;
    private String mCreditLeft = null;
    private String mRouteDetail = null;
    private VRRoute mDownloadedRoute = null;
    private boolean mOk = false;
    /**
     * -1 means no file size was set.
     */
    private int mFileSize = -1;
    private String mFileName = null;
    private String mPrice = null;
    private String mMapUrl = null;
    private String mMapLicenseKeyCode = null;
    private Vector<VRBuddyUpdate> mBuddyList = null;
    private String mActivationMessage = null;
    private int mAvailablePOICount = 0;
    private Vector<VRMarker> mPOISearchResultSet = null;
    private long mSyncServerTimestamp = 0;
    /**
     * A TreeMap, so keys iterate in sorted string order rather than in insertion order.
     */
    private TreeMap<String,Long> mSyncRouteTimes = null;
    private TreeMap<String,Long> mSyncTrackTimes = null;
    private TreeMap<String,VRDoublePoint> mSyncRouteLatLon = null;
    private TreeMap<String,VRDoublePoint> mSyncTrackLatLon = null;
    private Vector<String> mMapLicenses = null;
    private String mSyncTrackId = null;
    private String mSyncRouteId = null;
    private Vector<VRRoute> mSyncRoutes = null;
    private Vector<VRTrack> mSyncTracks = null;
    private Vector<VRAccountValidateOption> mAccountValidateOptions = null;
    private Vector<VRVerifiedOrder> mVerifiedPurchases = null;
    private String mInAppStoreLink = null;
    private String mUsername = null;
    private String mEncodedPassword = null;
    private String mDisplayUnits = null;

    /**
     * Buddy names are kept in a list, while the pin and modified-time maps are keyed by those
     * names; all three are created together by addSyncBuddyInfo.
     */
    private Vector<String> mBuddyNames = null;
    private HashMap<String, String> mBuddyPins = null;
    private HashMap<String, Long> mBuddyModifiedTimes = null;
    private boolean mHasBuddyUpdateFrequency = false;
    private int mBuddyUpdateFrequency = 0;
    private boolean mHasBuddyAutostart = false;
    private boolean mBuddyAutoStart = false;
    private boolean mBuddyHasPin = false;
    private String mBuddyPin = null;

    /**
     * Defaults to Error until it is assigned. It has no setter in this class, but being protected
     * it can be written from the same package or from a subclass.
     */
    protected VRStoreActionBundle.LinkFetchResult mFetchUrlResponse = VRStoreActionBundle.LinkFetchResult.Error;
    protected boolean mStoreUnlockableFeatureCompleted = false;
    private List<VRRouteSearchItem.ExtraInfo> mRouteSearchExtraInfos = null;

    private List<VRRouteCategory> mRouteCategories = null;

    private VRStorePage mStorePage = null;
    private String mMapPreviewImageURL = null;

    /**
     * Public fields are assigned directly by callers, without setters.
     */
    public String resultUserProfilePicture = null;
    public String resultUserFirstName = null;
    public String resultUserLastName = null;

    private UpdateRatingVarsResposne mUpdateRatingVarsResponse = null;
    private MapPromptCheck mMapPromptResponse = null;
    private MapPromptCountryOptions mCountryMapOptions = null;
    private List<VRMapPromptCountryList.Country> mMapPromptOtherCountriesList = null;

    private MapPromptTopupOptionsResponse mMapPromptTopupOptions = null;

    public VRWebServiceResponse(int response_type)
    {
        mResponseType = response_type;
    }

    public int getResponseType()
    {
        return mResponseType;
    }

    public void setResponseType(int type)
    {
        mResponseType = type;
    }

    /**
     * Keys that start with "0" are ignored and leave the previous value, which starts as null. For
     * example, "0123" is dropped and "A12" is stored. A null key throws a NullPointerException at
     * startsWith.
     */
    public void setLicenseKey(String key)
    {
        if (!key.startsWith("0"))
        {
            mLicenseKey = key;
        }
    }

    public String getLicenseKey()
    {
        return mLicenseKey;
    }

    /**
     * Any value, including 0, marks the response as an error, because the flag is set
     * unconditionally.
     */
    public void setErrorCode(long error_code)
    {
        mIsError = true;
        mErrorCode = error_code;
    }

    public long getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * Marks the response as an error even when the text is null or empty.
     */
    public void setErrorText(String text)
    {
        mIsError = true;
        mErrorText = text;
    }

    public String getErrorText()
    {
        return mErrorText;
    }

    public boolean isError()
    {
        return mIsError;
    }

    public void addRouteSearchItem(VRRouteSearchItem it)
    {
        if (mRouteSearchItems == null)
        {
            mRouteSearchItems = new Vector<VRRouteSearchItem>();
        }
        mRouteSearchItems.add(it);
    }

    /**
     * Returns null if addRouteSearchItem was never called. Otherwise it returns the live vector,
     * so changes the caller makes affect this object.
     */
    public Vector<VRRouteSearchItem> getRouteSearchItems()
    {
        return mRouteSearchItems;
    }

    public void setAuthKey(String key)
    {
        mAuthKey = key;
    }

    public String getAuthKey()
    {
        return mAuthKey;
    }

    /**
     * Returns the live map, or null before the first addAvailableMap.
     */
    public HashMap<Short,Vector<VRMapSearchItem>> getAvailableMaps()
    {
        return mAvailableMapList;
    }

    public Vector<Short> getAvailableMapCountries()
    {
        return mAvailableMapCountryList;
    }

    /**
     * Keeps the country list and the per-country map in step. Adding (44,A), (44,B) and then
     * (33,C) gives the country list [44,33] and the map {44:[A,B], 33:[C]}. The short is autoboxed
     * to Short, so contains and get compare by value.
     */
    public void addAvailableMap(short country_code, VRMapSearchItem item)
    {
        if (mAvailableMapCountryList == null)
        {
            mAvailableMapCountryList = new Vector<Short>();
        }
        if (!mAvailableMapCountryList.contains(country_code))
        {
            mAvailableMapCountryList.add(country_code);
        }
        if (mAvailableMapList == null)
        {
            mAvailableMapList = new HashMap<Short,Vector<VRMapSearchItem>>();
        }
        if (mAvailableMapList.get(country_code) == null)
        {
            mAvailableMapList.put(country_code, new Vector<VRMapSearchItem>());
        }
        mAvailableMapList.get(country_code).add(item);
    }

    /**
     * A second call with the same code replaces the earlier name.
     */
    public void setAvailableMapCountryName(short country_code, String name)
    {
        if (mAvailableMapCountryNames == null)
        {
            mAvailableMapCountryNames = new HashMap<Short,String>();
        }
        mAvailableMapCountryNames.put(country_code, name);
    }

    public HashMap<Short,String> getAvailableMapCountryNames()
    {
        return mAvailableMapCountryNames;
    }

    public String getCreditUse()
    {
        return mCreditUse;
    }

    public String getCreditLeft()
    {
        return mCreditLeft;
    }

    public VRRoute getDownloadedRoute()
    {
        return mDownloadedRoute;
    }

    /**
     * False until setAuthOk(true) is called.
     */
    public boolean isAuthOk()
    {
        return mOk;
    }

    public int getFileSize()
    {
        return mFileSize;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public String getMapUrl()
    {
        return mMapUrl;
    }

    public VRStoreActionBundle.LinkFetchResult getFetchUrlResponse() { return mFetchUrlResponse; }

    public void setCreditUse(String s)
    {
        mCreditUse = s;
    }

    public void setCreditLeft(String s)
    {
        mCreditLeft = s;
    }

    public void setDownloadedRoute(VRRoute route)
    {
        mDownloadedRoute = route;
    }

    public void setAuthOk(boolean ok)
    {
        mOk = ok;
    }

    public void setFileSize(int fs)
    {
        mFileSize = fs;
    }

    public void setFileName(String fn)
    {
        mFileName = fn;
    }

    public void setPrice(String pr)
    {
        mPrice = pr;
    }

    public void setMapUrl(String url)
    {
        mMapUrl = url;
    }

    /**
     * Sets only the no-connection flag, not mIsError, so callers have to check connectionFailed
     * and isError separately.
     */
    public void setConnectionFailed()
    {
        mNoConnection = true;
    }

    public boolean connectionFailed()
    {
        return mNoConnection;
    }

    public void setError()
    {
        mIsError = true;
    }

    public void addBuddyUpdate(VRBuddyUpdate item)
    {
        if (mBuddyList == null)
        {
            mBuddyList = new Vector<VRBuddyUpdate>();
        }
        mBuddyList.add(item);
    }

    public Vector<VRBuddyUpdate> getBuddyUpdateList()
    {
        return mBuddyList;
    }

    public void setActivationMessage(String msg)
    {
        mActivationMessage = msg;
    }

    public String getActivationMessage()
    {
        return mActivationMessage;
    }

    public void setAvailablePOICount(int count)
    {
        mAvailablePOICount = count;
    }

    public int getAvailablePOICount()
    {
        return mAvailablePOICount;
    }

    public void addToPOISearchResultSet(VRMarker item)
    {
        if (mPOISearchResultSet == null)
        {
            mPOISearchResultSet = new Vector<VRMarker>();
        }
        mPOISearchResultSet.add(item);
    }

    public Vector<VRMarker> getPOISearchResultSet()
    {
        return mPOISearchResultSet;
    }

    public void setSyncServerTimestamp(long timestamp)
    {
        mSyncServerTimestamp = timestamp;
    }

    public long getSyncServerTimestamp()
    {
        return mSyncServerTimestamp;
    }

    public void addMapLicenseKey(String key)
    {
        if (mMapLicenses == null)
        {
            mMapLicenses = new Vector<String>();
        }
        mMapLicenses.add(key);
    }

    /**
     * Builds a new array on each call. Returns null, not an empty array, when no key was added.
     */
    public String[] getMapLicenseKeys()
    {
        return mMapLicenses != null ? mMapLicenses.toArray(new String[mMapLicenses.size()]) : null;
    }

    /**
     * A repeated uuid overwrites the earlier time, so each uuid keeps only its last value.
     */
    public void addSyncRouteTime(String uuid, long time)
    {
        if (mSyncRouteTimes == null)
        {
            mSyncRouteTimes = new TreeMap<String,Long>();
        }
        mSyncRouteTimes.put(uuid, time);
    }

    public void addSyncTrackTime(String item, long time)
    {
        if (mSyncTrackTimes == null)
        {
            mSyncTrackTimes = new TreeMap<String,Long>();
        }
        mSyncTrackTimes.put(item, time);
    }

    /**
     * Routes are kept in arrival order, and duplicates are allowed.
     */
    public void addDownloadedSyncRoute(VRRoute route)
    {
        if (mSyncRoutes == null)
        {
            mSyncRoutes = new Vector<VRRoute>();
        }
        mSyncRoutes.add(route);
    }

    public void addSyncRouteLatLon(String route, VRDoublePoint pt)
    {
        if (mSyncRouteLatLon == null)
        {
            mSyncRouteLatLon = new TreeMap<String,VRDoublePoint>();
        }
        mSyncRouteLatLon.put(route, pt);
    }

    public boolean getStoreUnlockableFeatureCompleted() { return mStoreUnlockableFeatureCompleted; }

    public Vector<VRRoute> getDownloadedSyncRoutes()
    {
        return mSyncRoutes;
    }

    /**
     * Returns the live TreeMap, or null if no time was added.
     */
    public Map<String,Long> getSyncRouteTimes()
    {
        return mSyncRouteTimes;
    }

    public void setSyncRouteId(String id)
    {
        mSyncRouteId = id;
    }

    public String getSyncRouteId()
    {
        return mSyncRouteId;
    }

    /**
     * Tracks are kept in arrival order, and duplicates are allowed.
     */
    public void addDownloadedSyncTrack(VRTrack route)
    {
        if (mSyncTracks == null)
        {
            mSyncTracks = new Vector<VRTrack>();
        }
        mSyncTracks.add(route);
    }

    public void addSyncTrackLatLon(String track, VRDoublePoint pt)
    {
        if (mSyncTrackLatLon == null)
        {
            mSyncTrackLatLon = new TreeMap<String,VRDoublePoint>();
        }
        mSyncTrackLatLon.put(track, pt);
    }

    public Vector<VRTrack> getDownloadedSyncTracks()
    {
        return mSyncTracks;
    }

    public Map<String,Long> getSyncTrackTimes()
    {
        return mSyncTrackTimes;
    }

    public void setSyncTrackId(String id)
    {
        mSyncTrackId = id;
    }

    public String getSyncTrackId()
    {
        return mSyncTrackId;
    }

    /**
     * Wraps the three strings in an inner option object. That object is bound to this response
     * instance.
     */
    public void addAccountValidateOption(String prim_txt, String sec_txt, String code)
    {
        if (mAccountValidateOptions == null)
        {
            mAccountValidateOptions = new Vector<VRAccountValidateOption>();
        }
        mAccountValidateOptions.add(new VRAccountValidateOption(prim_txt, sec_txt, code));
    }

    /**
     * True only after at least one option was added. The vector is created only on the first add,
     * so non-null already implies non-empty.
     */
    public boolean hasAccountValidateOptions()
    {
        if (mAccountValidateOptions != null)
        {
            if (mAccountValidateOptions.size() > 0)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public void addVerifiedOrder(VRVerifiedOrder purchase)
    {
        if (mVerifiedPurchases == null)
            mVerifiedPurchases = new Vector<VRVerifiedOrder>();
        mVerifiedPurchases.add(purchase);
    }

    /**
     * Like getMapLicenseKeys, it copies the orders into a new array, or returns null when none
     * were added.
     */
    public VRVerifiedOrder[] getVerifiedOrders()
    {
        return mVerifiedPurchases != null ?
                mVerifiedPurchases.toArray(new VRVerifiedOrder[mVerifiedPurchases.size()]) : null;
    }

    public void setInAppStoreLink(String link)
    {
        mInAppStoreLink = link;
    }

    public String getInAppStoreLink()
    {
        return mInAppStoreLink;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public String getEncodedPassword()
    {
        return mEncodedPassword;
    }

    public void setEncodedPassword(String encodedPassword)
    {
        mEncodedPassword = encodedPassword;
    }

    public void setDisplayUnits(String display_units)
    {
        mDisplayUnits = display_units;
    }

    /**
     * Creates all three collections together on the first call. A repeated name appears twice in
     * the name list, but its pin and modified time are overwritten by the last call.
     */
    public void addSyncBuddyInfo(String mSyncBuddyName, String mSyncBuddyPin, long mSyncLastModified)
    {
        if (mBuddyNames == null)
        {
            mBuddyNames = new Vector<String>();
        }

        if(mBuddyPins == null)
        {
            mBuddyPins = new HashMap<String, String>();
        }

        if (mBuddyModifiedTimes == null)
        {
            mBuddyModifiedTimes = new HashMap<String, Long>();
        }

        mBuddyNames.add(mSyncBuddyName);
        mBuddyPins.put(mSyncBuddyName, mSyncBuddyPin);
        mBuddyModifiedTimes.put(mSyncBuddyName, mSyncLastModified);
    }

    /**
     * True after the first addSyncBuddyInfo call, which also means at least one name is present.
     */
    public boolean hasSyncBuddys()
    {
        return mBuddyNames != null;
    }

    public Vector<String> getSyncBuddyNames()
    {
        return mBuddyNames;
    }

    /**
     * Returns null when no buddies were added, when the name is null, or when the name is unknown.
     */
    public String getSyncBuddyPin(String name)
    {
        String retVal = null;
        if(mBuddyPins != null && name != null)
        {
            retVal = mBuddyPins.get(name);
        }
        return retVal;
    }

    /**
     * Each buddy setter also raises its "has" flag, so a received 0 or false can be told apart
     * from a value that never arrived.
     */
    public void setBuddyBeaconUpdateFrequency(int freq)
    {
        mHasBuddyUpdateFrequency = true;
        mBuddyUpdateFrequency = freq;
    }

    public void setBuddyAutoStart(boolean b)
    {
        mHasBuddyAutostart = true;
        mBuddyAutoStart = b;
    }

    public void setBuddyBeaconPIN(String pin)
    {
        mBuddyHasPin = true;
        mBuddyPin = pin;
    }

    public void setMapPreviewImageURL(String u) { mMapPreviewImageURL = u; }

    /**
     * Returns the live vector, or null when no option was added.
     */
    public List<VRAccountValidateOption> getAccountValidateOptionsList()
    {
        return mAccountValidateOptions != null ? mAccountValidateOptions : null;
    }

    public List<VRRouteSearchItem.ExtraInfo> getRouteSearchExtraInfos() { return mRouteSearchExtraInfos; }

    /**
     * Quietly drops a null info or one without a route ID, so every stored entry has a route ID.
     */
    public void addRouteSearchExtraInfo(VRRouteSearchItem.ExtraInfo info)
    {
        if(info == null || info.getRouteID() == null)
            return;

        if(mRouteSearchExtraInfos == null)
            mRouteSearchExtraInfos = new ArrayList<VRRouteSearchItem.ExtraInfo>();
        mRouteSearchExtraInfos.add(info);
    }

    public void setUpdateRatingVarsRespone(UpdateRatingVarsResposne val) { mUpdateRatingVarsResponse = val; }

    public UpdateRatingVarsResposne getUpdateRatingVarsRespone() { return mUpdateRatingVarsResponse; }

    public void setMapPromptResponse(MapPromptCheck val) { mMapPromptResponse = val; }

    public MapPromptCheck getMapPromptResponse() { return mMapPromptResponse; }

    public void setMapPromptCountryOptionsResponse(MapPromptCountryOptions val) {
        mCountryMapOptions = val;
    }

    public MapPromptCountryOptions getCountryMapOptionsResponse() { return mCountryMapOptions; }

    public void setMapPromptOtherCountriesList(List<VRMapPromptCountryList.Country> val)
    {
        mMapPromptOtherCountriesList = val;
    }

    public List<VRMapPromptCountryList.Country> getMapPromptOtherCountriesList() { return mMapPromptOtherCountriesList; }

    public void setMapPromptTopupOptionsResponse(MapPromptTopupOptionsResponse val) {
        mMapPromptTopupOptions = val;
    }

    public MapPromptTopupOptionsResponse getMapPromptTopupOptionsResponse() { return mMapPromptTopupOptions; }

    public List<VRRouteCategory> getRouteCategories() { return mRouteCategories; }

    public void setRouteCategories(List<VRRouteCategory> mRouteCategories) {
        this.mRouteCategories = mRouteCategories;
    }

    public VRStorePage getStorePage() { return mStorePage; }

    public void setStorePage(VRStorePage val) { mStorePage = val; }

    /**
     * Carries an info text, a help URL and an ordered list of purchase options for the top-up
     * prompt.
     */
    public static class MapPromptTopupOptionsResponse
    {
        public String infoText = null;
        public String helpUrl = null;

        public static class OneOption
        {
            public String title = null;
            public String description = null;
            public String price = null;
            public String appstoreId = null;
            public boolean highlight = false;

            /**
             * Trims the appstoreId and compares it case-insensitively with the TRIALTILE and
             * CONTINUE tags. For example, " continue " matches, and "CONT" does not.
             */
            public boolean isContinueOption()
            {
                return (appstoreId != null && appstoreId.trim().equalsIgnoreCase("TRIALTILE"))
                        || (appstoreId != null && appstoreId.trim().equalsIgnoreCase("CONTINUE"));
            }

            /**
             * True for a non-empty appstoreId that is neither continue tag, meaning the ID points
             * to a real store item.
             */
            public boolean isValidStoreUrl()
            {
                return appstoreId != null && appstoreId.length() > 0
                        && !isSpecialTag();
            }

            private boolean isSpecialTag()
            {
                return isContinueOption();
            }
        }

        /**
         * Never null. Null options are filtered out by addOption.
         */
        private List<OneOption> mList = new ArrayList<OneOption>();

        public void addOption(OneOption o)
        {
            if (o != null) mList.add(o);
        }

        /**
         * Returns a new list on each call, so callers cannot change the stored options through the
         * result.
         */
        public List<OneOption> getOptions()
        {
            List<OneOption> res = new ArrayList<OneOption>();
            res.addAll(mList);
            return res;
        }

        /**
         * True only when at least one option was added, since mList starts as an empty list and is
         * never reassigned.
         */
        public boolean shoudShowScreen() { return mList != null && !mList.isEmpty(); }
    }

    /**
     * Describes one country's map offer: a title, a logo and a description, plus groups of
     * purchasable options.
     */
    public static class MapPromptCountryOptions
    {
        public static class OneOption
        {
            public String title = null;
            public String caption = null;
            public String price = null;
            public String actionUrl = null;

            // special action url tags
            public boolean isTilesOption()
            {
                return actionUrl != null && actionUrl.trim().equalsIgnoreCase("TILES");
            }

            /**
             * Trims actionUrl and compares it case-insensitively with OTHER_COUNTRIES.
             */
            public boolean isOtherCountriesOption()
            {
                return actionUrl != null && actionUrl.trim().equalsIgnoreCase("OTHER_COUNTRIES");
            }

            /**
             * True for a non-empty actionUrl that is neither the TILES tag nor the OTHER_COUNTRIES
             * tag.
             */
            public boolean isValidStoreUrl()
            {
                return actionUrl != null && actionUrl.length() > 0
                        && !isSpecialTag();
            }

            private boolean isSpecialTag()
            {
                return isTilesOption() || isOtherCountriesOption();
            }
        }

        /**
         * A named group of options with an image. isPremium marks the group whose image
         * getPremiumImageUrl returns.
         */
        public static class OneGroup
        {
            public String imageUrl = null;
            public String name = null;
            public boolean isPremium = false;

            private List<OneOption> mList = new ArrayList<OneOption>();

            public void addOption(OneOption o)
            {
                if (o != null) mList.add(o);
            }

            /**
             * Copies the options into a new list, so the caller's list is independent of this
             * group.
             */
            public List<OneOption> getOptions()
            {
                List<OneOption> res = new ArrayList<OneOption>();
                res.addAll(mList);
                return res;
            }
        }

        /**
         * 0 until a parser assigns the country code.
         */
        public short countryCode = 0;
        public String title = null;
        public String logoImageUrl = null;
        public String description = null;

        private List<OneGroup> mGroups = new ArrayList<OneGroup>();

        public void addGroup(OneGroup o)
        {
            if (o != null) mGroups.add(o);
        }

        /**
         * Returns a copy of the groups in the order they were added.
         */
        public List<OneGroup> getGroups()
        {
            List<OneGroup> res = new ArrayList<OneGroup>();
            res.addAll(mGroups);
            return res;
        }

        /**
         * Always returns true, regardless of the content.
         */
        public boolean isOk()
        {
            return true;
        }

        /**
         * Returns the imageUrl of the first group, in add order, whose isPremium is true. With
         * groups [A(non-premium), B(premium, "b.png"), C(premium, "c.png")], the result is
         * "b.png". It returns null if no group is premium, or if the first premium group has no
         * image, because the loop stops there.
         */
        public String getPremiumImageUrl()
        {
            String imageUrl = null;
            for (OneGroup grp : mGroups)
            {
                if (grp.isPremium)
                {
                    imageUrl = grp.imageUrl;
                    break;
                }
            }
            return imageUrl;
        }
    }

    // MapPrompt update check
    public static class MapPromptCheck
    {
        /**
         * Package-private with no setter, so only code in this package can set it; it defaults to
         * false.
         */
        boolean prompt = false;

        public boolean doPrompt()
        {
            return prompt;
        }
    }

    /**
     * Plain holder whose public fields default to false and 0 until they are assigned.
     */
    public static class UpdateRatingVarsResposne
    {
        public boolean isCanceled = false;
        public int score = 0;
        public int installDays = 0;
        public int runCount = 0;
    }

    /**
     * A non-static inner class, so each instance holds a reference to the VRWebServiceResponse
     * that created it through addAccountValidateOption.
     */
    public class VRAccountValidateOption
    {
        public String mPrimaryText = null;
        public String mSecondaryText = null;
        public String mCode = null;

        public VRAccountValidateOption(String prim, String sec, String code)
        {
            mPrimaryText = prim;
            mSecondaryText = sec;
            mCode = code;
        }
    }
}
