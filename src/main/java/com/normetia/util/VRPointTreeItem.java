package com.normetia.util;

import com.normetia.viewranger.VRRectangle;

/**
 * Tag interface for items which can be put into VRPointTree. Storing a tree writes each item's
 * file location and takes the union of the items' bounds.
 */
public interface VRPointTreeItem
{
	/** Where the item is stored in the map file. */
	long getFileLocation();

	VRRectangle getRect();
}
