/*
 * Feeds positions from the Android LocationManager into the VRGPSHolder base class. onStartup
 * starts a private looper thread whose handler runs connect, disconnect and poll requests, which
 * doGPSConnect, doGPSDisconnect and doGPSUpdate post to it. Until that thread has created
 * mHandler, those requests send nothing. Connecting first listens to a coarse provider for a quick
 * fix. Once a fix comes from a provider with fine accuracy, it switches to the best fine provider.
 * The LocationListener callbacks turn each Location into a VRGPSPosition through
 * positionFromLocation, which keeps plausibility state across readings. The request flags are
 * shared between the caller's thread, the looper thread and the listener callbacks.
 */
package com.normetia.viewranger.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.location.VRGPSHolder;

import java.util.List;

public class VRAndroidGPSHolder extends VRGPSHolder implements LocationListener,GpsStatus.Listener{
	/**
	 * Values of Message.what that the looper handler switches on.
	 */
	private final static int MSG_DO_CONNECT = 0;
	private final static int MSG_DO_DISCONNECT = 1;
	private final static int MSG_DO_UPDATE = 2;

    /**
     * Zero means updates are never held back by distance moved, only by the minimum time.
     */
    private static final float GPS_MINIMUM_UPDATE_DISTANCE = 0f;
    private int gps_minimum_update_time;
    /**
     * Number of consecutive readings whose time offset may jump by at least
     * GPS_TIME_DELTA_MAX_CHANGE before the jumped offset becomes the new baseline.
     */
    private static final int GPS_MAX_TIME_DELTA_INVALID_COUNT = 10;
    /**
     * A reading is marked inaccurate when its offset from the device clock differs from the stored
     * baseline by 15 s or more.
     */
    public static final long GPS_TIME_DELTA_MAX_CHANGE = 15*1000;

    public static final long ACCURATE_WINDOWS_TIME_MILS = 5000;
    private static final long GPS_COARSE_LAST_LOCATION_PREFERRED_TIME = 5*60*1000;  // if coarse position (i.e. network provider) is this long fresher, use this instead -- mins*60*1000

	/**
	 * When set, suppresses the "not yet valid" toast once, on the next switch to the GPS provider,
	 * and is then cleared.
	 */
	public static boolean disregardNextGPSToast = false;
	
	/**
	 * Created on the looper thread in run(), so it stays null until that thread has started.
	 */
	private Handler mHandler = null;
	private Context mContext = null;
	private String mBestProvider = null;
	private LocationManager mLocationManager = null;
	/**
	 * Set by doGPSConnect. It is cleared by the first location or by a GPS-started event, either
	 * of which then calls onGPSConnect once. While set, MSG_DO_CONNECT also requests coarse
	 * updates.
	 */
	private boolean gps_connect_requested = false;
	/**
	 * True from doGPSConnect until a location arrives from a provider with fine accuracy. While
	 * true, MSG_DO_CONNECT keeps the coarse listener registered.
	 */
	private boolean gps_coarse_required = false;
	private boolean gps_disconnect_requested = false;
	/**
	 * Speed, fix time and clock offset of the previous reading, used by positionFromLocation to
	 * reject implausible values.
	 */
	private double mPreviousSpeedMps = 0.0;
	private long mPreviousPosTimestamp = 0;
	private long mPreviousGPSTimeDelta = 0;
	private int mPreviousGPSTimeDeltaInvalidCount = 0;
	private Handler mMainThreadHandler = null;
	private Thread looperThread = null;

    public VRAndroidGPSHolder(Context context) {
        super();
		mContext = context;
		mBestProvider = null;
		
        try {
			// new Handler() throws on a thread without a Looper. If it fails, run() creates it on
			// the looper thread instead, so toasts are then posted to that thread.
			mMainThreadHandler = new Handler();
		} catch (Exception e) {
		}

		gps_minimum_update_time = context.getResources().getInteger(R.integer.gps_min_time_update);
    }

