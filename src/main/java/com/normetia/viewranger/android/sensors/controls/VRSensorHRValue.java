/*
 * Holds one heart-rate reading as a nullable Double. The reading is filled by parsing a Bluetooth
 * text payload or by reading a JSON object with a "value" field, and is written back in that same
 * one-field JSON form. The timeStamp inherited from VRSensorValue decides whether the reading is
 * still current and whether it differs enough from the previous reading to count as new.
 */
package com.normetia.viewranger.android.sensors.controls;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class VRSensorHRValue extends VRSensorValue
{
	public static double INVALID_HR_DATA = -1.0;
	
	/**
	 * Stays null until a parse, a JSON read or setValue succeeds, so getValue callers must check
	 * for null.
	 */
	Double value = null;
	
	private static int MIN_MILISECS_TIMESTAMP_RELEVANT = 6000;
	private static int MIN_VALUE_RELEVANT = 3;
	
	
	public VRSensorHRValue()
	{
		super(VRSensors.TYPE_HR_SENSOR);
	}


	@Override
	public boolean parseRawBluetoothData(String data)
	{
		try
		{
			// A failed parse returns false and keeps the earlier value. For example, "72.5" gives
			// 72.5.
			value = Double.parseDouble(data);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public Double getValue()
	{
		return value;
	}
	
	public void setValue(double newValue)
	{
		this.value = newValue;
	}
	
	

	@Override
	public void writeToJson(JsonWriter writer)
	{
		try
		{
			writer.beginObject();
			writer.name("value").value(value);
		
			writer.endObject();
		}
		catch (IOException e)
		{
		}
		
	}
	
	@Override
	public boolean readFromJson(JsonReader reader)
	{
		boolean foundMinimalCorrectData = false;
		try
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				if (name.equals("value"))
				{
					value = reader.nextDouble();
					foundMinimalCorrectData = true;
				}
				else
					reader.skipValue();
			}
			reader.endObject();
		}
		catch (IOException e)
		{
			return false;
		}
		
		return foundMinimalCorrectData;
	}
	
	@Override
	public boolean isValidData()
	{
		// The reading is current only while timeStamp, which the base constructor sets, is at most
		// 6000 ms old. A reading 7 s old is stale.
		return ((System.currentTimeMillis() - timeStamp) <= MIN_MILISECS_TIMESTAMP_RELEVANT);
	}


	@Override
	public boolean isRelevant(VRSensorValue lastSensorValue)
	{
		boolean relevant = true;
		
		if (lastSensorValue == null)
			return true;
		
		if (!(lastSensorValue instanceof VRSensorHRValue))
			return true;
		
		if ((timeStamp - lastSensorValue.timeStamp) > MIN_MILISECS_TIMESTAMP_RELEVANT)
			return true;
		
		try
		{
			Double lastValue = ((VRSensorHRValue)lastSensorValue).getValue();
			if (lastValue == null)
				return true;
		
			// Within that window a reading counts only if it moves by more than 3 bpm: 70 then 73
			// is not relevant, but 70 then 74 is. If this value is null, the subtraction throws
			// and the catch leaves relevant true.
			relevant = (( (Math.abs(this.value - lastValue)) > MIN_VALUE_RELEVANT));
		}
		catch (Exception e)
		{
		}
		return relevant;
	}
	
}
