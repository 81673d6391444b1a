/*
 * Draws the user's position as a fixed bitmap and moves it whenever a new location arrives, either
 * passed to setLocation directly or from the location stream started by
 * enableAutomaticLocationUpdates. Each update replaces the position, clears the inherited cache,
 * and asks the map drawer to redraw.
 */
package com.normetia.viewranger.map_new.overlays;

import android.location.Location;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.LocationProviderRequest;
import com.normetia.viewranger.location.ScreenOnOffLocationProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.BitmapOverlay;
import com.normetia.viewranger.ui.utils.ImageUtils;

import rx.Subscription;
import rx.functions.Action1;

/**
 * User's location preview as an image
 */
public class GPSOverlay extends BitmapOverlay {

	private MapDrawer mapDrawer;
	private Subscription mAutomaticLocationUpdatesSubscription = null;
	
	public GPSOverlay(VRCoordinate position, MapDrawer mapDrawer){
		super(position,
				ImageUtils.getBitmapFromVectorDrawable(VRApplication.getAppContext(), R.drawable.ic_user_position));
		this.mapDrawer = mapDrawer;
	}

	public void setMapDrawer(MapDrawer mapDrawer) {
		this.mapDrawer = mapDrawer;
	}

	public void setLocation(Location location){
		this.position = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
		cache.clear();
		// The drawer may be null after setMapDrawer(null); the position still updates, but nothing
		// prompts a redraw.
		if (mapDrawer != null) {
			mapDrawer.requestRedraw();
		}
	}

	/** Subscribes to location updates, replacing any previous subscription
	  */
	 public Subscription enableAutomaticLocationUpdates() {
		if(mAutomaticLocationUpdatesSubscription != null){
			mAutomaticLocationUpdatesSubscription.unsubscribe();
		}
		mAutomaticLocationUpdatesSubscription =
				ScreenOnOffLocationProvider.getInstance().getLocationObservable( new LocationProviderRequest(1000))
						.subscribe(new Action1<Location>() {
							@Override
							public void call(Location location) {
								setLocation(location);
							}
						});


		// The caller gets the same subscription held here, so unsubscribing it ends the updates
		// this overlay receives.
		return mAutomaticLocationUpdatesSubscription;
	}


}