	/**
	 * Starts the looper thread at most once; looperThread is never reset, so a later call does
	 * nothing.
	 */
	private void initGPSLooperThread()
	{
		if ( looperThread == null )
		{
			final Criteria coarseCriteria = new Criteria();
			coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			coarseCriteria.setBearingRequired(false);
			coarseCriteria.setAltitudeRequired(false);
			coarseCriteria.setSpeedRequired(false);
			coarseCriteria.setPowerRequirement(Criteria.POWER_LOW);
			
			final Criteria fineCriteria = new Criteria();
			fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			fineCriteria.setBearingRequired(true);
			fineCriteria.setAltitudeRequired(true);
			fineCriteria.setSpeedRequired(true);
			fineCriteria.setPowerRequirement(Criteria.POWER_HIGH);
			
			looperThread = new Thread() {
				// Toasts must be shown from a thread with a Looper, so this posts them to
				// mMainThreadHandler. Nothing is shown when that handler is null, and exceptions
				// from the toast are swallowed.
				public void doToastOnMainThread(final int stringId,final int length)
				{
					if ( mMainThreadHandler != null )
					{
						mMainThreadHandler.post(new Runnable(){
							@Override
							public void run() {
								try {
									Toast.makeText(mContext, stringId, length).show();
								}catch(Exception e){}
							}

						});
					}
				}
							
				@Override
				public void run() {
		            // added Looper preparation to async thread so it can handle messages
		            Looper.prepare();
					
					try {
						if ( mMainThreadHandler == null )
						{
							mMainThreadHandler = new Handler();
						}
					}catch(Exception e){}
					
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Every sender passes this holder as obj, so listener is the holder
							// itself.
							LocationListener listener = (LocationListener)msg.obj;
							switch (msg.what) {
							
								case MSG_DO_CONNECT:
									VRDebug.logDebug(2,"SAVE MODE - MSG_DO_CONNECT - only_coarse_mode:"+only_coarse_mode);
									if ( gps_connect_requested )
									{
										String coarseProvider = null;
										// enabledOnly is true, so null means no enabled provider
										// matches the coarse criteria, and no coarse updates are
										// requested.
										coarseProvider = mLocationManager.getBestProvider(coarseCriteria, true);
										if ( coarseProvider != null )
										{
											VRDebug.logDebug(2,"Connecting to coarse location provider: " + coarseProvider);
											mLocationManager.requestLocationUpdates(coarseProvider, gps_minimum_update_time, GPS_MINIMUM_UPDATE_DISTANCE, listener);
										}
									}
									else
									{
										// Only immediately release if a CONNECT request at startup
										// doesn't cause the un-wanted release of a by-now-needed coarse connection,
										// which would lead to a failure to make the 2nd CONNECT in the sequence.
										// Otherwise we do it below
										if ( gps_coarse_required == false )
										{
											// removeUpdates drops every request made for this
											// listener, coarse and fine alike. mBestProvider is
											// cleared so the fine branch below registers again.
											mLocationManager.removeUpdates(listener);
											mBestProvider = null;
										}
									}

									if ( gps_coarse_required == false || only_coarse_mode == false )
									{
										String newBestProvider = mLocationManager.getBestProvider(fineCriteria, true);
										// Unlike getBestProvider above, this list also includes
										// disabled providers that match the fine criteria.
										List<String> bestProviderList = mLocationManager.getProviders(fineCriteria, false);
										
										VRDebug.logDebug(2,"Qeuried best location provider: " + newBestProvider);
										
										if ( newBestProvider != null )
										{
											// It re-registers only when the chosen provider
											// changes, so repeated CONNECT messages do not
											// duplicate requests.
											if ( (mBestProvider==null || !mBestProvider.equals(newBestProvider)))
											{
												VRDebug.logDebug(2,"Connecting to new location provider: " + newBestProvider);
												
												if ( mBestProvider!=null )
												{
													mLocationManager.removeUpdates(listener);
												}
												
												mBestProvider = newBestProvider;
												mLocationManager.requestLocationUpdates(mBestProvider, gps_minimum_update_time, GPS_MINIMUM_UPDATE_DISTANCE, listener);
												
												if ( newBestProvider.equals(LocationManager.GPS_PROVIDER) == false )
												{
													doToastOnMainThread(R.string.q_gps_not_connected,Toast.LENGTH_LONG);
												}
												else {
													boolean toast = true;
													if ( disregardNextGPSToast )
													{
														disregardNextGPSToast = false;
														toast = false;
													}
													if (toast) {
														doToastOnMainThread(R.string.q_not_yet_valid,Toast.LENGTH_LONG);
													}
												}
												
												// If the enabled best provider is not among the
												// fine-criteria providers, it also requests updates
												// from every provider in that list, including
												// disabled ones.
												if ( bestProviderList.contains(newBestProvider) == false )
												{
													for ( int i = 0; i < bestProviderList.size(); i++ )
													{
														VRDebug.logDebug(2,"Listening to disabled provider: " + bestProviderList.get(i));
														mLocationManager.requestLocationUpdates(bestProviderList.get(i), gps_minimum_update_time, GPS_MINIMUM_UPDATE_DISTANCE, listener);
													}
												}
											}
										}
										else
										{
											doToastOnMainThread(R.string.q_no_locn_modules,Toast.LENGTH_LONG);
										}

									}
									break;
							
								case MSG_DO_DISCONNECT:
					                VRDebug.logDebug(2,"GPS behaviour -> Stopping Location updates!");
					                VRDebug.logDebug(2,"Stopping Location updates!");
									// The flag limits onGPSDisconnect to one call per
									// doGPSDisconnect. Location updates were already removed on
									// the caller's thread.
									if ( gps_disconnect_requested )
									{
										gps_disconnect_requested = false;
										onGPSDisconnect();
									}
									
					                break;
							
								case MSG_DO_UPDATE:
					                VRDebug.logDebug(2,"Polling best last known location");
									Location fineLoc = null;
									Location coarseLoc = null;
					                try {
										// enabledOnly is false here, so a provider may be chosen
										// even if it is disabled. An unknown or null provider name
										// makes getLastKnownLocation throw
										// IllegalArgumentException, which is caught below.
										final String fineProvider = mLocationManager.getBestProvider(fineCriteria, false);
										fineLoc = mLocationManager.getLastKnownLocation(fineProvider);

										if ( fineProvider.equals(LocationManager.GPS_PROVIDER) == false )
										{
											doToastOnMainThread(R.string.q_gps_not_connected,Toast.LENGTH_LONG);
										}
									}
									catch (IllegalArgumentException e)
									{
										VRDebug.logDebug(2,"Couldn't find fine location provider.");
									}

									try {
										final String coarseProvider = mLocationManager.getBestProvider(coarseCriteria, false);
										coarseLoc = mLocationManager.getLastKnownLocation(coarseProvider);
									}
									catch (IllegalArgumentException e)
									{
										VRDebug.logDebug(2,"Couldn't find coarse location provider.");
									}
									
									VRGPSPosition newPosition = null;
									
									if ( fineLoc != null )
									{
										if ( coarseLoc != null )
										{
											// both coarse and fine lopcations available:
											// Prefer fine position if it's relatively recent, or else prefer coarse position.
											// This addresses the problem with cold GPS start, where there can be a significant wait for the fix.
											// Give very high priority to finer-grain location.
											if ( fineLoc.getTime() >= coarseLoc.getTime() - GPS_COARSE_LAST_LOCATION_PREFERRED_TIME )
											{
												newPosition = positionFromLocation(fineLoc,true);
											}
											else
											{
												newPosition = positionFromLocation(coarseLoc,true);
											}
										}
										else
										{
											// only fine location available
											newPosition = positionFromLocation(fineLoc,true);
										}
									}
									else
									{
										// coarse (and perhaps fine, but we shouldn't get here in that case) locaitons available
										newPosition = positionFromLocation(coarseLoc,true);
								
									}

									if ( newPosition != null )
									{
					                	onGPSUpdate(newPosition);
									}
									break;
							}

				            super.handleMessage(msg);
				        }
				    };
				    
				    // start the message loop
				    Looper.loop();
				}
			}; // looperThread;
			looperThread.start();
		}
	}
	
	@Override
	protected void doGPSConnect()
	{	
		// Both flags are set before posting so the handler sees them when it runs the connect.
		gps_connect_requested = true;
		gps_coarse_required = true;

		if ( mHandler != null )
		{
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
		}
	}

	@Override
	protected void doGPSDisconnect()
	{
		setTimeGpsHaveBeenDesactivated();
		only_coarse_mode = false;
		gps_disconnect_requested = true;
		
        if ( mLocationManager != null )
	    {	
        	// Removes updates at once on the calling thread. Clearing mBestProvider means the next
        	// connect registers again even with the same provider.
        	mLocationManager.removeUpdates(this);
		}	

		mBestProvider = null; //Make sure we will make a new connection

		if ( mHandler != null )
		{
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_DISCONNECT, this));
		}
	}

	@Override
	protected void doGPSUpdate()
	{
		if ( mHandler != null )
		{
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_UPDATE, this));
		}
	}

	@Override
	public void onStartup()
	{
		VRDebug.logDebug(2,"TURN ON GPS");
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if ( mLocationManager != null )
		{
			// Registers for GPS status events before starting the looper thread. This must run
			// before any do* call can reach a handler.
			mLocationManager.addGpsStatusListener(this);
		}
		initGPSLooperThread();
	}

	@Override
	public void onExit()
	{
		// in order to release thread and handler referenced by looper, need to quit the looper
		if ( mHandler != null && mHandler.getLooper() != null )
		{
			// Quitting the looper lets run() return and the thread end. Messages sent afterwards
			// are not handled, and initGPSLooperThread will not start a new thread.
			mHandler.getLooper().quit();
		}

		if ( mLocationManager != null )
		{
			mLocationManager.removeGpsStatusListener(this);
		}
	}
	
	// Android LocationListener overrides
	@Override
	public void onLocationChanged(Location location)
	{
		VRDebug.logDebug(2,"New Position from " + location.getProvider() + ": " + location);
		
		// The first location after a connect request stands in for the connect event.
		if ( gps_connect_requested )
        {
        	gps_connect_requested = false;
        	onGPSConnect();
        }
        
        VRGPSPosition newPosition = positionFromLocation(location, false);

        if ( newPosition != null )
        {
			//if we need to, make sure we have a valid fine lock, and then remove the network location updater
            if ( gps_coarse_required && only_coarse_mode == false )
        	{
            	// A fix from a fine provider ends the coarse phase. With gps_connect_requested
            	// already cleared, the next MSG_DO_CONNECT removes every request, coarse included,
            	// and registers only the best fine provider.
            	if ( mLocationManager.getProvider(location.getProvider()).getAccuracy() == Criteria.ACCURACY_FINE )
            	{
            		gps_coarse_required = false;
		            if ( mHandler != null )
			        {
	        			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
        			}
            	}
        	}

        	onGPSUpdate(newPosition);
        }
    }
	
	@Override
	public void onProviderDisabled(String provider)
	{
		// Reconnects only when the provider in use is disabled.
		if ( provider.equals(mBestProvider) && mHandler != null )
		{
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Enabling any other provider triggers a new choice, in case it now ranks best.
		if ( provider.equals(mBestProvider) == false && mHandler != null )
		{
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{	
		switch (status) 
		{
			case LocationProvider.AVAILABLE:
			{	
				VRDebug.logDebug(2," Location provider available: " + provider);
				if ( provider.equals(mBestProvider) == false && mHandler != null )
				{
					// If becoming available, make sure that the surrounding code 
					// is defined to cater for a top priority change.
					// If it turns out that a coarse location is being used (while
					// fine location is probably required) then we'll connect to the
					// better fine location here.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
				}
				break;
			}
			
			case LocationProvider.OUT_OF_SERVICE:
			{
				VRDebug.logDebug(2," Location provider out of service: " + provider);
				// Only an outage of the provider in use triggers a reconnect; an outage of another
				// provider is just logged.
				if ( provider.equals(mBestProvider) && mHandler != null )
				{
					// If we've temporarily disconnected, 
					// let's try again...Maybe a different one?
					mHandler.sendMessage(mHandler.obtainMessage(MSG_DO_CONNECT, this));
				}
				
				break;
			}
			
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			VRDebug.logDebug(2," Location provider temp unavailable: " + provider);
			break;
		}		
	}

	/**
	 * Returns null for a null Location or for one within 0.1 degree of 0,0 in both coordinates.
	 * isLast marks a polled last-known fix, which is never marked accurate and carries the
	 * last-known comment.
	 */
	private VRGPSPosition positionFromLocation(Location l, boolean isLast)
	{
		VRGPSPosition position = null;
		if ( l != null )
		{
			double latitude = l.getLatitude();
	        double longitude = l.getLongitude();
	        				
        	// Stays -32000 when the fix carries no altitude.
        	double altitude = -32000.0;
        	
        	if ( l.hasAltitude() )
	 		{
        		altitude = l.getAltitude();
        	}	
        	
	        long newTime = l.getTime();
	
			// 0,0 is in the middle of the ocean - so probably a very
        	// invalid point.
	        if ( nearZero(latitude) && nearZero(longitude) )
	        {
	    		return null;
	       	}
	        
        	// get bearing and speed
			position = new VRGPSPosition();
			position.set(longitude, latitude, altitude, newTime);
			// Stays -1 when the fix has no bearing.
			double bearing = -1.0;
			if ( l.hasBearing() )
			{
				bearing = l.getBearing();
			}
			// speed in m/s
            double speed = 0.0;
            if ( l.hasSpeed() )
            {
                speed = l.getSpeed();
            }
            boolean speedValid = true;

            // Reject a reading near 128 m/s when the implied acceleration is implausible
            if (127 <= speed && speed <= 129)
            {
                double dV = Math.abs(mPreviousSpeedMps - speed);
                double speedThreshold = 4.9;
                double dT = (double) (newTime - mPreviousPosTimestamp);
                double r0 = 1000*dV/dT;
                if (r0 > speedThreshold)
                {
                    speedValid = false;
                    speed = 0.0;
                }
            }
            // The course is valid only when the fix has both bearing and speed and the speed
            // passed the check above.
            position.setCourseData(bearing, speed*3.6, l.hasBearing() && l.hasSpeed() && speedValid);   // 3.6 is to convert from mps to kph

			position.setAccuracy(l.getAccuracy());

			// The fix's age against the device clock. A sudden jump in this offset between
			// readings marks a reading as suspect.
			long newDelta = System.currentTimeMillis() - newTime;

			LocationProvider p = mLocationManager.getProvider(l.getProvider());
			if ( p != null )
			{	
				// For example, a baseline offset of 2,000 ms and a new one of 20,000 ms differ by
				// 18,000 ms, which is at least 15,000, so the position is not accurate.
				position.setIsAccurate(
						p.getAccuracy() == Criteria.ACCURACY_FINE			// Fine (GPS) lock
						&& ( l.hasAccuracy() == false || l.getAccuracy() < (float)VRMapDocument.getDocument().getMaximumAccuracy() )
						&& isLast == false
						&&  Math.abs(mPreviousGPSTimeDelta-newDelta) < GPS_TIME_DELTA_MAX_CHANGE
				);

				if ( isLast )
				{
					position.setComment(mContext.getString(R.string.q_last_known_position));
				}
				else if ( p.getAccuracy() != Criteria.ACCURACY_FINE )
				{
					String posType = mContext.getString(R.string.q_position_type);
					// %U in the localized string is replaced by the provider name, such as
					// "network".
					posType = posType.replace("%U", p.getName());
					position.setComment(posType);
				}
				else
				{
					if ( position.isValid() == false || position.isAccurate() == false )
					{
						position.setComment(mContext.getString(R.string.q_not_yet_valid));	// Warn user about impending validity of position.
					}
				}
			}
			else
			{
				// If the provider is unknown to the LocationManager, the position is inaccurate
				// and has no comment.
				position.setIsAccurate(false);
			}
			// Check for false readings, i.e. large change in time delta.
			mPreviousSpeedMps = speed;
			mPreviousPosTimestamp = newTime;
			// A jumped offset is not adopted as the baseline until ten in a row have been counted.
			// On the eleventh the counter is at 10, so the else branch makes that offset the new
			// baseline. Any reading within range resets the counter.
			if ( Math.abs(mPreviousGPSTimeDelta-newDelta) >= GPS_TIME_DELTA_MAX_CHANGE && mPreviousGPSTimeDeltaInvalidCount < GPS_MAX_TIME_DELTA_INVALID_COUNT )
			{
				mPreviousGPSTimeDeltaInvalidCount++;
			}
			else
			{
				mPreviousGPSTimeDeltaInvalidCount = 0;
				mPreviousGPSTimeDelta = newDelta;
			}
        }
    	return position;
	}
	
	private boolean nearZero(double value)
    {
    	// Open interval of ±0.1 degrees; exactly 0.1 counts as not near zero.
    	return (value > -0.1d && value < 0.1d); 
    }

	// Capture event where GPS switches on, for applications where it takes a while to get a valid active lock,
	// and if we want the user to know about it.
	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
            // GPS hardware starting counts as the connect event if no location has arrived yet.
            case GpsStatus.GPS_EVENT_STARTED:
            	if ( gps_connect_requested )
                {
                	gps_connect_requested = false;
                	onGPSConnect();
                }
                break;
        }
	}
}
