/*
 * Holds one leg of a route schedule: the time since the previous point, an optional break added on
 * top, an arrival time, the point's route index and an activation state. The nested enum's
 * isActivate accepts the two activated states, and toShow accepts every state except Desactivated.
 * A static helper sums leg times over a list of points.
 */
package com.normetia.viewranger.android.overlay.routescheduling;

import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.List;

public class SchedulePoint {
	private long timeSincePrevious = 0;
	private ScheduleState state = ScheduleState.Desactivated;
	private long breakTime = 0;
	private VRUserMarkerPoint endPoint;
	/**
	 * Stays -1 until an arrival is recorded, so -1 serves as the not-arrived marker.
	 */
	private long timeArrived = -1;
	private int indexOnRoute = 0;
	
	public SchedulePoint(long timeSincePrevious, int indexOnRoute) {
		super();
		this.timeSincePrevious = timeSincePrevious;
		this.setIndexOnRoute(indexOnRoute);
	}
	
	public ScheduleState getState() {
		return state;
	}

	
	public void setState(ScheduleState state) {
		this.state = state;
	}

	
	public void setTimeSincePrevious(long timeSincePrevious) {
		this.timeSincePrevious = timeSincePrevious;
	}

	
	/**
	 * With countBreak true the break is added, e.g. leg 600 and break 120 give 720; false gives
	 * 600.
	 */
	public long getTimeSincePrevious(boolean countBreak) {
		if(countBreak)
		{
			return timeSincePrevious+breakTime;
		}
		else
		{
			return timeSincePrevious;			
		}
	}

	
	public long getBreakTime() {
		return breakTime;
	}

	
	public void setBreakTime(long breakTime) {
		this.breakTime = breakTime;
	}

	public SchedulePoint(long schedulePoint, int indexOnRoute, VRUserMarkerPoint endPoint) {
		this(schedulePoint,indexOnRoute);
		this.endPoint=endPoint;
	}

	/**
	 * Lock_ variants mirror the plain states; toggling code elsewhere switches activation without
	 * changing the lock part.
	 */
	public static enum ScheduleState
	{
		Desactivated,
		Activated,
		Lock_Activated,
		Lock_Desactivated;
		
		public static boolean isActivate(ScheduleState state)
		{
			return (state == ScheduleState.Lock_Activated || state == ScheduleState.Activated);
		}
		public static boolean toShow(ScheduleState state)
		{
			return (state == ScheduleState.Lock_Activated || state == ScheduleState.Lock_Desactivated || state == ScheduleState.Activated);
		}
	}

	/**
	 * Only activated states change, each keeping its lock part; deactivated states are left as
	 * they are.
	 */
	public void desactivateState() {

		if(state==ScheduleState.Activated)
		{
			state = ScheduleState.Desactivated;
		}
		else if(state==ScheduleState.Lock_Activated)
		{
			state = ScheduleState.Lock_Desactivated;
		}
	}

	public long getTimeArrived() {
		return timeArrived;
	}

	public void setTimeArrived(long timeArrived) {
		this.timeArrived = timeArrived;
	}

	public int getIndexOnRoute() {
		return indexOnRoute;
	}

	public void setIndexOnRoute(int indexOnRoute) {
		this.indexOnRoute = indexOnRoute;
	}
	
	public VRUserMarkerPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * Sums legs from scheduleIndex down to 1 without breaks; index 0 is never added, so legs 0,
	 * 300, 200 with index 2 give 500.
	 */
	public static long getTimeSinceFirst(List<SchedulePoint> schedule, int scheduleIndex) {

		long time = 0;
		
		for(int i = scheduleIndex ; i > 0 ; i--)
		{
			time += schedule.get(i).timeSincePrevious;
		}		
		return time;
	}

}
