/*
 * Shows a map tile on the watch and keeps it current. While the activity is started, it observes
 * the shared map controller and asks it for a tile. Each time the controller reports a change, the
 * activity copies the controller's latest bitmap into the image view.
 */
package com.normetia.viewranger.wearable.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.VRAbstractWearableActivity;
import com.normetia.viewranger.wearable.VRApplication;

import java.util.Observable;
import java.util.Observer;

public class MapActivity extends VRAbstractWearableActivity implements Observer {

	ImageView tile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		tile = (ImageView) findViewById(R.id.tile);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before the request means a reply that arrives quickly still reaches this
		// observer.
		VRApplication.getMapController().addObserver(this);
		VRApplication.getMapController().requestTile();
	}

	@Override
	public void onStop() {
		// Removing the observer stops updates from touching views after the activity is stopped.
		VRApplication.getMapController().deleteObserver(this);
		super.onStop();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The bitmap is read from the controller's field, not from the data argument, which
		// notifyObservers leaves null.
		final Bitmap bm = VRApplication.getMapController().bm;
		if (bm != null) {
			// update runs on whatever thread calls tileReceived, so the view change is posted to
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tile.setImageBitmap(bm);
				}
			});
		}

	}
}
