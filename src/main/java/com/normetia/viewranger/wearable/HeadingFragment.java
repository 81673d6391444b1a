/*
 * Shows heading and speed from the GPS model, with dashes while its data is invalid. It also
 * drives a StateLayoutHandler whose button sends the start-track-recording command. Text shrinks
 * on small and on round screens. The fragment observes the GPS, track and notification models
 * between onResume and onPause, and every notification redraws on the UI thread.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.model.VRGPSModel;
import com.normetia.viewranger.wearable.model.VRNotificationModel;
import com.normetia.viewranger.wearable.model.VRTrackModel;

import java.util.Observable;
import java.util.Observer;

public class HeadingFragment extends Fragment implements Observer {
	
	private TextView heading;
	private TextView speed;
	private TextView speedUnit;
	private VRGPSModel mModel = null;
	private VRTrackModel mTrackModel = null;
	private VRNotificationModel mNotificationModel = null;
	
    public static HeadingFragment newInstance() {
            HeadingFragment myFragment = new HeadingFragment();
            return myFragment;
    }
    
    /**
     * Built lazily in onStart because it needs both the view and the host activity. onCreateView
     * resets it so that each new view gets its own handler.
     */
    private StateLayoutHandler mStateLayoutHandler = null;
    private View mView = null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
    	View v = inflater.inflate(R.layout.fragment_heading, container, false);
        heading = (TextView) v.findViewById(R.id.heading);
        speed = (TextView) v.findViewById(R.id.speed);
        speedUnit = (TextView) v.findViewById(R.id.speed_unit);
       
        
        final BoxInsetLayout boxInset = (BoxInsetLayout) v.findViewById(R.id.box);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int minDisplaySize = Math.min(dm.widthPixels, dm.heightPixels);
        // Integer division of pixels by dpi gives whole inches; for example, 320 px at 240 dpi
        // gives 1, so the smaller sizes apply.
        if (minDisplaySize/dm.densityDpi<=200) {
        	//go smaller fonts
            speed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            speedUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        }
        
        ViewTreeObserver obs = boxInset.getViewTreeObserver();
        // Runs after layout, when BoxInsetLayout knows whether the screen is round. It stays
        // registered, so it reapplies the round sizes on every global layout.
        obs.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
                  if (boxInset.isRound()) {
                    speed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    speedUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                  }
             }
        });
        
        mModel = VRGPSModel.getInstance();
        mTrackModel = VRTrackModel.getInstance();
        mNotificationModel = VRNotificationModel.getInstance();
        mStateLayoutHandler = null;
        mView = v;
        return  v;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if (mStateLayoutHandler==null) {
    		Activity activity = getActivity();
    		if (activity!=null) {
		    	// The cast requires the host to be a VRAbstractWearableActivity; any other host
		    	// throws ClassCastException.
		    	mStateLayoutHandler = new StateLayoutHandler(mView,(VRAbstractWearableActivity) activity,((VRAbstractWearableActivity)activity).getGoogleApiClient());
		    	mStateLayoutHandler.setButtonCommandPath("/start_track_recording");
		    	mStateLayoutHandler.setDisabledFooter("");
		    	mStateLayoutHandler.setEnablingFooter("Starting track recorder...");
		    	mStateLayoutHandler.setActivatedMessage("Recording your track");
		    	mStateLayoutHandler.setButtonResource(R.drawable.ic_record);
		    	mStateLayoutHandler.setButtonImageSize(32);
    		}
    	}
    	
    	// Runs in both onStart and onResume, so the view is filled before and after the observers
    	// are attached.
    	update();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// These registrations are paired with the removals in onPause, so updates arrive only
    	// while the fragment is resumed.
    	if (mModel!=null)
    		mModel.addObserver(HeadingFragment.this);
    	if (mTrackModel!=null)
    		mTrackModel.addObserver(HeadingFragment.this);
    	if (mNotificationModel!=null)
    		mNotificationModel.addObserver(HeadingFragment.this);
    	
    	update();
    }
    
 
	private void update() {
		Activity activity = getActivity();
		if (activity!=null) {
			// Observer callbacks are pushed through the UI thread before the views change;
			// runOnUiThread runs the task at once when already on that thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
			        if (!mModel.isValid()) {
			        	heading.setText("-");
				        speed.setText("-");
				        speedUnit.setText("");
			        } else {
			        	
			        	mModel.getAltitude();
			        	mModel.getAltitudeUnit();
			        	
			        	heading.setText(mModel.getHeading());
			        	speed.setText(mModel.getSpeed());
			        	speedUnit.setText(mModel.getSpeedUnit());
			        }
			        
			        if (mStateLayoutHandler!=null) {
			        	if (mNotificationModel.isTrackRecording()) {
			        		
			        		// Data counts as fresh when the GPS model changed within the last
			        		// 30000 ms; a last change 45 s ago gives false.
			        		boolean hasData = System.currentTimeMillis()-mModel.getModificationTime()<30000;
			        		
							mStateLayoutHandler.setActive(true);
							mStateLayoutHandler.setHasData(hasData);
			        	} else {
							// Not recording shows the inactive state, with hasData set true.
							mStateLayoutHandler.setActive(false);
							mStateLayoutHandler.setHasData(true);
			        	}
			        }
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mModel!=null)
			mModel.delObserver(this);
    	if (mTrackModel!=null)
    		mTrackModel.delObserver(this);
    	if (mNotificationModel!=null)
    		mNotificationModel.delObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every observed model routes to the same full redraw, whatever the source or payload.
		update();
	}
}
