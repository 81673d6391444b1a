/*
 * Gathers what one web service call returns into a single result object, adding fields for routes,
 * maps, buddies, sync data, store and map prompt data to the shared error state. A caller fills
 * the fields for its kind of request through the setters and add methods. Collections start as
 * null and are created on the first add, so a getter returns null when nothing of that kind
 * arrived. The array getters return fresh arrays, while the collection getters return the stored
 * collection itself. The nested classes carry the structured map prompt, topup and rating results,
 * and their list getters return copies.
 */
package com.normetia.viewranger.network.compatibility;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList;
import com.normetia.viewranger.buddybeacon.BuddyUpdate;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.store.VRStorePage;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class VRWebServiceResponse extends LegacyAPIResponse {
	public String 				resultUserProfilePicture;///< Contains the profile picture of the specific user
	public String 				resultUserFirstName;///< Contains the First Name of the specific user
	public String 				resultUserLastName;///< Contains the last name of the specific user

	/**
	 * Set by the constructor and never changed afterwards; the failure responses that AsyncRequest
	 * builds when a call yields no result use -1.
	 */
	private int mResponseType = -1;

	/// @name Possible return values
	///@{
	private String 				mLicenseKey = null;
	/**
	 * Null until the first addRouteSearchItem, so getRouteSearchItems returns null rather than an
	 * empty vector when no items came back.
	 */
	private Vector<VRRouteSearchItem>		mRouteSearchItems = null;
	/**
	 * Kept in step with mAvailableMapList by addAvailableMap: this vector lists each country index
	 * once, in the order it was first added, while the map holds that country's maps.
	 */
	private Vector<Short> 				mAvailableMapCountryList = null;	///< Array of country indexes of the available maps
	private HashMap<Short, Vector<VRMapSearchItem>> mAvailableMapList 	= null;	///< Available maps per country index
	/**
	 * Filled separately by setAvailableMapCountryName, so a country can have a name without maps,
	 * or maps without a name.
	 */
	private HashMap<Short, String> 		mAvailableMapCountryNames 	= null; ///< Countries : names mapping
	
	private String 				mCreditUse = null;
	private String 				mCreditLeft = null;
	private VRRoute					mDownloadedRoute = null;
	private boolean				mOk = false;
	private boolean				mNewUser = false;
	private int                 mFileSize = -1;
	private String   			mFileName = null;

	private String 		mMapUrl = null;
	private Vector<BuddyUpdate> mBuddyList = null;
	/**
	 * Set on its own by setAvailablePOICount and not derived from mPOISearchResultSet, so it can
	 * differ from the number of markers added.
	 */
	private int					mAvailablePOICount = 0;
	private Vector<VRMarker> 	mPOISearchResultSet = null;

	private long 				mSyncServerTimestamp = 0;
	/**
	 * TreeMaps keyed by id, so iteration runs in string order of the ids, and a second time for
	 * the same id replaces the first; for example ids "b" then "a" come back as "a", "b".
	 */
	private TreeMap<String, Long>	mSyncRouteTimes = null;
	private TreeMap<String, Long>	mSyncTrackTimes = null;
	
	private TreeMap<String, VRDoublePoint>	mSyncRouteLatLon = null;
	private TreeMap<String, VRDoublePoint>	mSyncTrackLatLon = null;
	
	private Vector<String> 		mMapLicenses = null;
	private String				mSyncTrackId = null;
	private String				mSyncRouteId = null;
	private Vector<VRRoute>		mSyncRoutes = null;
	private Vector<VRTrack>		mSyncTracks = null;
	private Vector<VRAccountValidateOption> 	mAccountValidateOptions = null;
	private Vector<VRVerifiedOrder> mVerifiedPurchases = null;
	private Vector<String> 		mBuddyNames = null;
	private HashMap<String,String> 	mBuddyPins = null;
	private HashMap<String,Long> 	mBuddyModifiedTimes = null;
	
	/**
	 * Starts as Error, and no method of this class changes it, so getFetchUrlResponse reports
	 * Error unless a subclass or another class in the package assigns the protected field.
	 */
	protected VRStoreActionBundle.LinkFetchResult mFetchUrlResponse =  VRStoreActionBundle.LinkFetchResult.Error;
	protected boolean mStoreUnlockableFeatureCompleted = false;
	///@}

	private boolean				mNoConnection = false;
	private List<VRRouteSearchItem.ExtraInfo> mRouteSearchExtraInfos = null;
	private List<VRRouteCategory> mRouteCategories = null;
	private VRStorePage			mStorePage = null;
	private String				mMapPreviewImageURL = null;

	private UpdateRatingVarsResposne mUpdateRatingVarsResponse = null;
	private MapPromptCheck mMapPromptResponse = null;
	private MapPromptCountryOptions mCountryMapOptions = null;
	private List<VRMapPromptCountryList.Country> mMapPromptOtherCountriesList = null;
	private MapPromptTopupOptionsResponse mMapPromptTopupOptions = null;


	/**
	 * Creates a response of the given type.
	 * @param responseType
	 */
	public VRWebServiceResponse(int responseType) {
		// Only the type is stored; every other field keeps its default until the caller fills it.
		mResponseType = responseType;

	}

	/**
	 * Gets the response type
	 */
	public int getResponseType() {
		return mResponseType;
	}

	/********************
	 *
	 * CURRENT ITEM GETTERS / SETTERS
	 *
	 ********************/

	/**
	 * Sets the license key. Keys starting with "0" are ignored.
	 * @param key
	 */
	public void setLicenseKey(String key) {
		// The key must not be null, since startsWith would throw. A key beginning with "0" leaves
		// the previous value in place: "0ABC" is dropped and getLicenseKey still returns null if
		// nothing else was set, while "1ABC" is stored.
		if (!key.startsWith("0"))
			mLicenseKey = key;
	}

	/**
	 * The license key returned by the web request. May be null.
	 */
	public String getLicenseKey() {
		return mLicenseKey;
	}

	public void addRouteSearchItem(VRRouteSearchItem item) {
		if (mRouteSearchItems == null) mRouteSearchItems = new Vector<VRRouteSearchItem>();
		mRouteSearchItems.add(item);
	}

	public Vector<VRRouteSearchItem> getRouteSearchItems() {
		return mRouteSearchItems;
	}

	/**
	 * Returns the stored map itself, or null when addAvailableMap was never called; changes made
	 * through it alter this response.
	 */
	public HashMap<Short, Vector<VRMapSearchItem>> getAvailableMaps() {
		return mAvailableMapList;
	}

	/**
	 * Registers a map under its country in two structures, both created on first use: the index
	 * goes into the country list once, and the map is appended to that country's vector. Adding
	 * maps a and b for country 5 and then c for country 7 gives the list [5, 7] and the map {5:
	 * [a, b], 7: [c]}. The short is boxed, so contains and get compare by value.
	 */
	public void addAvailableMap(short countryIndex, VRMapSearchItem mapInfo) {
		if (mAvailableMapCountryList == null) mAvailableMapCountryList = new Vector<Short>();
		if (!mAvailableMapCountryList.contains(countryIndex)) mAvailableMapCountryList.add(countryIndex);
		if (mAvailableMapList == null) mAvailableMapList = new HashMap<Short, Vector<VRMapSearchItem>>();
		if (mAvailableMapList.get(countryIndex) == null) mAvailableMapList.put(countryIndex, new Vector<VRMapSearchItem>());
		mAvailableMapList.get(countryIndex).add(mapInfo);
	}

	public void setAvailableMapCountryName(short countryIndex, String name) {
		if (mAvailableMapCountryNames == null) mAvailableMapCountryNames = new HashMap<Short,String>();
		mAvailableMapCountryNames.put(countryIndex,name);
	}

	public String getCreditUse() {
		return mCreditUse;
	}

	public String getCreditLeft() {
		return mCreditLeft;
	}

	public VRRoute getDownloadedRoute() {
		return mDownloadedRoute;
	}

	public boolean isAuthOk() {
		return mOk;
	}

    public boolean isNewUser() {
        return mNewUser;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public String getFileName() {
        return mFileName;
    }

	public String getMapUrl() {
		return mMapUrl;
	}

	public VRStoreActionBundle.LinkFetchResult getFetchUrlResponse() {return mFetchUrlResponse;}

	public void setCreditUse(String use) {
		mCreditUse = use;
	}

	public void setActivationMessage(String activationMessage) {
	}

	public void setInAppStoreLink(String inAppStoreLink) {
	}

	public void setRequestUrl(String requestUrl) {
	}

	public void setCreditLeft(String left) {
		mCreditLeft = left;
	}

	public void setDownloadedRoute(VRRoute route) {
		mDownloadedRoute = route;
	}

	public void setAuthOk(boolean ok) {
		mOk = ok;
	}

	public void setNewUser(boolean newuser) {
		mNewUser = newuser;
	}

	public void setDisplayUnits(String units) {
	}

    public void setFileSize(int i) { mFileSize=i;}

    public void setFileName(String s) { mFileName=s; }

	public void setMapUrl(String s) {
		mMapUrl = s;
	}

	public void setUsername(String username) {
	}

	public void setEncodedPassword(String password) {
	}

	public void setAuthKey(String authKey) {
	}

	public void setBuddyBeaconPIN(String pin) {
	}

	public void setBuddyBeaconUpdateFrequency(int frequency) {
	}

	public void setBuddyAutoStart(boolean autoStart) {
	}

	public void setConnectionFailed() {
		mNoConnection = true;
	}

	public boolean connectionFailed() {
		return mNoConnection;
	}

	/*****
	 * Buddy beacon update data accessors
	 */
	public void addBuddyUpdate(BuddyUpdate update) {
		if (mBuddyList == null) mBuddyList = new Vector<BuddyUpdate>();
		mBuddyList.add(update);
	}

	public Vector<BuddyUpdate> getBuddyUpdateList() {
		return mBuddyList;
	}
	public void setAvailablePOICount(int poiCount) {
		mAvailablePOICount = poiCount;
	}
	public int getAvailablePOICount() {
		return mAvailablePOICount;
	}
	public void addToPOISearchResultSet(VRMarker mar) {
		if (mPOISearchResultSet == null) mPOISearchResultSet = new Vector<VRMarker>();
		mPOISearchResultSet.add(mar);
	}
	public Vector<VRMarker> getPOISearchResultSet() {
		return mPOISearchResultSet;
	}

	public void setPrice(String price) {

	}

    //SYNC method types

	public void setSyncServerTimestamp(long t) { mSyncServerTimestamp = t; }
	public long getSyncServerTimestamp() { return mSyncServerTimestamp; }
	
	public void addMapLicenseKey(String key) {
		if (mMapLicenses == null) mMapLicenses = new Vector<String>();
		mMapLicenses.add(key);
	}
	
	/**
	 * Copies the keys into a new array in the order they were added; returns null, not an empty
	 * array, when no key was added, so callers must check for null.
	 */
	public String [] getMapLicenseKeys() {
		if (mMapLicenses != null) {
			return mMapLicenses.toArray(new String[mMapLicenses.size()]);
		} else {
			return null;
		}
	}
	
	public void addSyncRouteTime(String id, long t) {
		// A repeated id keeps only the last time, and the TreeMap orders entries by id.
		if (mSyncRouteTimes == null) mSyncRouteTimes = new TreeMap<String, Long>();
		mSyncRouteTimes.put(id, t);
	}
	
	public void addSyncTrackTime(String id, long t) {
		if (mSyncTrackTimes == null) mSyncTrackTimes = new TreeMap<String, Long>();
		mSyncTrackTimes.put(id, t);
	}
	
	public void addDownloadedSyncRoute(VRRoute r) {
		if (mSyncRoutes == null) mSyncRoutes = new Vector<VRRoute>();
		mSyncRoutes.add(r);
	}
	
	public void addSyncRouteLatLon(String id, VRDoublePoint p) {
		if (mSyncRouteLatLon == null) mSyncRouteLatLon = new TreeMap<String, VRDoublePoint>();
		mSyncRouteLatLon.put(id, p);
	}

	public boolean getStoreUnlockableFeatureCompleted() {
		return mStoreUnlockableFeatureCompleted;
	}
	
	public Vector<VRRoute> getDownloadedSyncRoutes() {
		return mSyncRoutes;
	}
	
	/**
	 * Returns the live TreeMap typed as a Map, or null when no route time was added.
	 */
	public Map<String, Long> getSyncRouteTimes() {
		return mSyncRouteTimes;
	}
	
	public void setSyncRouteId(String id) {
		mSyncRouteId = id;
	}
	
	public String getSyncRouteId() {
		return mSyncRouteId;
	}
	
	public void addDownloadedSyncTrack(VRTrack t) {
		if (mSyncTracks == null) mSyncTracks = new Vector<VRTrack>();
		mSyncTracks.add(t);
	}
	
	
	public void addSyncTrackLatLon(String id, VRDoublePoint p) {
		if (mSyncTrackLatLon == null) mSyncTrackLatLon = new TreeMap<String, VRDoublePoint>();
		mSyncTrackLatLon.put(id, p);
	}
	
	public Vector<VRTrack> getDownloadedSyncTracks() {
		return mSyncTracks;
	}
	
	public Map<String, Long> getSyncTrackTimes() {
		return mSyncTrackTimes;
	}
	
	public void setSyncTrackId(String id) {
		mSyncTrackId = id;
	}
	public String getSyncTrackId() {
		return mSyncTrackId;
	}
	
	/**
	 * Wraps the three strings in a VRAccountValidateOption; that class is an inner class, so each
	 * option is created through this response and holds a reference to it.
	 */
	public void addAccountValidateOption(String primaryText, String secondaryText, String code) {
		if (mAccountValidateOptions == null) mAccountValidateOptions = new Vector<VRAccountValidateOption>();
		mAccountValidateOptions.add(new VRAccountValidateOption(primaryText, secondaryText, code));
	}
	
	/**
	 * Returns a new array in insertion order, or null when no option was added;
	 * hasAccountValidateOptions gives the same answer as a boolean.
	 */
	public VRAccountValidateOption [] getAccountValidateOptions() {
		if (mAccountValidateOptions != null) {
			return mAccountValidateOptions.toArray(new VRAccountValidateOption[mAccountValidateOptions.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * True exactly when at least one option was added, matching a non-null result from
	 * getAccountValidateOptions.
	 */
	public boolean hasAccountValidateOptions() {
		return (mAccountValidateOptions != null && mAccountValidateOptions.size() > 0);
	}
	
	public void addVerifiedOrder(VRVerifiedOrder order) {
		if (mVerifiedPurchases == null) mVerifiedPurchases = new Vector<VRVerifiedOrder>();
		mVerifiedPurchases.add(order);
	}
	
	public VRVerifiedOrder [] getVerifiedOrders() {
		
		// Null, not an empty array, when no order was added.
		if (mVerifiedPurchases == null) return null;
		
		return mVerifiedPurchases.toArray(new VRVerifiedOrder[mVerifiedPurchases.size()]);	
	}
	
	/**
	 * Keeps three collections in step by buddy name: the name vector grows on every call, while
	 * pins and times are maps keyed by name. Calling it twice with name "x" and pins "1" then "2"
	 * leaves "x" twice in getSyncBuddyNames, but getSyncBuddyPin("x") returns "2".
	 */
	public void addSyncBuddyInfo(String name, String pin, long lastUpdateTime) {
		if (mBuddyNames == null) mBuddyNames = new Vector<String>();
		if (mBuddyPins == null) mBuddyPins = new HashMap<String, String>();
		if (mBuddyModifiedTimes == null) mBuddyModifiedTimes = new HashMap<String, Long>();
		mBuddyNames.add(name);
		mBuddyPins.put(name,pin);
		mBuddyModifiedTimes.put(name, lastUpdateTime);
	}
	
	/**
	 * True after the first addSyncBuddyInfo call, since that call creates the name vector.
	 */
	public boolean hasSyncBuddys() {
		return mBuddyNames != null;
	}
	
	public Vector<String> getSyncBuddyNames() {
		return mBuddyNames;
	}
	
	/**
	 * Returns null for a null name, for an unknown name, or when no buddy was added; a buddy added
	 * with a null pin also returns null.
	 */
	public String getSyncBuddyPin(String name) {
		if (mBuddyPins != null && name != null) {
			return mBuddyPins.get(name);
		} else {
			return null;
		}
	}

	public class VRAccountValidateOption implements Serializable {
		public String 	mPrimaryText = null;
		public String 	mSecondaryText = null;
		public String 	mCode = null;
		public VRAccountValidateOption(String primaryText, String secondaryText, String code) {
			mPrimaryText = primaryText;
			mSecondaryText = secondaryText;
			mCode = code;
		}
	}

	public static class UpdateRatingVarsResposne {
		public boolean isCanceled = false;
		public int score  = 0;
		public int installDays = 0;
		public int runCount  = 0;
	}

	/**
	 * The two flags have package access and no setters, so only code in this package can set them;
	 * both default to false.
	 */
	public static class MapPromptCheck {
		boolean prompt = false;  //do the prompt
		boolean checkAgain = false; // check again later

		public boolean doPrompt() {
			return prompt;
		}
		public boolean doCheckAgain() {
			return checkAgain;
		}
	};

	public static class MapPromptCountryOptions {
		public short countryCode = 0;
		public String title = null;
		public String logoImageUrl = null;
		public Boolean useSubscripton = false;
		public String description;
		public String countryDescription = null;
		public String countryImageUrl = null;

		/**
		 * Never null, and addGroup skips null groups, so getGroups never yields a null entry.
		 */
		private List<OneGroup> mGroups = new ArrayList<OneGroup>();

		public void addGroup(OneGroup ro){
			if(ro != null) mGroups.add(ro);
		}

		public static class OneGroup {
			public String name;
			public String imageUrl = null;
			public boolean isPremium = false;

			private List<OneOption> mList = new ArrayList<OneOption>();
			public  void addOption(OneOption oo)  {
				if(oo != null) mList.add(oo);
			}
			/**
			 * Returns a new list on each call, so changing it does not change this group, but the
			 * option objects themselves are shared.
			 */
			public List<OneOption> getOptions() {
				List<OneOption> out = new ArrayList<OneOption>();
				out.addAll(mList);
				return out;
			}
		}
		
		public static class OneOption {
			public String caption;
			public String title = null;
			public String price = null;
			public String actionUrl = null;

			/**
			 * Matching trims spaces and ignores case, so " tiles " counts as the TILES tag.
			 */
			public boolean isTilesOption() {
				return actionUrl != null && actionUrl.trim().equalsIgnoreCase("TILES");
			}
			public boolean isOtherCountriesOption() {
				return actionUrl != null && actionUrl.trim().equalsIgnoreCase("OTHER_COUNTRIES");
			}
			/**
			 * True for any non-empty action URL that is not one of the two special tags: "TILES"
			 * gives false, while a real link gives true. A value of only spaces is non-empty and
			 * not a tag, so it also gives true.
			 */
			public boolean isValidStoreUrl() {
				return actionUrl != null && actionUrl.length() > 0
						&& !isSpecialTag();
			}
			
			private boolean isSpecialTag() {
				if(isTilesOption()) return true;
				if(isOtherCountriesOption()) return true;
				return false;
			}
			
		}
		/**
		 * Copy of the group list in the order the groups were added; changing it leaves this
		 * object unchanged.
		 */
		public List<OneGroup> getGroups() {
			List<OneGroup> out = new ArrayList<OneGroup>();
			out.addAll(mGroups);
			return out;
		}

		/**
		 * Scans groups in the order they were added and returns the image of the first premium
		 * one, even if that image is null; returns null when no group is premium.
		 */
		public String getPremiumImageUrl() {
			for (OneGroup g : mGroups) {
				if (g.isPremium)
					return g.imageUrl;
			}
			return null;
		}

		public boolean isOk() {
			return true;
		}
	}
	
	public static class MapPromptTopupOptionsResponse {
		public String infoText = null;
		public String helpUrl = null;
		private List<OneOption> mList = new ArrayList<OneOption>();
		
		public void addOption(OneOption oo)
		{
			if (oo == null)
				return;
			mList.add(oo);
		}
		
		public List<OneOption> getOptions() {
			List<OneOption> out = new ArrayList<OneOption>();
			out.addAll(mList);
			return out;
		}
		
		public static class OneOption {
			public String title = null;
			public String description = null;
			public String price = null;
			public String appstoreId = null;
			public boolean highlight = false;

			/**
			 * True for the TRIALTILE and CONTINUE ids, compared after trimming and ignoring case,
			 * so "continue " matches.
			 */
			public boolean isContinueOption() {
				return (appstoreId != null && appstoreId.trim().equalsIgnoreCase("TRIALTILE"))
						|| (appstoreId != null && appstoreId.trim().equalsIgnoreCase("CONTINUE"));
			}
			/**
			 * True for any non-empty id other than the two continue ids; for example "CONTINUE"
			 * gives false and any other non-empty id gives true.
			 */
			public boolean isValidStoreUrl() {
				return appstoreId != null && appstoreId.length() > 0
						&& !isSpecialTag();
			}

			private boolean isSpecialTag() {
				if(isContinueOption()) return true;
				return false;
			}

		}
	}

	public MapPromptCheck getMapPromptResponse() { return mMapPromptResponse; }
	public void setMapPromptResponse(MapPromptCheck pr) { mMapPromptResponse = pr; }

	public MapPromptCountryOptions getCountryMapOptionsResponse() {
		return mCountryMapOptions;
	}

	public void setMapPromptCountryOptionsResponse(MapPromptCountryOptions mapPromptCountryOptions) {
		mCountryMapOptions = mapPromptCountryOptions;
	}
	
	public UpdateRatingVarsResposne getUpdateRatingVarsRespone() {
		return mUpdateRatingVarsResponse;
	}

	public void setUpdateRatingVarsRespone(UpdateRatingVarsResposne resposne) {
		mUpdateRatingVarsResponse = resposne;
	}

	/**
	 * Drops an extra info that is null or has no route id; the list is created only when the first
	 * accepted item arrives.
	 */
	public void addRouteSearchExtraInfo(VRRouteSearchItem.ExtraInfo extraInfo) {
		if(extraInfo != null && extraInfo.getRouteID() != null) {
			if (mRouteSearchExtraInfos == null)
				mRouteSearchExtraInfos = new ArrayList<VRRouteSearchItem.ExtraInfo>();
			mRouteSearchExtraInfos.add(extraInfo);
		}
	}

	public void setMapPromptOtherCountriesList(List<VRMapPromptCountryList.Country> otherCountriesList) {
		mMapPromptOtherCountriesList = otherCountriesList;
	}

	public List<VRMapPromptCountryList.Country> getMapPromptOtherCountriesList() {
		return mMapPromptOtherCountriesList;
	}

	public List<VRRouteCategory> getRouteCategories() {
		return mRouteCategories;
	}

	public void setRouteCategories(List<VRRouteCategory> categories) {
		mRouteCategories = categories;
	}

	public VRStorePage getStorePage() {
		return mStorePage;
	}

	public void setStorePage(VRStorePage mStorePage) {
		this.mStorePage = mStorePage;
	}

	public void setMapPreviewImageURL(String u) { mMapPreviewImageURL = u; }


	public void setMapPromptTopupOptionsResponse(MapPromptTopupOptionsResponse mapPromptTopupOptions) {
		mMapPromptTopupOptions = mapPromptTopupOptions;
	}

	public MapPromptTopupOptionsResponse getMapPromptTopupOptionsResponse() {
		return mMapPromptTopupOptions;
	}
}
