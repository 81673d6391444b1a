/*
 * Callback interface; implementers receive GPS position updates through onGpsPositionUpdate.
 */
package com.normetia.viewranger.location;

import com.normetia.util.VRGPSPosition;

public interface VRGPSPositionListener
{
	public void onGpsPositionUpdate(VRGPSPosition e);
}
