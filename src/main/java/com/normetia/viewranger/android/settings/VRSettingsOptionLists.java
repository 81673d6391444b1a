/*
 * Supplies the option lists shown by settings menus. Each provider pairs display names with int or
 * double values and can look up the name for a stored value. It turns the pairs into VRMenu items
 * that tick the current value and hand the chosen value to a callback. Int providers either take
 * ready arrays, or load name and value string arrays from resources on their first use with a
 * Context. The ready arrays are built here from millisecond, metre or kph lists named through
 * VRUnits.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.content.res.Resources;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.coord.VRUnits;

import java.util.ArrayList;
import java.util.List;

public class VRSettingsOptionLists
{
	/**
	 * Receives the value of the chosen menu item, not its position.
	 */
	public static interface IntOptionSelected
	{
		public void optionSelected(int option);
	}

	public static interface DoubleOptionSelected
	{
		public void optionSelected(double option);
	}

	/** A menu item of an option list; the current option is ticked. Items sort by their text. */
	private static class OptionMenuItem extends VRMenu.MenuItem implements Comparable<OptionMenuItem>
	{
		public OptionMenuItem(String text, boolean current, Runnable onClick)
		{
			super(text, 0, onClick);
			if (current)
				setImageRightResource(R.drawable.ic_action_tick);
		}

		@Override
		public int compareTo(OptionMenuItem other)
		{
			// String.valueOf turns a null text into "null", so a missing text still compares.
			return String.valueOf(getText()).compareToIgnoreCase(String.valueOf(other.getText()));
		}
	}

	public static class IntOptionsProvider
	{
		/**
		 * Either the name and value arrays are given directly, or these two resource ids are kept
		 * for a lazy load.
		 */
		private int namesResource = 0;
		private int valuesResource = 0;
		private String[] names = null;
		private int[] values = null;
		private boolean mValuesAreColors = false;

		/**
		 * The third argument is ignored. A null names or values array would make the first use try
		 * the unset resource ids instead.
		 */
		public IntOptionsProvider(String[] names, int[] values, final int [] unused)
		{
			this.names  = names;
			this.values = values;
		}

		/** Names and values from two string arrays; the values are decoded as ints (or colours). */
		public IntOptionsProvider(int namesResource, int valuesResource, boolean valuesAreColors)
		{
			this.namesResource = namesResource;
			this.valuesResource = valuesResource;
			this.mValuesAreColors = valuesAreColors;
		}

		
		/**
		 * The body runs only while either array is null, so resources are read once and later
		 * calls reuse the arrays.
		 */
		private void loadArraysIfNeeded(Context context)
		{
			if (names == null || values == null)
			{
				try
				{
					String[] textNames = context.getResources().getStringArray(namesResource);
					String[] textValues = context.getResources().getStringArray(valuesResource);
					
					// Unequal array lengths keep only the paired prefix: 5 names and 4 values give
					// 4 options.
					int count = Math.min(textNames.length, textValues.length);
					names = new String[count];
					values = new int[count];
					final int[] images = new int[count]; 
					for (int i=0;i<count;i++)
					{
						int value = 0;
						try
						{
							// Integer.decode accepts "10", "0x1F" and "#1F", and reads a leading
							// zero as octal, so "010" becomes 8. Colour strings go through
							// Draw.colorFromARGB instead.
							if (mValuesAreColors)
								value = Draw.colorFromARGB(textValues[i].trim());
							else
								value = Integer.decode(textValues[i].trim());
						}
						catch (NumberFormatException e)
						{
							// An unparsable entry becomes 0 instead of dropping the option.
							value = 0;
						}
						values[i] = value;
						names[i] = textNames[i];
						images [i] = 0;
					}
				}
				catch (Resources.NotFoundException e)
				{
					// A missing resource leaves empty but non-null arrays, so no reload is tried
					// on later calls.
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
		
		
		/**
		 * Loads the arrays if needed, then returns the matching name or null.
		 */
		public String getDescription(Context context,int value)
		{
			loadArraysIfNeeded(context);
			return getIntDescription(context,value,names,values);
		}

		/** One menu item per option; choosing one hands its value to the callback. */
		public List<VRMenu.MenuItem> getOptions(Context context, int current, final IntOptionSelected callback)
		{
			// Ticks by exact equality. Repeated values tick several items, and an absent current
			// value ticks none.
			loadArraysIfNeeded(context);
			List<VRMenu.MenuItem> items = new ArrayList<VRMenu.MenuItem>();
			for (int i=0,n=Math.min(names.length, values.length);i<n;i++)
			{
				// Copied into a final local so each item's Runnable reports its own value.
				final int value = values[i];
				items.add(new OptionMenuItem(names[i], value == current, new Runnable()
				{
					public void run()
					{
						callback.optionSelected(value);
					}
				}));
			}
			return items;
		}
	}

	/**
	 * Holds ready arrays only and never loads resources.
	 */
	public static class DoubleOptionsProvider
	{
		private final String[] names;
		private final double[] values;

		public DoubleOptionsProvider(String[] names, double[] values)
		{
			this.names  = names;
			this.values = values;
		}

		public String getDescription(Context context, double value)
		{
			int i = indexOf(value);
			return i < 0 ? null : names[i];
		}

		/**
		 * Matches within 0.0001 so rounding does not hide the current value: 1.2500000001 finds
		 * 1.25. The first match wins, and -1 means no match.
		 */
		private int indexOf(double value)
		{
			for (int i=0,n=Math.min(names.length, values.length);i<n;i++)
				if (Math.abs(values[i] - value) < 0.0001)
					return i;
			return -1;
		}

		public List<VRMenu.MenuItem> getOptions(Context context, double current, final DoubleOptionSelected callback)
		{
			List<VRMenu.MenuItem> items = new ArrayList<VRMenu.MenuItem>();
			// Looked up once, so at most one item is ticked even if values repeat.
			int currentIndex = indexOf(current);
			for (int i=0,n=Math.min(names.length, values.length);i<n;i++)
			{
				final double value = values[i];
				items.add(new OptionMenuItem(names[i], i == currentIndex, new Runnable()
				{
					public void run()
					{
						callback.optionSelected(value);
					}
				}));
			}
			return items;
		}
	}
	
	
	/**
	 * Linear search over the paired prefix. The first equal value wins, and null means no match.
	 */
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
		// Milliseconds from 30 s to 1 h. Each name comes from VRUnits.timeToText at the time of
		// this call.
		int times[] = {30000, 60000, 120000, 180000, 240000, 300000, 600000, 900000, 1200000, 1500000, 1800000, 2700000, 3600000};
		String[] names = new String[times.length];
		for (int i=0 ; i<times.length ; i++)
			names[i] = VRUnits.timeToText(times[i]);
		return new IntOptionsProvider(names, times, null);
	}

	/** Times in milliseconds, named as VRUnits writes them; 0 takes the name zeroNameResource when that is set. */
	private static IntOptionsProvider times(int zeroNameResource, int... times)
	{
		String[] names = new String[times.length];
		for (int i=0 ; i<times.length ; i++)
			names[i] = (times[i] == 0 && zeroNameResource != 0) ? VRApplication.getApp().getString(zeroNameResource) : VRUnits.timeToText(times[i]);
		return new IntOptionsProvider(names, times, null);
	}

	public static IntOptionsProvider colorList()
	{
		// Values are colour strings, decoded to ARGB ints on first use.
		return new IntOptionsProvider(R.array.list_colour_names, R.array.list_colour_values, true);
	}

	public static IntOptionsProvider nationalGrid()
	{
		// Resource-backed, like the lists that follow: nothing is read until a getter is called
		// with a Context.
		return new IntOptionsProvider(R.array.prefs_nationalgrid_entries, R.array.prefs_nationalgrid_values, false);
	}

	public static IntOptionsProvider coordinateTypes()
	{
		return new IntOptionsProvider(R.array.prefs_coordtype_entries, R.array.prefs_coordtype_values, false);
	}

	public static IntOptionsProvider unitTypes()
	{
		return new IntOptionsProvider(R.array.prefs_units_entries, R.array.prefs_units_values, false);
	}

	public static IntOptionsProvider gpsModes()
	{
		return new IntOptionsProvider(R.array.prefs_gpsmode_entries, R.array.prefs_gpsmode_values, false);
	}

	public static IntOptionsProvider headingSamples()
	{
		return new IntOptionsProvider(R.array.prefs_headingsamples_entries, R.array.prefs_headingsamples_values, false);
	}

	public static IntOptionsProvider switchGpsModes()
	{
		return new IntOptionsProvider(R.array.prefs_gpsswitch_entries, R.array.prefs_gpsswitch_values, false);
	}

	public static IntOptionsProvider trackStyles()
	{
		return new IntOptionsProvider(R.array.prefs_trackstyle_entries, R.array.prefs_trackstyle_values, false);
	}

	public static IntOptionsProvider navigationArrowMethod()
	{
		return new IntOptionsProvider(R.array.prefs_naviarrow_entries, R.array.prefs_naviarrow_values, false);
	}

	public static IntOptionsProvider tripscrollTimes()
	{
		// 6 min to 12 h in milliseconds. 12 h is 43,200,000, well inside int range.
		return times(0, 6 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 180 * 60 * 1000, 12 * 3600 * 1000);
	}

	public static IntOptionsProvider gpsAutoDisconnectValues()
	{
		int[] secs = {0, 30, 60, 120, 180, 240, 300, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600};
		// Seconds are scaled to milliseconds in place, so 3600 becomes 3,600,000. The leading 0
		// keeps the "never" name.
		for (int i=0 ; i<secs.length ; i++)
			secs[i] *= 1000;
		return times(R.string.GPS_autoDisconnect_never, secs);
	}

	public static IntOptionsProvider gpsIntervalRequestValues()
	{
		int[] secs = {60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600};
		for (int i=0 ; i<secs.length ; i++)
			secs[i] *= 1000;
		return times(0, secs);
	}

	public static IntOptionsProvider headingVectorTimes()
	{
		// The 0 entry is named by generic_off instead of by a zero time.
		return times(R.string.generic_off, 0, 60000, 2 * 60000, 5 * 60000, 10 * 60000, 15 * 60000, 30 * 60000);
	}

	public static IntOptionsProvider trackMinTime()
	{
		// 1 s to 5 min in milliseconds. There is no 0 entry, so no zero name is passed.
		return times(0, 1000, 5000, 10000, 15000, 20000, 30000, 60000, 5 * 60000);
	}

	public static IntOptionsProvider trackSplitTime()
	{
		// 10 min to 24 h, where 24 * 60 * 60000 is 86,400,000 ms.
		return times(0, 10 * 60000, 30 * 60000, 60 * 60000, 5 * 60 * 60000, 24 * 60 * 60000);
	}

	public static IntOptionsProvider trackMarkTime()
	{
		return times(R.string.generic_off, 0, 60000, 5 * 60000, 10 * 60000, 15 * 60000, 30 * 60000, 60 * 60000);
	}

	/** Metres, named in the document's length unit. */
	public static IntOptionsProvider trackMinDistance()
	{
		int[] metres = {1, 5, 10, 20, 50};
		String[] names = new String[metres.length];
		for (int i=0 ; i<metres.length ; i++)
			names[i] = VRUnits.writeLengthToString(metres[i], VRMapDocument.getDocument().getLengthType(), true);
		return new IntOptionsProvider(names, metres, null);
	}

	/** Kph 0 to 5, named as a speed in the document's length unit. */
	public static IntOptionsProvider stationarySpeeds()
	{
		int lengthType = VRMapDocument.getDocument().getLengthType();
		int[] kph = {0, 1, 2, 3, 4, 5};
		String[] names = new String[kph.length];
		for (int i=0 ; i<kph.length ; i++)
			names[i] = VRUnits.writeSpeedMetresPerSecondToString(kph[i] / 3.6, lengthType, true, lengthType == 0 ? 0 : 1);
		return new IntOptionsProvider(names, kph, null);
	}

	public static DoubleOptionsProvider mapScaleOptions()
	{
		// Names and factors pair by position: "100%" is 1.0 and "250%" is 2.5.
		return new DoubleOptionsProvider(new String[] {"50%", "75%", "100%", "125%", "150%", "175%", "200%", "225%", "250%"},
				new double[] {0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5});
	}

}
