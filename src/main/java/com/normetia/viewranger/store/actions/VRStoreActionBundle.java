/*
 * A bundle action is an ordered list of parts, walked one at a time through a pending index.
 * pendingMoveToNext marks the current part done and advances past parts already completed, and
 * pendingReset starts again before the first part. Results from earlier steps, such as the
 * downloaded map path, route id and registered layer id, are stored on the bundle for later steps.
 */
package com.normetia.viewranger.store.actions;

import com.normetia.viewranger.store.VRStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class VRStoreActionBundle implements VRStoreAction {

	public enum PartType {
		Unknown,
		LinkFetch,
		MapDownload,
		MapOnlineSubscription,
		RouteDownload,
		AppstoreTokenBuy,
	}
	
	public enum LinkFetchResult {
		OK,
		Error,
		SkipAppstorePurchases,
	}
	
	public static class Part {
		private PartType mType = PartType.Unknown;
		private String mUri = null;
		/**
		 * Set by pendingMoveToNext or markMarketPurchasesCompleted; completed parts are skipped
		 * when advancing.
		 */
		private boolean mCompleted = false;
		private int mMapSubscriptionLayerId = 0;

		public boolean isCompleted() {
			return mCompleted;
		}

		public void setCompleted(boolean completed) {
			mCompleted = completed;
		}

		public void setUri(String uri) {
			this.mUri = uri;
		}

		public PartType getType() {
			return mType;
		}

		public void setType(PartType partType) {
			mType = partType;
		}

		/**
		 * Maps the trimmed values MAP, ROUTE, APPSTORE, INIT and MAP_SUBSCRIPTION, in any case, to
		 * types; null or any other value gives Unknown. Example: " map " becomes MapDownload.
		 */
		public void setTypeFromString(String value) {
			PartType type = PartType.Unknown;
			if (value == null) {
				type = PartType.Unknown;
			} else {
				value = value.trim();
				if (value.equalsIgnoreCase("MAP")) {
					type = PartType.MapDownload;
				} else if (value.equalsIgnoreCase("ROUTE")) {
					type = PartType.RouteDownload;
				} else if (value.equalsIgnoreCase("APPSTORE")) {
					type = PartType.AppstoreTokenBuy;
				} else if (value.equalsIgnoreCase("INIT")) {
					type = PartType.LinkFetch;
				} else if (value.equalsIgnoreCase("MAP_SUBSCRIPTION")) {
					type = PartType.MapOnlineSubscription;
				}
			}
			setType(type);
		}

		public void setCountryId(int parseInt) {
		}

		/**
		 * One stored string serves as the URL with marker words removed, the app-store product id
		 * or the route id, depending on the part type.
		 */
		public String getURL() {
			return VRStoreUtils.clearUriPrefixes(mUri);
		}
		
		public String getAppstoreProductId() {
			return mUri;
		}
		
		public String getRouteId() {
			return mUri;
		}

		public void setMapSubscriptionLayerId(int mapSubscriptionLayerId) {
			mMapSubscriptionLayerId = mapSubscriptionLayerId;
		}

		public int getMapSubscriptionLayerId() {
			return mMapSubscriptionLayerId;
		}
	}
	
	private List<Part> mParts = new ArrayList<Part>();
	/**
	 * -1 means walking has not started, and getPendingPart returns null then.
	 */
	private int mPendingIndex = -1;
	private String mDownloadedMapFilePath = null;
	private String mDownloadedRouteId = null;
	private int mRegisteredOnlineMapLayerId = 0;
	
	public void addPart(Part part) {
		mParts.add(part);
	}
	
	/**
	 * A new list each call, but the Part objects are shared, so setCompleted on them changes the
	 * bundle.
	 */
	public List<Part> getParts() {
		List<Part> partsCopy = new ArrayList<Part>();
		partsCopy.addAll(mParts);
		return partsCopy;
	}
	
	/**
	 * Link-fetch parts are never marked completed, so they run again after a reset. For example,
	 * with parts [A done, B] and index -1, the loop moves to 0, sees A is done, moves to 1 and
	 * returns B. Past the end it returns null and the index stays past the end, so later calls
	 * also return null until pendingReset.
	 */
	public Part pendingMoveToNext(boolean markCurrentAsCompleted) {
		if (markCurrentAsCompleted) {
			Part curPart = getPendingPart();
			if (curPart != null)
				if (curPart.getType() != PartType.LinkFetch)
					curPart.setCompleted(true);
		}
		Part nextPart = null;
		do {
			mPendingIndex++;
			nextPart = getPendingPart();
		} while ((nextPart != null) && (nextPart.isCompleted()));
		return nextPart;
	}
	
	public void pendingReset() {
		mPendingIndex = -1;
	}
	
	/**
	 * Null both before the first move and once the index passes the last part.
	 */
	public Part getPendingPart() {
		Part result = null;
		if (mPendingIndex == -1)
			return result;
		if (mPendingIndex < mParts.size())
			result = mParts.get(mPendingIndex);
		return result;
	}
	
	public boolean pendingPartIsType(PartType type) {
		Part curPart = getPendingPart();
		return (curPart != null) && (curPart.mType == type);
	}

	public void setDownloadedFilePath(String downloadedFilePath) {
		this.mDownloadedMapFilePath = downloadedFilePath;
	}
	
	public String getDownloadedMapFilePath() {
		return mDownloadedMapFilePath;
	}
	
	public void setDownloadedRouteId(String downloadedRouteId) {
		this.mDownloadedRouteId = downloadedRouteId;
	}
	
	public String getDownloadedRouteId() {
		return mDownloadedRouteId;
	}

	public void setRegisteredOnlineMapLayerId(int mapLayerId) {
		mRegisteredOnlineMapLayerId = mapLayerId;		
	}
	
	public int getRegisteredOnlineMapLayerId() {
		return mRegisteredOnlineMapLayerId;		
	}
	
	/**
	 * A bundle with no parts is invalid.
	 */
	public boolean isValid() {
		return !mParts.isEmpty();
	}

	@Override
	public String getLink() {
		return null;
	}

	/**
	 * Marks each app-store token-buy part completed so that pendingMoveToNext skips it.
	 */
	public void markMarketPurchasesCompleted() {
		List<Part> partsCopy = new ArrayList<Part>();
		partsCopy.addAll(mParts);
		for (Part part : partsCopy) {
			if (part.getType() == PartType.AppstoreTokenBuy) {
				part.setCompleted(true);
			}
		}
	}
}
