/*
 * Keeps a computed timetable for one route's waypoints from a starting position and time onward,
 * as a list of SchedulePoint legs. getScheduleForRoute builds the input (start position, then the
 * route's remaining waypoints), passes it to the calculator asynchronously, and in the converter
 * drops the start's own entry and records the start data. After that the code treats schedule
 * index i as route waypoint mStartingWaypointIndex + i. Other calls record arrivals, breaks and
 * activation states, and derive scheduled times by summing legs.
 */
package com.normetia.viewranger.android.overlay.routescheduling;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osito.androidpromise.deferred.Converter;
import org.osito.androidpromise.deferred.Promise;

public class VRRouteSchedule {

	/**
	 * Static, so one monitor guards the synchronized blocks of every schedule instance at once.
	 */
	private static Object lock = new Object();
	private List<SchedulePoint> schedule = null;
	/**
	 * Set to the wall-clock time only in getScheduleForRoute's converter; copies start at 0.
	 */
	private long timeStamp = 0;
	/**
	 * Route index that schedule index 0 refers to; route indices below it have no entry.
	 */
	private int mStartingWaypointIndex = 0;
	private boolean goalReached = false;
	private int mRoutePOIId = 0;
	private VRIntegerPoint mStartingPoint = null;
	private long mStartingTime = 0;
	private ScheduleParameters mScheduleParameters = null;
	
	public static class ScheduleParameters
	{
		/**
		 * Stays null, and routeCategory stays -1, unless createFromConfig or the caller fills
		 * them.
		 */
		public Double flatSpeedMps = null;
		public int  routeCategory = -1;

		/**
		 * Reads both values from the global map document on each call, so it reflects the current
		 * settings.
		 */
		public static ScheduleParameters createFromConfig() {
			ScheduleParameters configParams = new ScheduleParameters();
			configParams.flatSpeedMps = VRMapDocument.getDocument().getRouteScheduleFlatSpeedInMetersPerSec();
			configParams.routeCategory = VRMapDocument.getDocument().getTrackRecodingCategoryId(); 
			return configParams;
		}
	}

	public VRRouteSchedule() {
	}
	
	public int getStartingWP() {
		return mStartingWaypointIndex;
	}
	
	public int getRoutePOIId() {
		return mRoutePOIId;
	}
	
	public VRIntegerPoint getStartingPoint() {
		return mStartingPoint;
	}

	public long getStartingTime() {
		return mStartingTime;
	}

	public void setStartingTime(long newTime) {
		mStartingTime = newTime;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}
	
	/**
	 * Takes a schedule index, not a route index; breaks are excluded.
	 */
	public long getTimeSinceFirst(int scheduleIndex) {
		return SchedulePoint.getTimeSinceFirst(schedule,scheduleIndex);
	}

	public ScheduleParameters getScheduleParameters() {
		return mScheduleParameters;
	}

	public void setSchedulePoints(List<SchedulePoint> schedulePoints) {
		synchronized (lock) {
			schedule = schedulePoints;
		}
	}
	

	/**
	 * The schedule must be set first. Out-of-range indices are ignored. Reaching the last index
	 * sets the goal flag even on a repeat call, but only the first arrival time is kept.
	 */
	public void setTimeArrivedAtWP(int schedulePointIndex, long time)
	{
		synchronized (lock) 
		{
			if(schedulePointIndex >= 0 && schedulePointIndex <= schedule.size()-1)
			{
				if(schedulePointIndex == schedule.size()-1)
				{
					goalReached();
				}
				if(schedule.get(schedulePointIndex).getTimeArrived()==-1)
				{
					schedule.get(schedulePointIndex).setTimeArrived(time);
				}			
			}
		}
	}

	public boolean isGoalReached() {
		return goalReached;
	}


	private void goalReached() {
		goalReached = true;
	}


	/**
	 * Returns -1 both for an out-of-range index and for a point not yet reached.
	 */
	public long getTimeArrivedAtWP(int scheduleIndex) {
		synchronized (lock) 
		{
			long time =-1;
			if(scheduleIndex >= 0 && scheduleIndex <= schedule.size()-1)
			{
				time = schedule.get(scheduleIndex).getTimeArrived();
			}
			return time;
		}
	}

	public boolean hasArrived(int scheduleIndex) {
		synchronized (lock)
		{
			boolean yes = false;
			if(scheduleIndex >= 0 && scheduleIndex <= schedule.size()-1)
			{
				if(schedule.get(scheduleIndex).getTimeArrived()!=-1)
				{
					yes = true;
				}
			}
			return yes;
		}
	}


	/**
	 * Keeps the highest index with an arrival, so skipped points before it do not matter; -1 if
	 * none.
	 */
	public int getFarestArrivedPoint() {
		int farest = -1;
		for (int i = 0; i < size(); i++) {
			if(hasArrived(i))
			{
				farest = i;
			}
		}
		return farest;
	}

