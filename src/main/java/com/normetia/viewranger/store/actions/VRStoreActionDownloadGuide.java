/*
 * Describes a downloadable guide: its link, app-store id, optional map search info and a flag
 * string. The flag is compared case-insensitively with owned, free, grid and credits, each true
 * only for its own word, so at most one flag test holds. A null flag makes them all false.
 */
package com.normetia.viewranger.store.actions;

import com.normetia.viewranger.content.VRMapSearchItem;

public class VRStoreActionDownloadGuide implements VRStoreAction {
	
	private VRMapSearchItem mInfo = null;
	private String mFlag = null;
	private String mLink = null;
	private String mAppStoreId = null;
	
	@Override
	public String getLink() {
		return mLink;
	}

	public void setFlag(String flag) {
		this.mFlag = flag;
	}
	
	public void setLink(String link) {
		this.mLink = link;
	}
	
	public VRMapSearchItem getInfo() {
		return mInfo;
	}

	public void setInfo(VRMapSearchItem info) {
		this.mInfo = info;
	}
	
	public String getAppStoreId() {
		return mAppStoreId;
	}

	public void setAppStoreId(String appStoreId) {
		this.mAppStoreId = appStoreId;
	}
	
	/**
	 * Also true when the search info reports a grid, whatever the flag says, so an item can be
	 * grid and owned at once.
	 */
	public boolean isGrid() {
		if (mInfo != null)
			if (mInfo.hasGrid())
				return true;

		boolean isGrid = (mFlag != null) && (mFlag.equalsIgnoreCase("grid"));
		return isGrid;
	}
	
	public boolean isOwned() {
		return ((mFlag != null) && (mFlag.equalsIgnoreCase("owned")));
	}
	
	public boolean isFree() {
		return ((mFlag != null) && (mFlag.equalsIgnoreCase("free")));
	}
	
	public boolean isCreditPuchase() {
		return ((mFlag != null) && (mFlag.equalsIgnoreCase("credits")));
	}
}
