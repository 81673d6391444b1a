package com.normetia.viewranger.store;

/**
 * The title of a group of store items, listed before the group's items.
 */
public class VRStoreFieldGroupTitle implements VRStoreField {

	private final String mTitle;

	public VRStoreFieldGroupTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public FieldType getTypeId() {
		return FieldType.GroupTitle;
	}
}
