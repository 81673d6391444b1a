/*
 * Abstract base for one sensor reading, stamped here with its type and creation time. Subclasses
 * parse Bluetooth text, read and write JSON, and judge staleness and relevance against that time.
 */
package com.normetia.viewranger.android.sensors.controls;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public abstract class VRSensorValue
{
	protected int type;
	protected long timeStamp;

	
	protected VRSensorValue(int type)
	{
		this.type = type;
		timeStamp = System.currentTimeMillis();
	}
	
	public int getType()
	{
		return type;
	}
	
	public abstract boolean parseRawBluetoothData(String data);
	
	
	
	public abstract void writeToJson(JsonWriter writer);
	public abstract boolean readFromJson(JsonReader reader);
	
	public abstract boolean isValidData();
	
	/**
	 * lastSensorValue may be null or of another type. The HR subclass treats both cases as
	 * relevant.
	 */
	public abstract boolean isRelevant(VRSensorValue lastSensorValue);
}
