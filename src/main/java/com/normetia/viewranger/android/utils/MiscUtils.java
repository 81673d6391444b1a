/*
 * Reports whether the device has an active network, using the connectivity service of the
 * application context.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.normetia.viewranger.android.VRApplication;

public class MiscUtils
{
	public static boolean isNetworkConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager) VRApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Only checks that an active network exists, not that it is connected or reaches the
		// internet.
		return networkInfo != null;
	}
}
