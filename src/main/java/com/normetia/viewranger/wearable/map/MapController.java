/*
 * Sends map-tile requests from the watch and hands received tiles to observers. The constructor
 * builds and connects a Wearable API client. requestTile broadcasts a command over that client.
 * tileReceived stores the bitmap in bm and notifies observers, which then read bm.
 */
package com.normetia.viewranger.wearable.map;

import android.graphics.Bitmap;

import com.normetia.viewranger.wearable.VRApplication;
import com.normetia.viewranger.wearable.utils.WearableUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Observable;

public class MapController extends Observable {

	GoogleApiClient mGoogleApiClient = null;

	static MapController sInstance;

	/* Singleton */
	public static MapController getInstance() {
		if (sInstance == null) {
			MapController mController = new MapController();
			sInstance = mController;
		}
		return sInstance;
	}

	public MapController() {
		// Any direct construction replaces the singleton, not only the first one made through
		// getInstance.
		sInstance = this;

		mGoogleApiClient = new GoogleApiClient.Builder(VRApplication.getAppContext()).addApi(Wearable.API).build();

		init();
	}

	private void init() {
		// The connect call returns before the connection is made, so an early requestTile may run
		// before the client is connected.
		mGoogleApiClient.connect();
	}

	public void requestTile() {
		String command = "/requestTile?";
		WearableUtils.sendMessageToEveryone(mGoogleApiClient, command, null);
	}

	Bitmap bm = null;

	public void tileReceived(Bitmap bitmap) {
		bm = bitmap;
		// Without setChanged, Observable.notifyObservers would return without calling any
		// observer.
		setChanged();
		notifyObservers();
	}
}
