package com.normetia.viewranger.android.sensors;

import com.normetia.viewranger.android.sensors.controls.VRSensorValue;

/**
 * Gets each value a connected Bluetooth LE sensor sends, on the Bluetooth thread.
 */
public interface VRBLEDataListener
{
	void dataUpdate(VRSensorValue newValue);
}
