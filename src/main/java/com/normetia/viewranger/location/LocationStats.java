/*
 * Keeps rolling statistics from successive location fixes to report a smoothed speed and heading.
 * Each fix passed to onLocationChanged is screened against the settings' minimum speed and maximum
 * accuracy. Accepted fixes push their speed into a 120-slot ring and their position into a small
 * bearing ring, while rejected ones push zero speed and count as stationary. Fixes after a
 * stationary spell wait in a pending buffer until a full sample set arrives. getSnapshot reads
 * both rings and corrects the heading for meridian convergence with a per-country convertor.
 */
package com.normetia.viewranger.location;

import android.location.Location;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRMath;

public class LocationStats {
	
	/**
	 * Values are read again on every fix and calculation, so changes apply immediately; the sample
	 * number sets both averaging windows.
	 */
	public abstract static class StatsSettings {
		public abstract int getGPSDirectionSampleNumber();
		public abstract double getGPSMinimumStationarySpeed();
		public abstract double getMaximumAccuracy();
		public abstract short getCountry();
	}
	
	/**
	 * Speed holds the Location speed in metres per second, so 10 m/s gives 36 km/h; heading stays
	 * NaN when no bearing could be computed.
	 */
	public static class StatsSnapshot {
		public double heading = Double.NaN;
		public double speed = Double.NaN;

		public double getHeadingOr0() {
			if (Double.isNaN(heading)) return 0;
			return heading;
		}

		public double getSpeedInKph() {
			return speed * 3.6;
		}
		
		public double getSpeedInKphOr0() {
			double result = getSpeedInKph();
			return Double.isNaN(result) ? 0 : result;
		}
	}
	
	private StatsSettings mSettings;

	public LocationStats(StatsSettings settings) {
		mSettings = settings;
	}
	
	public void onLocationChanged(Location location) {
		processPositionForStack(location);
	}

	//Direction
	private Location [] my_pos_stack;
	private int my_pos_stack_next_item;
	private Location [] my_pending_pos_stack;
	private int my_pending_pos_stack_next_item;
	
	/**
	 * Example: 350 and 30 differ by 320, so the sum 380 drops to 20 and halves to 10, the bearing
	 * between them rather than 190.
	 */
	private double average_angles(double avg_heading, double added_heading) //Produces average in degrees of the two values
	{
		//Sum the bearings
		double diff = avg_heading + added_heading;
		if (Math.abs(avg_heading - added_heading) > 180) //Shift across the 0/360 boundary so the average lies between the two bearings
		{
			diff -= 360.0;
		}
		
		diff /= 2.0;
			
		return VRMath.cap_to_0_to_360(diff);
	}
	
	public int calculateBearingFromStack() //uses its stack and tries to get a sensible bearing value
	{
		if (my_pos_stack == null) return -1;
		int seo_count = mSettings.getGPSDirectionSampleNumber();
		for (int iLoop = 0; iLoop < seo_count; iLoop++)
		{
			// Any unset slot, zero coordinate or zero bearing among the sampled fixes means no
			// heading, signalled as -1.
			if (my_pos_stack[iLoop] == null || my_pos_stack[iLoop].getLatitude() == 0.0 || my_pos_stack[iLoop].getLongitude() == 0.0 || my_pos_stack[iLoop].getBearing() == 0.0) return -1;
		}
		double heading;
		// Only sample counts of 2 and 4 are averaged pairwise; any other count uses slot 0 alone.
		switch (seo_count)
		{
			case 2:
				heading = average_angles(my_pos_stack[0].getBearing(), my_pos_stack[1].getBearing());
				break;
			case 4:
				heading = average_angles(average_angles(my_pos_stack[0].getBearing(), my_pos_stack[1].getBearing()), average_angles(my_pos_stack[2].getBearing(), my_pos_stack[3].getBearing()));
				break;
			default:
				heading = my_pos_stack[0].getBearing();
		}
		
		CoordConvertor convertor = getCoordConvertor();
		
		if (convertor != null)  {
			//Compensate for meridian convergence
			heading = heading - convertor.getConvergenceForLatLong(my_pos_stack[0].getLatitude(), my_pos_stack[0].getLongitude());
		}
		// The int cast truncates, so 359.7 becomes 359.
		return (int)VRMath.cap_to_0_to_360(heading);
	}

	//Speed
	private double my_accumulated_speed_value;
	private double[] my_speed_stack;
	private int my_speed_stack_next_item;
	private int my_speed_stack_size_used;
	private int my_stack_stationary_count;
	private int my_zero_hdop_count = 0;

	
	public double calculateVelocityFromStack()
	{
		if (my_speed_stack == null) return 0;
		// Any rejected fix since the last accepted one forces a speed of zero.
		if (my_stack_stationary_count > 0) return 0.0;
		double returned_speed_value = 0;

		int seo_count = mSettings.getGPSDirectionSampleNumber();
		int test_item;
		for (int seo_loop=0;seo_loop<seo_count;seo_loop++)
		{
			// Walks backwards from the newest entry, wrapping at 120: with next item 1 and two
			// samples it reads slots 0 and 119, which stay 0 until the ring has wrapped.
			test_item = my_speed_stack_next_item - 1 - seo_loop;
			if (test_item < 0) test_item += 120;
			returned_speed_value += my_speed_stack[test_item];
		}
		returned_speed_value /= (double)seo_count;

		return returned_speed_value;
	}
	
