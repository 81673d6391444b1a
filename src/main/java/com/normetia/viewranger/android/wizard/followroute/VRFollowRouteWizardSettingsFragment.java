/*
 * Shows the follow-route wizard's settings page: the route name, three check boxes and a button
 * that opens the schedule page. The check boxes control map lock, the waypoint alarm and the
 * off-track alarm, and they write straight into the shared VRFollowRouteWizardState. The page also
 * has a summary box describing the schedule. Only the summary box follows later changes: the
 * fragment observes the state between onCreateView and onDestroyView, and each change reruns
 * updateScheduleBoxInfo on the UI thread. The check boxes are set from the state just once, when
 * the view is built.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragment;
import com.normetia.viewranger.android.controls.SettingsCheckBoxView;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRouteCategory;

import java.util.Observable;
import java.util.Observer;

import org.osito.androidpromise.deferred.Task;

public class VRFollowRouteWizardSettingsFragment extends VRFragment implements Observer{

	View view;
	VRFollowRouteWizardState mState; 
	/**
	 * Created in the constructor and used for every icon on this page.
	 */
	VRBitmapCache mBitmapCache;
    
	public static VRFollowRouteWizardSettingsFragment newInstance(VRFollowRouteWizardState state) {
		VRFollowRouteWizardSettingsFragment f = new VRFollowRouteWizardSettingsFragment(state);
		return f;
	}
	
	public VRFollowRouteWizardSettingsFragment(VRFollowRouteWizardState state) {
		mState = state;
		mBitmapCache = new VRBitmapCache();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.wizard_followroute_settings, container, false);
		
		TextView routeNameView = (TextView)view.findViewById(R.id.settings_route_name);
		routeNameView.setText(mState.getRoute().getName());
		
		LinearLayout settingsLayout = (LinearLayout)view.findViewById(R.id.settings_contains);
		
		SettingsCheckBoxView lockMap = new SettingsCheckBoxView(getActivity());
		// Checked before the listener is attached, so setting the initial value never reaches the
		// listener or writes back into the state.
		lockMap.setChecked(mState.isLockMapScrolling());
        lockMap
        .setTitle(R.string.followroute_lock_map_title)
        .setTitleIconResource(R.drawable.ic_follow_lock_map, mBitmapCache)
        .setSummary(R.string.followroute_lock_map_summary)
        .showSeperatorBottom();
		lockMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton aBox, boolean aChecked) { 
				mState.setLockMapScrolling(aChecked);
			}
		});
        
		settingsLayout.addView(lockMap);
		
		SettingsCheckBoxView alarmAtWaypoint = new SettingsCheckBoxView(getActivity());
		alarmAtWaypoint.setChecked(mState.isAlarmNextWaypoint());
		alarmAtWaypoint.setTitle(R.string.followroute_waypoint_alarm_title)
		.setTitleIconResource(R.drawable.ic_follow_alarm, mBitmapCache, 2.f)
		.setSummary(R.string.followroute_waypoint_alarm_summary)
		.showSeperatorBottom();
		
		alarmAtWaypoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aBox, boolean aChecked) {
				mState.setAlarmNextWaypoint(aChecked);
			}
		});
		
		settingsLayout.addView(alarmAtWaypoint);
		
		SettingsCheckBoxView alarmOffTrackView = new SettingsCheckBoxView(getActivity());
		alarmOffTrackView.setChecked(mState.isAlarmOffTrack());
		alarmOffTrackView.setTitle(R.string.followroute_off_track_alarm_title)
		.setTitleIconResource(R.drawable.ic_follow_alarm, mBitmapCache, 2.f)
		.setSummary(R.string.followroute_off_track_alarm_summary)
		.showSeperatorBottom();
		
		alarmOffTrackView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aBox, boolean aChecked) {
				mState.setAlarmOffTrack(aChecked);
			}
		});
		
		settingsLayout.addView(alarmOffTrackView);
		
		Button scheduleButton = (Button)view.findViewById(R.id.schedule_button);
		// getCompoundDrawables returns four slots (left, top, right, bottom) with null for empty
		// ones. Each icon present is tinted white with SRC_ATOP, which keeps its shape but
		// replaces its colour.
		Drawable[] drawables = scheduleButton.getCompoundDrawables();
		for(Drawable drawable : drawables) {
			if(drawable != null)
				drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		}
		
		scheduleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the page is hosted by any other activity, the button does nothing.
				if (getActivity() instanceof VRFollowRouteWizardActivity)
                    ((VRFollowRouteWizardActivity) getActivity()).openSchedulePage();
			}
		});
		
		
		// updateScheduleBoxInfo looks up views under view, so it must run after the layout is
		// inflated. Held strongly so that onDestroyView can remove it again.
		mState.addObserver(this, false);
		updateScheduleBoxInfo();
		return view;
	}

	@Override
	public void onDestroyView() {
		// A state change after this would refresh a view that is gone, maybe with no activity.
		mState.deleteObserver(this);
		super.onDestroyView();
	}
	
	/**
	 * Looks up views under view, so it needs onCreateView to have run first. Without a schedule,
	 * the speed and finish lines show their unset texts.
	 */
	private void updateScheduleBoxInfo() {
		TextView emergencyCallTextView = (TextView)view.findViewById(R.id.box_ec_text);
    	if(mState.isEmergencyCalls()){
    		emergencyCallTextView.setText(R.string.followroute_emergency_calls_on);
    	} else {
    		emergencyCallTextView.setText(R.string.followroute_emergency_calls_off);
    	}

    	TextView flatSpeedText = (TextView)view.findViewById(R.id.box_speed_text);
    	
    	// The icon is set when the lookup finishes on the main thread; an unknown category leaves
    	// whatever image was already there.
    	VRRouteCategoriesMgr.getInstance().getCategoryForIdAsPromise(mState.getRouteCategoryId()).
    	thenOnMainThread(new Task<VRRouteCategory>(){

			@Override
			public void run(VRRouteCategory aResult) {
				if(aResult != null){
					VRImageView imgview = (VRImageView) view.findViewById(R.id.activity_img);
					imgview.setImageWithUrl(aResult.getIconUrl(), mBitmapCache);
				}
			}
    		
    	});  	
    	
    	TextView expectedFinishText = (TextView)view.findViewById(R.id.box_expected_text);
    	VRRouteSchedule schedule = mState.getSchedule();
    	if(schedule != null) {
	    	final String speedText = schedule.getScheduleParameters().flatSpeedMps == null ? "?" :
	    		VRUnits.writeSpeedMetresPerSecondToString(
	                    schedule.getScheduleParameters().flatSpeedMps, 							
	                    VRMapDocument.getDocument().getLengthType(), true, 1);                          					
	    	// The resource's %s is replaced by plain text substitution, not String.format, with
	    	// the bolded speed, and the result is parsed as HTML.
	    	flatSpeedText.setText(Html.fromHtml(getActivity().getString(R.string.followroute_flat_speed).replace("%s", "<b>" + speedText + "</b>")));
			
	    	// The scheduled time at the index equal to the route's point count, minus the starting
	    	// time. For example, a start of 1,000,000 and a scheduled time of 6,400,000 give
	    	// 5,400,000, which timeToText turns into text.
	    	long expectedTimeMillis = schedule.getScheduledTime(mState.getRoute().getNumberRoutePoints()) - schedule.getStartingTime();
	    	
			String expectedTime = VRUnits.timeToText(expectedTimeMillis);
			// The resource's $1 token is swapped for the time text.
			expectedFinishText.setText(getResources().getString(R.string.followroute_expected_finish).replace("$1", expectedTime));
    	} else {
    		flatSpeedText.setText(getResources().getString(R.string.followroute_flat_speed_unset));
    		expectedFinishText.setText(getResources().getString(R.string.followroute_expected_finish_unset) );
    	}
	}

	@Override
	public void onLocationServiceConnected() {}

	@Override
	public void update(Observable observable, Object data) {
		// update runs on whichever thread changed the state, so the summary box is refreshed on
		// the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateScheduleBoxInfo();
			}
		});
	}
}
