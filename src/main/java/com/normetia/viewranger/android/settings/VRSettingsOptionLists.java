package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.content.res.Resources;

import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.coord.VRUnits;

public class VRSettingsOptionLists
{
	public static class IntOptionsProvider
	{
		private int namesResource = 0;
		private int valuesResource = 0;
		private String[] names = null;
		private int[] values = null;
		private boolean mValuesAreColors = false;

		public IntOptionsProvider(String[] names, int[] values, final int [] unused)
		{
			this.names  = names;
			this.values = values;
		}

		
		private void loadArraysIfNeeded(Context context)
		{
			if (names == null || values == null)
			{
				try
				{
					String[] textNames = context.getResources().getStringArray(namesResource);
					String[] textValues = context.getResources().getStringArray(valuesResource);
					
					int count = Math.min(textNames.length, textValues.length);
					names = new String[count];
					values = new int[count];
					final int[] images = new int[count]; 
					for (int i=0;i<count;i++)
					{
						int value = 0;
						try
						{
							if (mValuesAreColors)
								value = Draw.colorFromARGB(textValues[i].trim());
							else
								value = Integer.decode(textValues[i].trim());
						}
						catch (NumberFormatException e)
						{
							value = 0;
						}
						values[i] = value;
						names[i] = textNames[i];
						images [i] = 0;
					}
				}
				catch (Resources.NotFoundException e)
				{
					names = new String[0];
					values = new int[0];
				}
			}
		}
		
		
		public String[] getNames(Context context)
		{
			loadArraysIfNeeded(context);
			return names;
		}
		
		
		public int[] getValues(Context context)
		{
			loadArraysIfNeeded(context);
			return values;
		}
		
		
		public String getDescription(Context context,int value)
		{
			loadArraysIfNeeded(context);
			return getIntDescription(context,value,names,values);
		}
	}
	
	
	private static String getIntDescription(Context context, int value, String[] names, int[] values)
	{
		String ret = null;
		for (int i=0,n=Math.min(names.length, values.length);i<n;i++)
		{
			if (values[i] == value)
			{
				ret = names[i];
				break;
			}
		}
		
		return ret;
	}
	
	public static IntOptionsProvider beaconReportTimes(Context context)
	{
		int times[] = {30000, 60000, 120000, 180000, 240000, 300000, 600000, 900000, 1200000, 1500000, 1800000, 2700000, 3600000};
		String[] names = new String[times.length];
		for (int i=0 ; i<times.length ; i++)
			names[i] = VRUnits.timeToText(times[i]);
		return new IntOptionsProvider(names, times, null);
	}

}
