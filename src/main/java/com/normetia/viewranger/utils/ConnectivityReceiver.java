/*
 * A BroadcastReceiver subclass whose onReceive override returns without reading the context or
 * intent.
 */
package com.normetia.viewranger.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