	/**
	 * The list is new but holds the same SchedulePoint objects, so state and arrival changes show
	 * in both; timeStamp and goalReached are not carried over.
	 */
	public VRRouteSchedule(VRRouteSchedule copyFrom)
	{
		this();
		this.schedule = copyFrom.getCopyOfPointsList();
		this.mStartingWaypointIndex = copyFrom.getStartingWP();
		this.mRoutePOIId = copyFrom.getRoutePOIId();
		this.mStartingPoint = copyFrom.getStartingPoint();
		this.mStartingTime = copyFrom.getStartingTime();
		this.mScheduleParameters = copyFrom.getScheduleParameters();		
	}

	public void setScheduleParameters(
			ScheduleParameters scheduleParameters) {
		mScheduleParameters = scheduleParameters;
	}

	public int size() {
		// An unset schedule counts as empty here.
		return schedule==null ? 0 : schedule.size();
	}
	
	/**
	 * Copies references only, not the points themselves.
	 */
	public List<SchedulePoint> getCopyOfPointsList() {
		
		List<SchedulePoint> res = new ArrayList<SchedulePoint>(schedule.size());
		synchronized (lock) {
			for (int i = 0; i < schedule.size(); i++) {
				res.add(schedule.get(i));
			}
		}
		return res;

	}

	public long getBreakTime(int scheduleIndex) {
		synchronized (lock) {
			long breakTime = 0;
			// An out-of-range index reads as no break.
			if(scheduleIndex>=0 && schedule.size()-1 >= scheduleIndex)
			{
				breakTime = schedule.get(scheduleIndex).getBreakTime();
			}
			return breakTime;
		}
	}
	
	public void setBreakTime(int scheduleIndex,long breakTime) {
		synchronized (lock) {
			if(scheduleIndex>=0 && schedule.size()-1 >= scheduleIndex)
			{
				schedule.get(scheduleIndex).setBreakTime(breakTime);
			}	
		}
	}

	/**
	 * Example: start index 3, start time 1000, legs with breaks 100, 150, 200; route index 4 gives
	 * offset 1, so legs 0 and 1 are added: 1250. Indices before the start give 0, and offsets past
	 * the end stop at the last leg.
	 */
	public long getScheduledTime(int wayPointIndex) {
		long scheduledTime=0;
		if(wayPointIndex < mStartingWaypointIndex)
		{
			scheduledTime = 0;
		}
		else
		{
			scheduledTime=mStartingTime;
			int myIndex = (wayPointIndex-mStartingWaypointIndex) ;
			for (int j = 0; j < Math.min(schedule.size(),myIndex+1); j++) {
				scheduledTime+=schedule.get(j).getTimeSincePrevious(true);
			}
		}
		return scheduledTime;
	}


	/**
	 * Get the route index of the first active scheduled waypoint at or after a given waypoint index
	 * @param wayPointIndex # of the waypoint index to get the scheduled active one
	 * @return route index of the active scheduled waypoint (-1 if none)
	 */
	public int getActiveWaypointFromIndex(int wayPointIndex) {
		VRDebug.logDebug(5, "Schedule -> wayPointIndex "+wayPointIndex+ " mStartingWaypointIndex "+mStartingWaypointIndex );
		int indexToReturn = -1;
		if(wayPointIndex < mStartingWaypointIndex)
		{
			indexToReturn = -1;
		}
		else
		{
			boolean found = false;
			int myIndex = (wayPointIndex-mStartingWaypointIndex);
			// When the offset is past the end, minToCheck equals the size, no j qualifies, and -1
			// is returned.
			int minToCheck = Math.min(schedule.size(),myIndex);
			for (int j = 0; j < schedule.size() && !found; j++) {
				if(j >= minToCheck && SchedulePoint.ScheduleState.isActivate(schedule.get(j).getState()))
				{
					indexToReturn = j;
					found = true;
				}
			}
			if(indexToReturn==-1)
			{
				indexToReturn = -1;
			}
			else
			{
				VRDebug.logDebug(5, "Schedule -> getActiveWaypointFromIndex "+wayPointIndex+" to "+schedule.get(indexToReturn).getIndexOnRoute());
				// Converts the schedule index back to a route index through the point's stored
				// indexOnRoute.
				indexToReturn = schedule.get(indexToReturn).getIndexOnRoute();
			}
		}
		return indexToReturn;
	}

	public boolean validForRoute(VRRoute route) {
		// A schedule matches a route only by its POI id.
		return (route!=null && route.getPOIID()==mRoutePOIId);
		
	}

	public void desactivateStatePoint(int wayPointIndex) {
		int myIndex = (wayPointIndex-mStartingWaypointIndex);
		// Route indices outside the schedule are ignored.
		if(wayPointIndex>=mStartingWaypointIndex && myIndex>=0 && myIndex <schedule.size())
		{
			schedule.get(myIndex).desactivateState();
		}
	}

