/*
 * Shows the latest heart rate as a number beside a heart image that pulses at that rate. While
 * attached to a window, the view listens to the app's sensors holder. Each data update stores the
 * reading, posts the number to the UI and starts the pulse loop if it is not already running. The
 * loop replays the animation once per beat. It stops itself when the view is detached, when the
 * reading goes stale, or when the rate is not positive.
 */
package com.normetia.viewranger.android.sensors.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.sensors.VRBLEDataListener;
import com.normetia.viewranger.android.sensors.VRBLEStatusListener;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;

public class HRView extends LinearLayout implements VRBLEDataListener, VRBLEStatusListener
{
	VRBitmapCache mBitmap = new VRBitmapCache();
	Context mContext;
	ImageView heartImg;
	TextView valueTxt;
	
	/**
	 * Bound to the looper of the thread that builds the view, and drives the pulse loop.
	 */
	Handler handler = new Handler();
	
	VRSensorHRValue lastData = null;
	
	/**
	 * Keeps pulse loops from stacking. It is set while a run is pending and cleared whenever the
	 * loop ends, so the next update can restart the loop.
	 */
	boolean animationRunning = false;
	Animation animFadein;

	private boolean mAttached = false;
	
	
	public HRView(Context context)
	{
		super(context);
		mContext = context;
		RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.hr_view, null, false);
		this.addView(layout);
		
		heartImg = (ImageView) layout.findViewById(R.id.heart_img);
		valueTxt = (TextView) layout.findViewById(R.id.value_txt);
		valueTxt.setText("-");
		
		
		
		animFadein = AnimationUtils.loadAnimation(mContext, R.anim.hr_anim);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
		if (holder != null)
		{
			holder.addBLEDataListener(this);
			holder.addBLEStatusListener(this);
		}
			
		animateView();
		
		// The first beat runs 100 ms after animateView posts it, and by then this flag is already
		// set.
		mAttached = true;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
		if (holder != null)
		{
			holder.removeBLEDataListener(this);
			holder.removeBLEStatusListener(this);

		}
		
		doDestroy();
		mAttached = false;
	}
	
	
	@Override
	public void dataUpdate(VRSensorValue newValue)
	{
		if (newValue == null)
			return;
		
		if (!(newValue instanceof VRSensorHRValue))
			return;
			
		final Double value = ((VRSensorHRValue)newValue).getValue();
		if (value == null)
			return;
			
		try
		{
			lastData = (VRSensorHRValue)newValue;
		}
		catch (Exception e)
		{
			lastData = null;
		}
				
		this.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// intValue truncates, so 72.9 bpm shows as 72.
				if (valueTxt != null)
					valueTxt.setText(""+value.intValue());
			}
		});
		
		animateView();
	}
	
	
	private void animateView()
	{
		if (!animationRunning)
		{
			animationRunning = true;
			handler.postDelayed(animationRunnable, 100);
		}
	}
	
	
	private void doDestroy()
	{
		mBitmap.clearAndRecycle();
	}
	
	

	
	Runnable animationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Detaching ends the loop, so no further beats are posted for a view that is off the
			// window.
			if (!mAttached)
			{
				animationRunning = false;
				return;
			}
			
			if (heartImg != null && animFadein != null)
				if (heartImg.getVisibility() != View.INVISIBLE && 
					lastData != null && lastData.isValidData())
					heartImg.startAnimation(animFadein);
			
			if (lastData != null && lastData.isValidData())
			{
				double bpm = lastData.getValue();
				if (bpm > 0)
				{
					// One beat in milliseconds: 75 bpm gives 800 ms, and 120 bpm gives 500 ms.
					int time = (int) (60000.0 / bpm);
					handler.postDelayed(animationRunnable, time); 
				}
				else
					animationRunning = false;
			}
			else
			{
				// A missing or stale reading (older than 6 s) resets the number to "-" and ends
				// the loop.
				if (valueTxt != null)
					valueTxt.setText("-");
				
				animationRunning = false;
			}
		}
			
	};
	
	
}
