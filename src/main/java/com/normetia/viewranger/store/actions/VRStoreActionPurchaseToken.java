/*
 * Action for buying a token from the app store, holding the store product id and a link, both null
 * until set.
 */
package com.normetia.viewranger.store.actions;

public class VRStoreActionPurchaseToken implements VRStoreAction {

	private String mAppStoreId = null;
	private String mLink = null;

	public String getAppStoretId() {
		return mAppStoreId;
	}

	public void setAppStoreId(String id) {
		this.mAppStoreId = id;
	}

	@Override
	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public void setVrId(String vrId) {
	}
}