	private void processPositionForStack(Location location)
	{
		double min_stationary_speed = mSettings.getGPSMinimumStationarySpeed();
		double max_accuracy = mSettings.getMaximumAccuracy();
		int max_seos = mSettings.getGPSDirectionSampleNumber();
		// Accepted only with a reported speed at or above the stationary threshold and accuracy no
		// worse than the maximum.
		if (location.getSpeed() >= min_stationary_speed && location.hasSpeed() && location.getAccuracy() <= max_accuracy)
		{
			//Add to stack of pending items if latest ok && max_seos > 1, and not stationary, if stationary, add straight to stack
			addSpeedItemToStack(location.getSpeed());
			// After more than one stationary fix, or while a pending batch is part-filled, fixes
			// are batched instead of stored one by one.
			if (my_stack_stationary_count > 1 || my_pending_pos_stack_next_item != 0  || my_zero_hdop_count >= 4)
			{
				if (max_seos != 1)
				{
					if (my_pending_pos_stack == null) my_pending_pos_stack = new Location[4]; //Minimum is 4
					if (my_pending_pos_stack_next_item < 0 || my_pending_pos_stack_next_item >= max_seos) my_pending_pos_stack_next_item = 0;
					// Two or more stationary fixes restart the batch so stale pending fixes are
					// overwritten.
					if (my_stack_stationary_count >= 2)
					{
						my_pending_pos_stack_next_item = 0;
					}

					my_pending_pos_stack[my_pending_pos_stack_next_item] = location;
					my_pending_pos_stack_next_item++;

					// A full batch is copied into the bearing ring in arrival order and the batch
					// restarts.
					if (my_pending_pos_stack_next_item == max_seos) //Move pending back to straight stack
					{
						for (int test_item_loop=0;test_item_loop<max_seos;test_item_loop++)
						{
							addPositionToStack(my_pending_pos_stack[test_item_loop]);
						}
						my_pending_pos_stack_next_item = 0;
					}
				}
			}
			else
			{
				addPositionToStack(location);
			}
			my_stack_stationary_count = 0;
		}
		else
		{
			// Rejected fixes still enter the speed ring as 0, lowering both averages.
			addSpeedItemToStack(0);
			my_stack_stationary_count++;
		}
		my_zero_hdop_count = 0;
	}

	private void addPositionToStack(Location location)
	{
		if (my_pos_stack == null) my_pos_stack = new Location[4]; //Minimum is 4

		int max_seos = mSettings.getGPSDirectionSampleNumber();
		if (my_pos_stack_next_item < 0 || my_pos_stack_next_item >= max_seos) my_pos_stack_next_item = 0;

		my_pos_stack[my_pos_stack_next_item] = location;

		my_pos_stack_next_item++;
		if (my_pos_stack_next_item >= max_seos) my_pos_stack_next_item = 0;
	}
	

	private void addSpeedItemToStack(double speed)
	{
		if (my_speed_stack == null) 
		{
			my_speed_stack = new double[120];
			for (int i=0;i<120;i++) my_speed_stack[i] = 0;
		}
		// Once all 120 slots are used, the value being overwritten leaves the running sum so it
		// always covers just the stored entries.
		if (my_speed_stack_size_used == 120)
		{
			my_accumulated_speed_value-= my_speed_stack[my_speed_stack_next_item];
		}
		my_accumulated_speed_value += speed;
		my_speed_stack[my_speed_stack_next_item] = speed;
		my_speed_stack_next_item++;
		if (my_speed_stack_next_item >= 120) my_speed_stack_next_item = 0;
		if (my_speed_stack_size_used < 120) my_speed_stack_size_used++;
	}

	public double calculateAverageVelocity()
	{
		// Mean over the entries stored so far; 0 before any fix.
		if (my_speed_stack_size_used > 0) return my_accumulated_speed_value / (double)my_speed_stack_size_used;
		return 0;
	}

	private CoordConvertor mCoordConvertor = null;
	private short mCoordConvertorCountry = -1;
	private CoordConvertor getCoordConvertor()
	{
		short country = mSettings.getCountry();
		// Rebuilds the convertor only when the configured country changes.
		if (mCoordConvertor == null || mCoordConvertorCountry != country)
		{
			mCoordConvertor = new CoordConvertor(country);
			mCoordConvertorCountry = country;
		}
		return mCoordConvertor; 
	}
	
	public StatsSnapshot getSnapshot() {
		StatsSnapshot snapshot = new StatsSnapshot();
		snapshot.speed = calculateVelocityFromStack();
		int heading = calculateBearingFromStack();
		if (heading != -1) {
			snapshot.heading = heading; 
		}
		return snapshot;
	}

}
