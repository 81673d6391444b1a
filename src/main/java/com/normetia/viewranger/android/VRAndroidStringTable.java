/*
 * Resolves string ids to text from the app's resources through the Context given at construction.
 */
package com.normetia.viewranger.android;

import android.content.Context;

/**
 *         The Android variant of the StringTable, backed by the app's string resources.
 */
public class VRAndroidStringTable extends VRStringTable {
	Context mContext;

	public VRAndroidStringTable(Context context) {
		mContext = context;
	}

	protected String loadStringFromFramework(int string) {
		int id = 0;
		boolean itIsAnID = true;

		// Only ids 0 to 3, the coordinate direction strings, and id 100 have a mapping. Any other
		// id returns null instead of a looked-up string.
		switch (string) {
		case 0:
			id = R.string.coordinates_north;
			break;

		case 1:
			id = R.string.coordinates_east;
			break;

		case 2:
			id = R.string.coordinates_west;
			break;

		case 3:
			id = R.string.coordinates_south;
			break;

		case 100:
			id = R.string.icon_none;
			break;

		default:
			itIsAnID = false;
			break;
		}

		return itIsAnID ? mContext.getString(id) : null;
	}

	@Override
	protected String loadResourceFromFramework(int resourceId) {
		// Returns null when there is no context. An IndexOutOfBoundsException from the lookup also
		// yields null.
		if (mContext == null) {
			return null;
		}
		String toReturn = null;
		try {
			toReturn = mContext.getString(resourceId);
		} catch (IndexOutOfBoundsException exception) {

		}
		return toReturn;
	}
}
