package com.normetia.viewranger.android.sensors.controls;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * One kind of Bluetooth LE sensor: the GATT service and characteristic it is read from, and how a
 * notified characteristic becomes a sensor value.
 */
public abstract class VRSensor<T extends VRSensorValue>
{
	/** The descriptor that switches notifications of a characteristic on. */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public abstract String getServiceUUID();

	public abstract String getCharacteristicUUID();

	/**
	 * The characteristic's value as the text that the sensor value parses.
	 */
	protected abstract String readRawData(BluetoothGattCharacteristic characteristic);

	protected abstract T createValue();

	/**
	 * The value read from the characteristic, or null when it can't be parsed.
	 */
	public T parse(BluetoothGattCharacteristic characteristic)
	{
		String raw = readRawData(characteristic);
		if (raw == null)
			return null;
		T value = createValue();
		return value.parseRawBluetoothData(raw) ? value : null;
	}
}