	/**
	 * Returns null rather than a promise when the start point or route is missing, or
	 * nextWaypointIndex is outside the route. The promise itself yields null when the calculator
	 * returns an empty schedule.
	 */
	public static Promise<VRRouteSchedule> getScheduleForRoute(
			final VRIntegerPoint startPoint, final long startDate,
			final VRRoute route, final int nextWaypointIndex,
			final ScheduleParameters scheduleParameters) {
		
		final Promise<VRRouteSchedule> deferred;

		if(startPoint!=null && route!=null)
		{
			List<VRUserMarkerPoint> wpoints = null;
			List<VRUserMarkerPoint> routePoints = new ArrayList<VRUserMarkerPoint>();

			routePoints.addAll(route.getRouteArrayBlocking());
			if(routePoints!=null && nextWaypointIndex>=0 && nextWaypointIndex<routePoints.size())
			{
				wpoints = new ArrayList<VRUserMarkerPoint>();
				// The start position goes first, so its entry is the one removed in the converter
				// below.
				wpoints.add(new VRUserMarkerPoint(startPoint));
				for (int i = nextWaypointIndex; i < routePoints.size(); i++) 
				{
					wpoints.add(routePoints.get(i));
				}
				
				deferred = VRRouteScheduleCalculator.calculateScheduleForRouteInteligence(wpoints,nextWaypointIndex,scheduleParameters).convert(new Converter<VRRouteSchedule,VRRouteSchedule>(){
					@Override
					public VRRouteSchedule transform(VRRouteSchedule from) {
						// Changes and returns the calculator's own object, not a copy.
						VRRouteSchedule to = from;
						if(from!=null && from.size()!=0)
						{
							to.schedule.remove(0);
							to.mStartingPoint = startPoint;
							to.mStartingTime = startDate;
							to.mRoutePOIId = route.getPOIID();
							to.mStartingWaypointIndex = nextWaypointIndex;
							to.timeStamp = System.currentTimeMillis();
							// Null parameters leave whatever the calculator set.
							if(scheduleParameters!=null) to.mScheduleParameters = scheduleParameters;
						} else
						{
							to = null;
						}
						return to;
					}
				});
			}
			else
			{
				deferred = null;
			}
		
		}
		else
		{
			deferred = null;
		}

		return deferred;
	}

	/**
	 * Builds a new schedule from the stored start point, time and waypoint index; arrivals, breaks
	 * and states of this one are not passed on. Returns null for another route.
	 */
	public Promise<VRRouteSchedule> reCalculateSchedule(VRRoute route)
	{	
		final Promise<VRRouteSchedule> deferred;
		
		if(!validForRoute(route))
		{
			deferred = null;
		}
		else
		{
			deferred = getScheduleForRoute(mStartingPoint,mStartingTime, route, mStartingWaypointIndex,getScheduleParameters());
		}
		return deferred;
	}


	/**
	 * Collects route indices, not schedule indices, of points in any state but Desactivated.
	 */
	public Vector<Integer> getIndexToShow() {
		Vector<Integer> toShow = new Vector<Integer>();
		if(schedule != null)
		{
			for (int i = 0; i < schedule.size(); i++) 
			{
				if(SchedulePoint.ScheduleState.toShow(schedule.get(i).getState()))
				{
					toShow.add(schedule.get(i).getIndexOnRoute());
				}			
			}
		}
		return toShow;
	}
	
	/**
	 * Route indices before the start report Desactivated; later ones must fall within the
	 * schedule.
	 */
	public SchedulePoint.ScheduleState getStateFromRouteIndex(int wayPointIndex)
	{
		SchedulePoint.ScheduleState state;
		if(wayPointIndex < mStartingWaypointIndex)
		{
			state = SchedulePoint.ScheduleState.Desactivated;
		}
		else
		{
			int myIndex = (wayPointIndex-mStartingWaypointIndex);
			state = schedule.get(myIndex).getState();
		}
		return state;		
	}
	
	/**
	 * Takes a schedule index, unlike the route-index methods around it.
	 */
	public SchedulePoint get(int schedulePointIndex) {
		return schedule.get(schedulePointIndex);
	}

	/**
	 * Flips activation and keeps the lock part: Activated and Desactivated swap, as do
	 * Lock_Activated and Lock_Desactivated.
	 */
	public void changeStateFromRouteIndex(int wayPointIndex) {
		if(wayPointIndex >= mStartingWaypointIndex)
		{

			SchedulePoint.ScheduleState state = getStateFromRouteIndex(wayPointIndex);
			int myIndex = (wayPointIndex-mStartingWaypointIndex);
			if(state==SchedulePoint.ScheduleState.Activated)
			{
				schedule.get(myIndex).setState(SchedulePoint.ScheduleState.Desactivated);
			}
			else if(state==SchedulePoint.ScheduleState.Desactivated)
			{
				schedule.get(myIndex).setState(SchedulePoint.ScheduleState.Activated);			
			}
			else if(state==SchedulePoint.ScheduleState.Lock_Activated)
			{
				schedule.get(myIndex).setState(SchedulePoint.ScheduleState.Lock_Desactivated);			
			}
			else
			{
				schedule.get(myIndex).setState(SchedulePoint.ScheduleState.Lock_Activated);			
			}
			
		}		
	}


}
