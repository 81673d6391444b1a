/*
 * In-store link action that holds a link and an owned value with three states.
 */
package com.normetia.viewranger.store.actions;

public class VRStoreActionInstoreLink implements VRStoreAction {
	
	private String mLink = null;
	private Boolean mOwned; //assume initially null
	
	@Override
	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	/**
	 * An integer above zero means owned, zero or below not owned, and null means unknown; a
	 * non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	public void setOwned(String value) {
		if (value != null) {
			int intValue = Integer.valueOf(value);
			mOwned = intValue > 0;
		} else {
			mOwned = null;
		}
	}
	
	/**
	 * May return null, so callers must check before unboxing, as VRStorePage does.
	 */
	public Boolean isOwned() {
		return mOwned;
	}

	public void setOfferedTrial(String val) {
		if (val != null) {
			// parsed but not stored
			Integer.valueOf(val);
		}
	}	
}
