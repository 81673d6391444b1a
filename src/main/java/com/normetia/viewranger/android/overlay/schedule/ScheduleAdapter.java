/*
 * Feeds a sticky-header list with one row per scheduled waypoint of the active route, plus a
 * header button bar. The constructor, refreshList and setSchedule go through updateData, which
 * picks the planned and current schedules. getCount, getRealPosition and loadInfo then read them
 * to map list rows to route indices and fill each GlobalView with name, icon, planned time,
 * distance to the next row and on-time status. When no planned schedule exists a single button row
 * is shown instead. getHeaderView builds the ButtonBar, and onHeaderIsSticky shows its button row
 * only while the header is stuck.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.android.overlay.routescheduling.SchedulePoint;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.android.wizard.followroute.OneStickyListHeaderAdapter;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleAdapter extends OneStickyListHeaderAdapter{
	private Context mContext;
	ScheduleInterface mInterface;
	VRBitmapCache mBitmapCache;
	VRRoute mRoute;
	/**
	 * Planned schedule that drives row mapping and times; null means the list shows only the
	 * schedule button row.
	 */
	VRRouteSchedule mPreSchedule;
	/**
	 * Schedule used for the "arrived at" and "predicted arrival" texts; updateData only replaces
	 * it in the non-enforced branch.
	 */
	VRRouteSchedule mCurrentSchedule;
	VRRouteSchedule mEnforceSchedule = null;
	/**
	 * Set by getCount and read by getView, so getView relies on getCount having run for the
	 * current data.
	 */
	boolean isEmpty = false;
	boolean isEnforce = false;
	boolean isUpdateMode = false;
	
	/**
	 * Callbacks to the host: settings flags, the active route and the button handlers.
	 */
	public interface ScheduleInterface{
		boolean emergencyCalls();
		void setEmergencyCalls(boolean emergencyCalls);
		boolean showAll();
		void setShowAll(boolean all);
		Double flatSpeedInMps();
		void setFlatSpeedInMps(double speedMps);
		int getRouteCategoryId();
		void setRouteCategoryId(int id);
		VRRoute getActiveRoute();
		void actionScheduleButtonClicked();
		void actionSettingsClicked();
	};
	ButtonBar mHeaderView = null;
	boolean mHeaderStuckOnTop = false;
	
	public ScheduleAdapter(Context context, VRBitmapCache vrBitmapCache, ScheduleInterface _interface, VRRouteSchedule enforceSchedule, boolean enforce, boolean updateMode){
		mContext = context;
		mInterface = _interface;
		mBitmapCache = vrBitmapCache;
		mEnforceSchedule = enforceSchedule;
		mRoute = mInterface.getActiveRoute();
		isEnforce = enforce;
		isUpdateMode = updateMode;
		updateData(enforce);
	}
	
	@Override
	public int getCount(){
		int count = 0;
		isEmpty = false;
		if (mRoute != null){
			if (mPreSchedule == null){
				//Show empty schedule
				count = 1;	
				isEmpty = true;
			}else{
				// One row more than the waypoints shown, for the starting-location row: a
				// 5-waypoint route in show-all mode gives 6 rows, and an index list of 3 entries
				// gives 4.
				count = (mInterface.showAll()) ? (mRoute.getRouteArrayBlocking().size() + 1) : (mPreSchedule.getIndexToShow().size() + 1);
			}	
		}
		return count;
	}

	@Override
	public VRUserMarkerPoint getItem(int position){
		// Indexes the route directly, so callers pass a route index from getRealPosition, not a
		// list row.
		return mRoute.getRouteArrayBlocking().get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}
	
	/**
	 * Maps a list row to a route index, with -1 for the starting-location row. In show-all mode
	 * with starting WP 2, rows 0,1,2,3,4 map to 0,1,-1,2,3. In filtered mode with index list
	 * [0,3,5] and starting WP 3, rows 0,1,2,3 map to 0,-1,3,5. Rows at or past the list size take
	 * the last entry, and other rows take the previous entry. Without a planned schedule the row
	 * is returned unchanged.
	 */
	public int getRealPosition(int position){
		if(mPreSchedule != null){
			int returnPosition = 0;
			if (mInterface.showAll())
				if (position == mPreSchedule.getStartingWP())
					return -1;
				else if (position > mPreSchedule.getStartingWP())
					return position-1;
				else
					return position;
			else{
				if (position >= mPreSchedule.getIndexToShow().size()){
					returnPosition = mPreSchedule.getIndexToShow().get(mPreSchedule.getIndexToShow().size() - 1);
					return returnPosition;
				}else{
					int wp = mPreSchedule.getIndexToShow().get(position);
					if (wp == mPreSchedule.getStartingWP())
						return -1;
					
					if (position<=0){
						returnPosition = mPreSchedule.getIndexToShow().get(0);
					}else{
						returnPosition = mPreSchedule.getIndexToShow().get(position -1);
					}
				}
			}
			return returnPosition;	
		}
		return position;
	}
	
	/**
	 * True for the row whose leg is being travelled: its index is before the navigator's target
	 * waypoint and the next row's index is at or after it. The start row's -1 counts as before any
	 * target.
	 */
	public boolean showPositionInExpectedView(int position){
		return (getRealPosition(position) < VRNavigator.getInstance().getIndexOfTargetWaypoint()
				&& getRealPosition(position + 1) >= VRNavigator.getInstance().getIndexOfTargetWaypoint());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		View view;

		if( isEmpty ){
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.schedule_button, parent, false);
			Button actionButton = (Button) view.findViewById(R.id.action_button);
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if( mInterface != null )
						mInterface.actionScheduleButtonClicked();
				}
			});
		}else{
			GlobalView globalView;

			// Only a GlobalView is reused, so the empty-state button view is never bound as a
			// waypoint row.
			if( convertView != null &&  ( convertView instanceof GlobalView )){
				globalView = (GlobalView) convertView;
				view = globalView;
			}else{
				globalView = new GlobalView(mContext, mBitmapCache);
				view = globalView;
			}

			loadInfo(globalView, position);
			
			// Toggles the planned schedule's state for this row's route index and redraws. The
			// final position is captured per bind, so a recycled view gets a fresh listener each
			// time.
			if (mEnforceSchedule != null){
				globalView.waypointView.alarm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int i = getRealPosition(position);
						mPreSchedule.changeStateFromRouteIndex(i);
						ScheduleAdapter.this.notifyDataSetChanged();
					}
				});
				
			} else {
				globalView.waypointView.alarm.setBackgroundDrawable(null);
			}
			
			//Set colors if is first or last
			//First
			if( position == 0 ){
				globalView.setPosition(true, position == getCount() - 1);
				//Last
			}else if(( position == getCount() - 1 )){
				globalView.setPosition(false, true);
			}else{
				globalView.setPosition(false, false);
			}
		}

		return view;
	}
	
	/**
	 * Without a forced schedule, builds new VRRouteSchedule objects from the keeper's planned and
	 * current schedules. Otherwise it uses mEnforceSchedule as is, and a null there gives the
	 * empty button row.
	 */
	private void updateData( boolean enforce ){
		mRoute = mInterface.getActiveRoute();
		
		if( mEnforceSchedule == null && !enforce  ){	
			VRRouteSchedule s = VRRouteScheduleKeeper.getInstance().getPreSchedule();
			VRRouteSchedule cS = VRRouteScheduleKeeper.getInstance().getCurrentSchedule();
			
			if (s == null)
				mPreSchedule = null;
			else
				mPreSchedule = new VRRouteSchedule(s);
			
			if (cS == null)
				mCurrentSchedule = null;
			else
				mCurrentSchedule = new VRRouteSchedule(cS);
		}else{
			mPreSchedule = mEnforceSchedule;
		}
	}
	
	/**
	 * Must be called after the keeper's schedules change, since the adapter holds its own schedule
	 * objects.
	 */
	public void refreshList(boolean scheduleEnforced){
		updateData(scheduleEnforced);
		notifyDataSetChanged();
	}
	
	/**
	 * Binds one row. Visibility, image and text are reset first because recycled views keep state
	 * from their previous row.
	 */
	public void loadInfo(GlobalView view, int position){
		
		int lengthType = VRMapDocument.getDocument().getLengthType();
		// "kk" is the 1–24 hour field, so midnight prints as 24:00.
		SimpleDateFormat df = new SimpleDateFormat("kk:mm");

		view.expected.setVisibility(View.VISIBLE);
		view.waypointView.time.setVisibility(View.VISIBLE);
		view.waypointView.setAlarmEnabled(null);
		
		int index = getRealPosition(position);
		
		view.expected.setImage(null);
		view.expected.secondLine.setText("");
		// Start row: shows the schedule's starting time, and the distance along the route from the
		// starting point to the next row's waypoint; it is always drawn as passed.
		if (index == -1){
			final long dateToBeReached = mPreSchedule.getStartingTime();
			final long dateToNextBeReached = mPreSchedule.getScheduledTime(getRealPosition(position + 1));
			
			if(getRealPosition(position) < VRNavigator.getInstance().getIndexOfTargetWaypoint() );
			boolean currentLocation = showPositionInExpectedView(position);
			double distance = 0;
			distance = Math.abs(mRoute.getLengthFromPositionToWaypointAlongRoute(mPreSchedule.getStartingPoint(), mRoute.getRouteArrayBlocking().get(getRealPosition(position + 1) )));
			long timeDifference = dateToNextBeReached - dateToBeReached;
			
		
			view.waypointView.name.setText(mContext.getResources().getString(R.string.my_location));
			view.waypointView.hideAlarm();
			
			
			view.expected.setPassed(true);
			view.waypointView.setPassed(true);
			view.expected.setImage(R.drawable.schedule_car, (currentLocation) ? mBitmapCache : null );
			view.expected.firstLine.setText(VRUnits.writeLengthToString(distance,lengthType, true));
			
			
			view.waypointView.time.setText(df.format(new Date(mPreSchedule.getStartingTime())));
			view.waypointView.setStartLocationImage();
		}else{	
			boolean passed;
			// A waypoint counts as passed when its route index is before the navigator's current
			// target.
			if(getRealPosition(position) < VRNavigator.getInstance().getIndexOfTargetWaypoint() )
				passed = true;
			else
				passed = false;
			
			boolean currentPosition = showPositionInExpectedView(position);
			
			VRUserMarkerPoint currentPOI = getItem(getRealPosition(position));
			view.expected.setImage(R.drawable.schedule_car, (currentPosition) ? mBitmapCache : null );
			view.expected.setPassed(passed);
			view.waypointView.setPassed(getRealPosition(position) < VRNavigator.getInstance().getIndexOfTargetWaypoint());
			view.waypointView.name.setText(VRPopupSelectedObjectCommon.getWaypointDesciption(mContext.getApplicationContext(), currentPOI, getRealPosition(position)));
			Bitmap bitmap = mBitmapCache.getVRIconAndCache(mContext.getApplicationContext(), currentPOI.getIconName(), 1, true, false , true);
			
			if (bitmap == null || (( currentPOI.getIconName().toLowerCase().equals("mrkr_empty") && (position != getCount() -1 || currentPOI.getIconName().toLowerCase().equals("default") && currentPOI.getIconName().equals("dot")))))
				view.waypointView.setDefaultImage(( position == getCount() -1 ));
			else
				view.waypointView.setImage(bitmap);
				
			//Set Time if applicable
			final long dateToBeReached = mPreSchedule.getScheduledTime(getRealPosition(position));
			final long dateForAlarm = mPreSchedule.getScheduledTime(getRealPosition(position));
			// A non-positive scheduled time means the point has no time: the time is hidden, the
			// alarm is hidden and the leg view is removed.
			if (dateToBeReached <= 0 && dateForAlarm <= 0){
				view.waypointView.time.setVisibility(View.INVISIBLE);
				view.waypointView.hideAlarm();
				view.expected.setVisibility(View.GONE);
			} else {
				
				String time = df.format(new Date(dateToBeReached));
				String alarmTime = df.format(new Date(dateForAlarm));
				view.waypointView.time.setText(time);
				
				String tmp = null;
				// The alarm time is passed on only when the point's state is active; otherwise
				// setAlarmIfEnable gets null.
				if (SchedulePoint.ScheduleState.isActivate(mPreSchedule.getStateFromRouteIndex(getRealPosition(position))))
					tmp = alarmTime;
				setAlarmIfEnable(view, tmp);
			}
			 
			
			//if is not latest WP calculate distance to next
			if( position != getCount()-1 
					&& mPreSchedule != null){
				// Leg length between this row's route index and the next row's; the last row has
				// no leg, so its view is removed.
				double distance = Math.abs(mRoute.getLengthBetween(getRealPosition(position), getRealPosition(position + 1)));
				view.expected.firstLine.setText(VRUnits.writeLengthToString(distance, lengthType, true));
			}else
				view.expected.setVisibility(View.GONE);
			
			if (mCurrentSchedule != null){
				String timeExpect = "";
				int mode = VRWaypointScheduleView.MODE_PAST_TIME;
				long time = mCurrentSchedule.getTimeArrivedAtWP(getRealPosition(position));
				// A passed point, or one with a recorded arrival, is shown in past mode, with
				// empty text when no arrival time exists.
				if (passed || time > 0){
					if (time <= 0)
						timeExpect = "";
					else
						timeExpect = "arrived at " + df.format(new Date(time));
					
					mode = VRWaypointScheduleView.MODE_PAST_TIME;
				}else{
					long timeCurrent = mCurrentSchedule.getScheduledTime(getRealPosition(position));
					long timePreSchedule = mPreSchedule.getScheduledTime(getRealPosition(position));
				
					// If either time is negative, mode stays MODE_PAST_TIME.
					if (timeCurrent >= 0 && timePreSchedule >= 0){
						//Check whether the waypoint is still reached on time
						String preDate = df.format(new Date(timePreSchedule));
						String currentDate = df.format(new Date(timeCurrent));
						
						// Compared at minute resolution: planned 10:15:20 and current 10:15:50
						// both print 10:15 and count as on time, while current 10:16:05 is not on
						// time.
						if( (currentDate != null && preDate != null &&  currentDate.equals(preDate)) || timeCurrent <= timePreSchedule ){
							mode =  VRWaypointScheduleView.MODE_ON_TIME;
							
						}else
							mode = VRWaypointScheduleView.MODE_NOT_ON_TIME;
					}
					
					// Predicted text needs both times strictly positive, so a zero time gives a
					// mode but no text.
					if (timeCurrent > 0 && timePreSchedule > 0)
						timeExpect = "predicted arrival: " + df.format(new Date(timeCurrent));
					else
						timeExpect = "";
				}
				view.waypointView.setTimeExpectedText(timeExpect, mode);
			}
		}
	}
	
	/**
	 * Stores the schedule and forces the enforced branch of updateData.
	 */
	public void setSchedule( VRRouteSchedule schedule ){
		mEnforceSchedule = schedule;
		refreshList(true);
	}
	
	/**
	 * The emergency-calls flag decides whether the alarm is shown at all; a null time is passed
	 * through as it is.
	 */
	public void setAlarmIfEnable( GlobalView view, String alarmTime ){
		if( !mInterface.emergencyCalls() )
			view.waypointView.hideAlarm();
		else
			view.waypointView.setAlarmEnabled(alarmTime);
	}

	@Override
	public View getHeaderView(View convertView, ViewGroup parent){
		// A new ButtonBar is built on each call and replaces mHeaderView, so sticky changes apply
		// to the latest header; the last argument tells it whether an enforced schedule exists.
		mHeaderView = new ButtonBar(mContext);
		mHeaderView.init(mBitmapCache, this, mRoute, mPreSchedule, mInterface, mEnforceSchedule != null);
		updateHeaderviewLayout();
		return mHeaderView;
	}
	
	private void updateHeaderviewLayout(){
		// The first child holds the set of buttons and is visible only while the header is stuck
		// on top.
		View theSetButtonsView = mHeaderView.getChildAt(0);
		if( mHeaderStuckOnTop ){
			if(theSetButtonsView.getVisibility() != View.VISIBLE)
				theSetButtonsView.setVisibility(View.VISIBLE);
		}else{
			if(theSetButtonsView.getVisibility() != View.GONE)
				theSetButtonsView.setVisibility(View.GONE);
		}
		mHeaderView.setStuckOnTop(mHeaderStuckOnTop);
	}
	
	@Override
	public void onHeaderIsSticky(boolean isSticky){
		// Stored even before a header exists, so getHeaderView applies it when the header is
		// built.
		mHeaderStuckOnTop = isSticky;
		if( mHeaderView != null )
			updateHeaderviewLayout();
	}
}
