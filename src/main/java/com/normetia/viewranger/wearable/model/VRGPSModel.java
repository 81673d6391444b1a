/*
 * Exposes synced GPS values such as altitude, coordinates, heading, speed and validity, read by
 * key from the "gpsModel" data. getInstance creates the single instance and registers it so
 * incoming DataMaps reach it.
 */
package com.normetia.viewranger.wearable.model;

public class VRGPSModel extends VRKeyValueModel {

	private static VRGPSModel sInstance = null;

	public static VRGPSModel getInstance() {
		if (sInstance == null) {
			VRGPSModel gpsModel = new VRGPSModel();
			sInstance = gpsModel;
			VRModelKeeper.putSyncedDataModel("gpsModel", gpsModel);
		}
		return sInstance;
	}

	public VRGPSModel() {
		super("gpsModel");

		// The value 5000 is larger than the 3000 the track model passes.
		setOutdatedTimer(5000);
	}

	@Override
	protected void onDataOutdated(boolean outdated) {
		// Observers get "_outdated" both when the data goes stale and when it becomes fresh again,
		// because the flag is not passed on.
		notifyObservers("_outdated");
	}

	/* GETTERS */

	public String getAltitude() {
		return getString("altitude");
	}

	public String getAltitudeUnit() {
		// The unit getters default to an empty string, while the value getters use the
		// one-argument form.
		return getString("altitude_unit", "");
	}

	public String getCoordinates() {
		return getString("coord");
	}

	public String getHeading() {
		return getString("heading");
	}

	public String getSpeed() {
		return getString("speed");
	}

	public String getSpeedUnit() {
		return getString("speed_unit", "");
	}

	public boolean isValid() {
		return getBoolean("valid", false);
	}

}
