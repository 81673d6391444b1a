package com.normetia.viewranger.android;

import android.content.Intent;

/**
 * Code to get around some limitations with onActivityResult calls... wheras fragments can implement
 * the "getTargetFragment()" interface, Activities that Fragments can Start (e.g. images, GPS select etc)
 * cannot do this so can get lost - this here implements a mini-framework for doing it this way.
 *
 */
public class VRActivityResultClasses
{

	/**
	 * Receives the raw onActivityResult arguments. The return value tells the caller whether this
	 * handler consumed the result.
	 */
	public static interface VRActivityResultHandler
	{
		/**
		 *
		 * @param requestCode
		 * @param resultCode
		 * @param data
		 * @return true if handled, false if not.
		 */
		boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * The host that gets onActivityResult implements this, so a started activity's result can
	 * reach the registered handler.
	 */
	public static interface VRHasActivityResultHandlers
	{
		/**
		 * Set a result handler
		 *
		 * @param inHandler
		 */
		void setResultHandler(VRActivityResultHandler inHandler);

		/**
		 * Starts an activity whose result comes back through onActivityResult with this request code.
		 */
		void startActivityForResultMy(Intent intent, int requestCode);
	}
}
