/*
 * Shows the follow-route wizard's schedule page as one sticky-header list built from two sections.
 * The first section holds settings rows for flat speed, activity category and emergency calls. The
 * second is a ScheduleAdapter for the route's schedule. Both sections read and write the shared
 * VRFollowRouteWizardState, either directly or through the ScheduleInterface built in initAdapter.
 * The fragment observes that state from onCreateView until onDestroyView, and each change reruns
 * refreshUI on the UI thread to copy the state into the rows, the schedule adapter and an open
 * speed dialog.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragment;
import com.normetia.viewranger.android.controls.SettingsCheckBoxView;
import com.normetia.viewranger.android.controls.SettingsView;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.overlay.VRRouteCategoryPicker;
import com.normetia.viewranger.android.overlay.schedule.ScheduleAdapter;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.osito.androidpromise.deferred.Task;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VRFollowRouteWizardSchedulerFragment extends VRFragment implements Observer{
	StickyListHeadersListView mListView;
	View view;
	/**
	 * Stays null until initAdapter assigns it, so the speed dialog and the category picker result
	 * both depend on initAdapter having run first.
	 */
	ScheduleAdapter.ScheduleInterface mInterface = null;
	ScheduleAdapter scheduleAdapter;
	VRFlatSpeedDialog speedDialog;
	
	SettingsView flatSpeedView;
	SettingsView routeCategoryView;
	SettingsCheckBoxView emergencyCallView;
	
	VRFollowRouteWizardState mState; 
	/**
	 * Shared by every row icon and by the schedule adapter; onDestroy clears and recycles it.
	 */
	VRBitmapCache mBitmapCache = new VRBitmapCache();
    
	public VRFollowRouteWizardSchedulerFragment(VRFollowRouteWizardState state) {
		mState = state;
	}
	
	public static VRFollowRouteWizardSchedulerFragment newInstance(VRFollowRouteWizardState state) {
		VRFollowRouteWizardSchedulerFragment f = new VRFollowRouteWizardSchedulerFragment(state);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.wizard_followroute_scheduler, container, false);

		mListView = (StickyListHeadersListView) view.findViewById(R.id.sticky_listviewlist);
		VRStickyListHeadersAdapter adapter = initAdapter(mListView);
		mListView.setAdapter(adapter);
		
		// Built after setAdapter because initAdapter is what assigns mInterface; if it were built
		// earlier, the dialog would receive null.
		speedDialog = new VRFlatSpeedDialog(mInterface);
		// Held strongly so that onDestroyView can remove it again.
		mState.addObserver(this, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		// A state change after this would refresh a view that is gone, maybe with no activity.
		mState.deleteObserver(this);
		super.onDestroyView();
	}

	
	/**
	 * Section 0 is the settings rows and section 1 is the schedule. getConfigAdapter runs first,
	 * so the refreshUI call inside it sees scheduleAdapter, speedDialog and mInterface still null.
	 */
	private VRStickyListHeadersAdapter initAdapter(StickyListHeadersListView listView) {
		OneStickyListHeaderAdapter[] adapters = new OneStickyListHeaderAdapter[2];
		
	    adapters[0] = getConfigAdapter();

	    //Configure the schedule adapter
		mInterface = new ScheduleAdapter.ScheduleInterface() {

			// Held inside the anonymous class, so the show-all choice lives only as long as this
			// interface instance and is never written to the wizard state.
			boolean showAll = false;
			@Override
			public boolean showAll() { return showAll; }

			@Override
			public VRRoute getActiveRoute() {	return mState.getRoute(); }	

			@Override
			public void setShowAll(boolean aShowAll) { this.showAll = aShowAll;	}

			@Override
			public boolean emergencyCalls() {return mState.isEmergencyCalls();	}

			@Override
			public void setEmergencyCalls(boolean aEnable) {
				mState.setEmergencyCalls(aEnable);
			}

			@Override
			public Double flatSpeedInMps() { 
				// Boxed so that an unset speed can come back as null instead of a number.
				return mState == null ? null : mState.getSchedule().getScheduleParameters().flatSpeedMps;
			}	

			@Override
			public void setFlatSpeedInMps(final double aSpeedMps) {
				mState.setFlatSpeedMps(aSpeedMps);
			}

			@Override
			public void actionSettingsClicked() {}
	
			@Override
			public void actionScheduleButtonClicked() {
				// Only redraws the schedule rows from the adapter's current data; nothing in the
				// state changes.
				scheduleAdapter.notifyDataSetChanged();
			}

			@Override
			public void setRouteCategoryId(int routeCategoryId) {
				mState.setRouteCategory(routeCategoryId);
			}

			@Override
			public int getRouteCategoryId() {
				return mState.getRouteCategoryId();
			}
		};
		
		// The adapter gets the schedule here at creation, and refreshUI hands it a fresh one
		// through setSchedule after each state change.
		scheduleAdapter = new ScheduleAdapter(getActivity(), mBitmapCache, mInterface, mState.getSchedule(), true, mState.isUpdateMode());
		
	    adapters[1] = scheduleAdapter;
	    VRStickyListHeadersAdapter adapter = new VRStickyListHeadersAdapter(getActivity(), adapters);
	    adapter.registerOnStickyHeaderChangedListener(listView);
		return adapter;
	}
	private ViewListAdapter getConfigAdapter(){
		ArrayList<View> views = new ArrayList<View>(2);

		flatSpeedView = new SettingsView(getActivity());
        flatSpeedView.showSeperatorBottom();
        flatSpeedView.setTitle("Flat speed for schedule").setTitleIconResource(R.drawable.ic_schedule_flat_speed, mBitmapCache, 2.f);
        flatSpeedView.setTitleIconTintColor(-16418759);
        flatSpeedView.setOnClickListener(new View.OnClickListener() {  
			
			@Override
			public void onClick(View view) {
                // Stops a second dialog from stacking on the first when the row is tapped while
                // one is already open.
                if(!speedDialog.isShowing())
                	speedDialog.show(getActivity(), mState.getSchedule());
			}
		});
        
        views.add(flatSpeedView);
        
        // The speed can only be edited once the route has a schedule
        if(mState.getSchedule() == null)
        	flatSpeedView.setEnabled(false);
        
        routeCategoryView = new SettingsView(getActivity());
        routeCategoryView.showSeperatorBottom();
        routeCategoryView.setTitle("Activity");

        routeCategoryView.setTitleIconTintColor(-16418759);
        routeCategoryView.setTitleIconResource(R.drawable.ic_schedule_route_category, mBitmapCache, 2.f);
        routeCategoryView.setSummary(getActivity().getString(R.string.followroute_activity_summary));
        routeCategoryView.setOnClickListener(new View.OnClickListener() {  
			
			@Override
			public void onClick(View view) {

				VRRouteCategoryPicker categoryPicker = new VRRouteCategoryPicker(getActivity());
				// Preselects the state's category, and -1 means none is chosen yet. For example, a
				// state id of -1 with a document track recording category of 7 opens the picker on
				// 7.
				categoryPicker.show(mState.getRouteCategoryId() == -1 ?
						VRMapDocument.getDocument().getTrackRecodingCategoryId() : mState.getRouteCategoryId(),
						false, new VRRouteCategoryPicker.VRRouteCategoryPickerListener() {
						@Override
						public void routeCategoryPickerShowWaitMessage(boolean show) {
						}
						@Override
						public void routeCategoryPickerResult(VRRouteCategory category) {
							// A null result leaves both the row and the state unchanged. Otherwise
							// the row is updated at once rather than waiting for the asynchronous
							// lookup in refreshUI.
							if(category != null) {
								routeCategoryView.setTitleIconResourceWithUrl(category.getIconUrl(), mBitmapCache, 2);
								routeCategoryView.setSummary(category.getName());
								mInterface.setRouteCategoryId(category.getId());
							}
						}
						@Override
						public void routeCategoryPickerDialogFailed() {
						}
				});
			}
		});
        
        views.add(routeCategoryView);
        
        
        emergencyCallView = new SettingsCheckBoxView(getActivity());
        emergencyCallView.setTitle(R.string.followroute_emergency_calls_title);
        emergencyCallView.setTitleIconResource(R.drawable.ic_schedule_emergency_call, mBitmapCache, 2.f);
        emergencyCallView.setTitleIconTintColor(-16418759);
        emergencyCallView.showSeperatorBottom();
        emergencyCallView.setChecked(mState.isEmergencyCalls());
        emergencyCallView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Writes straight to the state instead of going through mInterface; both paths end
				// in mState.setEmergencyCalls.
				mState.setEmergencyCalls(checked);
			}
		});
        
        views.add(emergencyCallView);
        
        // Fills the three rows from the current state; the other members refreshUI touches are
        // still null at this point and are skipped.
        refreshUI();
        
        ViewListAdapter adapter = new ViewListAdapter(getActivity(), views);
        return adapter;
	}

	@Override
	public void onLocationServiceConnected() {}

	/**
	 * Copies the state into every part of the page, so it must stay repeatable: it runs once while
	 * the rows are built and again after each state change.
	 */
	private void refreshUI() {
		if(mState.getSchedule() != null)
        {
            flatSpeedView.setEnabled(true);
        	// A schedule with no flat speed shows "?"; otherwise the speed is written in the
        	// document's length units.
        	String flatSpeedText = mState.getSchedule().getScheduleParameters().flatSpeedMps == null ?
        			"?" : VRUnits.writeSpeedMetresPerSecondToString(
        	                mState.getSchedule().getScheduleParameters().flatSpeedMps, 							
        	                VRMapDocument.getDocument().getLengthType(), true, 1);                          					
        	// The literal token $1 is swapped for the speed wrapped in bold tags before the text
        	// is parsed as HTML.
        	flatSpeedView.setSummary(Html.fromHtml("Your estimated speed is $1".replace(
					"$1",  "<b>" + flatSpeedText + "</b>")));
        }
		
		// The category arrives later on the main thread. An unknown id yields null, and the row
		// then falls back to the default icon and summary.
		VRRouteCategoriesMgr.getInstance().getCategoryForIdAsPromise(mState.getRouteCategoryId())
		.thenOnMainThread(new Task<VRRouteCategory>() {

			@Override
			public void run(VRRouteCategory aResult) {
				if(aResult != null) {
					routeCategoryView.setTitleIconResourceWithUrl(aResult.getIconUrl(), mBitmapCache, 2);
					routeCategoryView.setSummary(aResult.getName());
				} else {
					routeCategoryView.setTitleIconResource(R.drawable.ic_schedule_route_category, mBitmapCache, 2.f);
                    routeCategoryView.setSummary(getActivity().getString(R.string.followroute_activity_summary));
				}
					
				
			}
			
		});	
		
		emergencyCallView.setSummary(getActivity().getString(R.string.followroute_emergency_calls_summary));
        emergencyCallView.setChecked(mState.isEmergencyCalls());
        
        // Both are null on the first call from getConfigAdapter, so these checks let that call
        // pass.
        if(scheduleAdapter != null)
        	scheduleAdapter.setSchedule(mState.getSchedule());
        
        // Only an open dialog is updated; a closed one is given the current schedule when the flat
        // speed row next calls show.
        if(speedDialog != null && speedDialog.isShowing())
        	speedDialog.setSchedule(mState.getSchedule());
        
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// update runs on whichever thread changed the state, so the refresh is posted to the UI
		// thread, where views may be changed.
		getActivity().runOnUiThread(new Runnable() { 
		      public void run() { 
		    	  refreshUI(); 
		      } 
		}); 
	}
	

	/**
	 * Serves a fixed list of prebuilt views. getView ignores convertView and returns the same
	 * instance for a position each time, so the rows keep their listeners and checked state. Every
	 * header is a blank View.
	 */
	private static class ViewListAdapter extends OneStickyListHeaderAdapter {
	    Context mContext;
	    List<View> mViews;
	    
	    public ViewListAdapter(Context context, List<View> views) {
	        mContext = context;
	        mViews = views;
	    }
	    @Override
	    public int getCount() {
	        return mViews.size();
	    }
	    @Override
	    public Object getItem(int position) {
	      return mViews.get(position);
	    }
	    @Override
	    public long getItemId(int position) {
	      return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      
	      return mViews.get(position);
	    }
	    @Override
	    public View getHeaderView(View convertView, ViewGroup parent) {
	        return new View(mContext);
	    }
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cached icons are freed only once the fragment itself ends, after its view has
        // already gone.
        mBitmapCache.clearAndRecycle();
    }
}
