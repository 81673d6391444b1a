package com.normetia.viewranger.android.sensors;

/**
 * Told when a Bluetooth LE sensor connects or disconnects, on the Bluetooth thread. Views that
 * only need to be kept while a sensor is in use register without overriding it.
 */
public interface VRBLEStatusListener
{
	default void statusUpdate(boolean connected)
	{
	}
}
