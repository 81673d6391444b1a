package com.normetia.viewranger.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.normetia.util.WeakObservable;
import com.normetia.viewranger.android.VRApplication;

import java.lang.ref.WeakReference;
import java.util.Observer;

import rx.Observable;
import rx.subjects.PublishSubject;

/*
 * Say you want to register to receive the all important event when the whole app goes into the background,
 * or comes into the foreground, what do you subscribe to??
 * 
 * This class can tell you that.
 * It will report the visibility of the app (foreground vs background seen by user).
 * 
 * In order for this to work, activities need to call activityPaused and activityResumed for this class.
 * 
 * However, there are another couple of cases where an activity may also be paused/resumed: if the device is locked/unlocked/screenoff/screenon.
 * In those cases, we will listen to broadcasts and report the visibility as if this was an app going to the background.
 * 
 */
public class AppVisibility {

	/**
	 * Null until the first screen broadcast or activity resume. isScreenOn treats null as off.
	 */
	private Boolean screenOn = null;
	private boolean activityVisible;
	private PublishSubject<Boolean> mAppVisibleObservable = PublishSubject.create();
	
	/**
	 * Starts false, so the first emission only happens once the app actually becomes visible.
	 */
	private boolean mLastReportedAppVisibility = false;
	private WeakReference<Activity> topActivity;
	/**
	 * -1 means no activity has been paused yet, and activityResumed then returns -1.
	 */
	private long activityPausedTime = -1;

	@Deprecated
	private WeakObservable mOldScreenOnOffObservable = new WeakObservable(){
		// setChanged is called before every notify so that each call counts as a change and
		// reaches the observers.
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};
	
	private final BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only real transitions act. A repeated SCREEN_OFF or SCREEN_ON leaves the state alone
			// and publishes nothing.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (screenOn == null || screenOn == true){
					screenOn = false;
					mOldScreenOnOffObservable.notifyObservers(screenOn);
					publishAppVisibility();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (screenOn == null || screenOn == false) {
					screenOn = true;
					mOldScreenOnOffObservable.notifyObservers(screenOn);
					publishAppVisibility();
				}
			}
		}
	};
	
	private static AppVisibility sInstance;
	private static boolean mRegisteredListeners = false;

	/**
	 * The context is not used here. Receiver registration happens in getInstance.
	 */
	public AppVisibility(Context context) {}
	
	/**
	 * Static instance of getting the instance. No need to put into map (no benefit from garbage collection) 
	 */
	public static AppVisibility getInstance(Context context) {
		// A null context falls back to the application context.
		if (context == null) {
			context = VRApplication.getAppContext();
		}
		if (sInstance == null) {
			sInstance = new AppVisibility(context);
		}
		// This is retried on every call until registration succeeds. registerListeners returns
		// without setting the flag when the context is null.
		if (!mRegisteredListeners) {
			sInstance.registerListeners(context);
		}
		return sInstance;
	}
	
	/**
	 * Get the observable that receive the event when app visibility changes
	 */
	public Observable<Boolean> getAppVisibleObservable() {
		return mAppVisibleObservable;
	}
	
	/**
	 * Is an activity within this app visible?
	 */
	public boolean isActivityVisible(){
		return activityVisible;
	}
	
	/**
	 * Is the screen on (ie phone unlocked?)
	 */
	public boolean isScreenOn(){
		if (screenOn==null) return false; 
		else return screenOn;
	}
	
	/**
	 * An activity of this app is visible and the screen is on
	 */
	public boolean isActivityVisibleAndScreenOn(){
		return isActivityVisible() && isScreenOn(); 
	}
	/**
	 * 
	 * @return topActivity (the latest one) from weak reference if available, or null
	 */
	public Activity getTopActivity(){
		return (topActivity == null)? null: topActivity.get();
	}
	
	/**
	 * Register an observer of screen on/off events.
	 * Passes a Boolean to observables with true for screen on.
	 */
	public void registerScreenOnOffObserver(Observer observer){
		mOldScreenOnOffObservable.addObserver(observer);
	}

	public void unregisterScreenOnOffObserver(Observer observer){
		mOldScreenOnOffObservable.deleteObserver(new WeakObservable.WeakObserver(observer));
	}
	
	/**
	 * A visible activity of this application has been resumed.
	 * @return Number of ms passed since it was last paused or -1 if this was never paused
	 */
	public long activityResumed(Activity activity) { 
		//activity could actually be paused if the device locks for example:
		//in this case, we will never receive an activityResumed call, but only the screenOn broadcast that resumes activities
		if (screenOn==null) screenOn = true;
		// The screen is assumed on when this first runs, because an activity is resuming.
		activityVisible = true;
		// Held weakly, so keeping a top activity here does not stop it from being collected.
		if (activity!=null)	this.topActivity =  new WeakReference<Activity>(activity);
		else this.topActivity = null;
		publishAppVisibility();
		// Example: paused at 10000 ms and resumed at 12500 ms returns 2500.
		if (activityPausedTime == -1) return -1; 
		else return System.currentTimeMillis() - activityPausedTime; 
	}
	
	/**
	 * A visible activity of this application has been paused.
	 */
	public void activityPaused() {
		activityPausedTime = System.currentTimeMillis();
		activityVisible = false;
		publishAppVisibility();
	}
	
	private void registerListeners(Context context) {
		if (context == null) {
			return;
		}

		IntentFilter intentFilter = new IntentFilter(android.content.Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
		// This will send the receiver messages about screen on/off from Android.
		context.getApplicationContext().registerReceiver(mScreenOnOffReceiver, intentFilter);

		mRegisteredListeners = true;
	}
	
	/**
	 * Emits only when the combined "activity visible and screen on" value changes. For example, a
	 * screen-off while paused emits nothing, since the value is already false.
	 */
	private void publishAppVisibility(){
		boolean currentAppVisibility = isActivityVisibleAndScreenOn();
		if (currentAppVisibility != mLastReportedAppVisibility){
			mLastReportedAppVisibility = currentAppVisibility;
			mAppVisibleObservable.onNext(currentAppVisibility);
		}
	}
	
}
