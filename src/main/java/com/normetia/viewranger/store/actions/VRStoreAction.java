/*
 * Common view of every store action: the link it carries, which may be null.
 */
package com.normetia.viewranger.store.actions;

public interface VRStoreAction {
	public String getLink();
}
