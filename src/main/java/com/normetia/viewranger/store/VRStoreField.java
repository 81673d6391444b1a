package com.normetia.viewranger.store;

/**
 * One entry of a store page's field list; its type decides how the page shows it.
 */
public interface VRStoreField {

	enum FieldType {
		/** A heading above a group of items. */
		GroupTitle,
		/** An item shown with plain views. */
		ListItemWebviewNo,
		/** An item whose content is HTML, shown in a web view. */
		ListItemWebviewYes
	}

	FieldType getTypeId();
}
