package com.normetia.viewranger.android.sensors.controls;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The Bluetooth LE heart rate service: the first field of the heart rate measurement is the rate
 * in beats per minute, 8 or 16 bits wide as bit 0 of the flags says.
 */
public class VR_HRSensor extends VRSensor<VRSensorHRValue>
{
	public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

	@Override
	public String getServiceUUID()
	{
		return HEART_RATE_SERVICE;
	}

	@Override
	public String getCharacteristicUUID()
	{
		return HEART_RATE_MEASUREMENT;
	}

	@Override
	protected String readRawData(BluetoothGattCharacteristic characteristic)
	{
		Integer flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		if (flags == null)
			return null;
		int format = (flags & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
		Integer rate = characteristic.getIntValue(format, 1);
		return rate == null ? null : String.valueOf(rate);
	}

	@Override
	protected VRSensorHRValue createValue()
	{
		return new VRSensorHRValue();
	}
}
