/*
 * Action that unlocks a feature: it holds the feature id, an optional app-store id and type, its
 * link and a link for use after purchase. Purchase type is derived from these fields, not stored
 * separately.
 */
package com.normetia.viewranger.store.actions;

public class VRStoreActionUnlockFeature implements VRStoreAction {
	
	private String mPostPurchaseLink = null;
	private String mAppstoreId = null;
	private String mAppstoreType = null;
	private String mFeatureId = null;
	private String mLink = null;
	
	public String getPostPurchaseLink() {
		return mPostPurchaseLink;
	}
	
	public String getAppstoreId() {
		return mAppstoreId;
	}
	
	public String getFeatureId() {
		return mFeatureId;
	}
	
	@Override
	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}
	
	public void setPostPurchaseLink(String url) {
		mPostPurchaseLink = url;
	}

	public void setType(String value) {
	}

	public void setAppstoreId(String appstoreId) {
		mAppstoreId = appstoreId;
	}

	public void setAppstoreType(String appstoreType) {
		mAppstoreType = appstoreType;
	}

	public void setFeatureId(String featureId) {
		mFeatureId = featureId;
	}

	/**
	 * No app-store id means the purchase goes through credits rather than the app store.
	 */
	public boolean isCreditPuchase() {
		return mAppstoreId == null;
	}
	
	/**
	 * True only for the type "subscription" in any case; null gives false.
	 */
	public boolean getAppstoreTypeIsSubscription() {
		return ((mAppstoreType != null) && (mAppstoreType.equalsIgnoreCase("subscription")));
	}
}
