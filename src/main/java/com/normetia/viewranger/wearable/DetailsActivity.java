/*
 * Shows a one-row pager of detail pages chosen from the notification model's navigation and
 * track-recording flags, and closes itself instead of rebuilding when those flags change. onCreate
 * picks a mode and builds the adapter; if the mode yields no pages, the activity finishes at once.
 * Touches on the pager restore brightness, keep the screen on and queue a delayed handler message.
 * That message dims the screen once six seconds pass without a touch. A long press anywhere shows
 * the dismiss overlay, and onStop puts the saved brightness back.
 */
package com.normetia.viewranger.wearable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.view.GestureDetectorCompat;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.model.VRNotificationModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Observable;
import java.util.Observer;

public class DetailsActivity extends VRAbstractWearableActivity implements Observer, View.OnTouchListener {

	private static final String TAG = "VRWearable";
	
	
	private DismissOverlayView mDismissOverlayView;

	private DetailsGridPagerAdapter mGridPagerAdapter;
	
    private MyGridViewPager mGridViewPager;

    private GestureDetectorCompat mGestureDetector;
    
    GoogleApiClient mGoogleApiClient = null;
    
    boolean initialized = false;
    

    

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onCreate");
        }
        setContentView(R.layout.main_activity2);
        VRBackgroundService.startService();
        
		mDismissOverlayView = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        mGestureDetector = new GestureDetectorCompat(this, new LongPressListener());
        // Must run before the mode is chosen, because it sets mNotificationModel and registers
        // this activity as its observer.
        init();
        
		String message = "";
        if (getIntent()!=null && getIntent().getAction()!=null) {
        	message = getIntent().getAction();
        }
		
		// For example, navigating while recording gives MODE_TRACKING_NAVIGATION (four pages).
		// Neither flag gives MODE_NONE, whose column count is 0, so the activity finishes.
		int startupMode = DetailsGridPagerAdapter.MODE_NONE;
		
		if (mNotificationModel!=null) {
			if (mNotificationModel.isNavigating() && mNotificationModel.isTrackRecording()) {
				startupMode = DetailsGridPagerAdapter.MODE_TRACKING_NAVIGATION;
			} else if (mNotificationModel.isNavigating()) {
				startupMode = DetailsGridPagerAdapter.MODE_NAVIGATION;
			} else if (mNotificationModel.isTrackRecording()) {
				startupMode = DetailsGridPagerAdapter.MODE_TRACKING;
			}
		}
        
        mGridPagerAdapter = new DetailsGridPagerAdapter(this, getFragmentManager(),startupMode);
        
        if (mGridPagerAdapter.getColumnCount(0) == 0) {
        	finish();
        } else {
			
			mGridViewPager = (MyGridViewPager) findViewById(R.id.gridviewpager);
			mGridViewPager.setOnTouchListener(this);
			mGridViewPager.setAdapter(mGridPagerAdapter);
			
			
			// Static and starting at -1, so it keeps the highest brightness seen across instances.
			// A value of -1 in screenBrightness means no override, handing brightness back to the
			// system setting.
			originalScreenBrightness = Math.max(originalScreenBrightness, getWindow().getAttributes().screenBrightness);
			screenOnAndSetTimer();
			
			// Built only when the pager has pages, so this field stays null after an early finish.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
	}

	static float originalScreenBrightness = -1;
	static long TIME_TO_DIM = 6*1000;
	
	private void screenOnAndSetTimer() {
		
		// The handler compares against this timestamp, so every touch pushes the dim time back.
		mScreenTouchTimestamp = System.currentTimeMillis();
		
		mGridViewPager.setKeepScreenOn(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = originalScreenBrightness;
		getWindow().setAttributes(lp);
		
		// Every call queues another message, and earlier ones still fire. For touches at t=0 and
		// t=4000, the first message fires at 6000 with 2000 ms elapsed and is ignored; the second
		// fires at 10000 with 6000 ms elapsed and dims.
		mHandler.sendEmptyMessageDelayed(1, TIME_TO_DIM);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		screenOnAndSetTimer();
		// Returning false leaves the event to the pager, so swipes still work.
		return false;
	}

		
    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            mDismissOverlayView.show();
        }
    }

    private void init() {
    	// The null check keeps the observer from being registered twice.
    	if (mNotificationModel==null) {
    		mNotificationModel = VRNotificationModel.getInstance();
    		mNotificationModel.addObserver(this);
    	}
	}
    
    VRNotificationModel mNotificationModel = null;
    
    @Override
    public void onResume() {
    	super.onResume();
    };
    
    @Override
    public void onDestroy() {
    	// mNotificationModel is always set by init() in onCreate, so it is non-null here.
    	mNotificationModel.delObserver(this);
    	super.onDestroy();
    };
    
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onStop() {
		
		// Undoes any dimming so the dimmed level does not outlast the activity.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = originalScreenBrightness;
		getWindow().setAttributes(lp);
		
		super.onStop();
	}


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first. If it consumes the event, the views never
        // receive it.
        return mGestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }


    @Override
    public void update(Observable observable, Object data) {
    	
    	// The observer is registered before the adapter exists, so notifications arriving in that
    	// window are ignored.
    	if (mGridPagerAdapter!=null) {
	    	int startupMode = DetailsGridPagerAdapter.MODE_NONE;
	    	int prevMode = mGridPagerAdapter.getMode();
	    	if (mNotificationModel!=null) {
	    		if (mNotificationModel.isNavigating() && mNotificationModel.isTrackRecording()) {
	    			startupMode = DetailsGridPagerAdapter.MODE_TRACKING_NAVIGATION;
	    		} else if (mNotificationModel.isNavigating()) {
	    			startupMode = DetailsGridPagerAdapter.MODE_NAVIGATION;
	    		} else if (mNotificationModel.isTrackRecording()) {
	    			startupMode = DetailsGridPagerAdapter.MODE_TRACKING;
	    		}
	    	}
	    	
	    	// Any change finishes the activity. For example, if navigation stops while recording,
	    	// the new mode MODE_TRACKING differs from MODE_TRACKING_NAVIGATION and the screen
	    	// closes.
	    	if (startupMode==DetailsGridPagerAdapter.MODE_NONE || startupMode!=prevMode) {
	    		finish();
	    	}
    	}
    }
	
	public static class MyGridViewPager extends GridViewPager {
		
		public MyGridViewPager(Context context) {
			super(context);
		}

		public MyGridViewPager(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public MyGridViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		boolean init = false;

	}
    
	// dims the screen once it has been left untouched for TIME_TO_DIM
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed()) return;

             switch (msg.what) {
                case 1: {

	            	// -1 means no touch is pending, either after dimming or before the first
	            	// touch. The 500 ms slack lets a message that fires slightly early still
	            	// count.
	            	if (mScreenTouchTimestamp!=-1  && System.currentTimeMillis()-mScreenTouchTimestamp >= (TIME_TO_DIM-500)) {
	                    mScreenTouchTimestamp = -1;
	                    WindowManager.LayoutParams lp = getWindow().getAttributes();
	                    // Near-minimum brightness. Keep-screen-on is dropped as well, so the
	                    // system may then turn the screen off.
	                    lp.screenBrightness = 0.01f;
	                    getWindow().setAttributes(lp);
	                    
	                    mGridViewPager.setKeepScreenOn(false);
	            	}
                }
                break;
            }
        };
	};

	
    long mScreenTouchTimestamp = -1;


}
