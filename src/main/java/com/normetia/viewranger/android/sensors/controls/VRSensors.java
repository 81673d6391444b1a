/*
 * Static registry that maps Bluetooth GATT service UUID strings to sensor handlers. It also
 * converts between the numeric sensor type, its short name and a fresh value object. Only the
 * heart-rate sensor is registered, in the static initializer, keyed by its own service UUID.
 */
package com.normetia.viewranger.android.sensors.controls;

import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.List;

public class VRSensors
{
	private static HashMap<String, VRSensor< ? >> SENSORS = new HashMap<String, VRSensor< ? >>();
	
	public static int TYPE_HR_SENSOR = 1;

	
	
	static
	{
		VR_HRSensor s = new VR_HRSensor();
		SENSORS.put(s.getServiceUUID(), s);
	}
	
	public static String sensorTypeToName(int type)
	{
		if (type == TYPE_HR_SENSOR)
			return "hr";

		
		return null;
	}
	
	/**
	 * cod must be non-null. Any name other than "hr" gives -1.
	 */
	public static int sensorNameToType(String cod)
	{
		if (cod.equals("hr"))
			return TYPE_HR_SENSOR;
		
		return -1;
	}
	
	public static VRSensorValue createSensorValueFromType(int type)
	{
		if (type == TYPE_HR_SENSOR)
			return new VRSensorHRValue();

		return null;
	}
	
	public static VRSensor< ? > getSensor(String serviceUUID)
	{
		return SENSORS.get(serviceUUID);
	}
	
	/**
	 * Returns the first listed service whose UUID string maps to the heart-rate handler, or null
	 * when none does.
	 */
	public static VRSensor< ? > getHRSensorFromServiceList(List<BluetoothGattService> gattServices)
	{
		for (int i=0 ; i<gattServices.size() ; i++)
		{
			VRSensor<?> sensor = getSensor(gattServices.get(i).getUuid().toString());
			if (sensor instanceof VR_HRSensor)
				return sensor;
		}
		
		return null;
	}
	

	

}
