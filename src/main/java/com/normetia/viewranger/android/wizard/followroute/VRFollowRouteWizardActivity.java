/*
 * Wizard screen that sets up following a route. The route comes in as a key into
 * VRParametersTempStorage and is taken out in onCreate. A shared wizard state holds the route, the
 * parameters and the schedule; it backs a two-page pager of settings and scheduler fragments. A
 * schedule that the keeper already holds for this route is reused in update mode. Otherwise a new
 * one is computed in the background and the start button stays disabled until it arrives. Starting
 * saves the settings and returns storage keys for the route and schedule as the activity result.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRFragment;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRParametersTempStorage;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.intelnavi.AggregatedTrackStatistics;
import com.normetia.viewranger.overlay.VRRoute;

import org.osito.androidpromise.deferred.Promise;
import org.osito.androidpromise.deferred.Task;

public class VRFollowRouteWizardActivity extends VRFragmentActivity {
	 /**
	  * Both extras hold long keys into VRParametersTempStorage, not the objects.
	  */
	 public static String KEY_ROUTE = "key_VRRoute";
	 public static String KEY_SCHEDULE = "key_VRSchedule";
	 
	 private ViewPager mPager;
	 private WizardPagerAdapter mPagerAdapter;
	 private VRFollowRouteWizardState mState = new VRFollowRouteWizardState();
	 private Button startButton;
	 BroadcastReceiver mTimeChangedReceiver = null;
	 private long mSavedRouteKey = -1;
	 
	 
	 public static Intent newInstance(Context contex, VRRoute route) {
		 Intent intent = new Intent(contex, VRFollowRouteWizardActivity.class);
		 // onCreate removes this entry, so each intent's key can be used once.
		 long key = VRParametersTempStorage.getInstance().addAndGetKey(route);
		 intent.putExtra(KEY_ROUTE, key);
		 return intent;
	 }
		
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 // The pages are built again around this instance's state, so the old fragments are not
		 // restored (they have no empty constructor).
		 super.onCreate(null);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		 Intent intent = getIntent();
		 if (intent == null) {
			 finish();
			 return;
		 }
		 // After recreation the intent's key has already been removed, so the key that
		 // onSaveInstanceState stored is used.
		 long key = savedInstanceState != null ? savedInstanceState.getLong(KEY_ROUTE, -1) : intent.getLongExtra(KEY_ROUTE, -1);
		 VRRoute route = (VRRoute) VRParametersTempStorage.getInstance().remove(key);
		 // A missing or already used key gives null and closes the wizard.
		 if (route == null) {
			 finish();
			 return;
		 }
		 mState.setRoute(route);
		
		 setContentView(R.layout.wizard);
		 startButton = (Button)findViewById(R.id.wizardStartButton);
		 Button scheduleButton = (Button)findViewById(R.id.wizardScheduleButton);
		
		 // Must follow the button lookup, since it disables startButton. It must also come before
		 // the pager is built, because it decides update mode, which the page setup below reads.
		 initSchedule(mState.getRoute());
		
		 // Instantiate a ViewPager and a PagerAdapter.
		 FragmentManager fm = getSupportFragmentManager();
		 mPagerAdapter =  new WizardPagerAdapter(fm, mState);
		 mPager = (ViewPager) findViewById(R.id.wizardViewPager);
		 mPager.setAdapter(mPagerAdapter);
		 mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				setActionButtonsVisibility(pos);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		 });
		 // The listener does not fire for the first page, so its buttons are set by hand.
		 setActionButtonsVisibility(0);
		 // In update mode the wizard opens straight on the schedule page.
		 if (mState.isUpdateMode()) {
			 mPager.setCurrentItem(1);
		 }
		 scheduleButton.setText("Schedule");
		 scheduleButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 mPager.setCurrentItem(1);
			 }
		 });
		
		 startButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 startFollow();
			 }
		 });
		
		 if (mState.isUpdateMode()) startButton.setText("Update");
		
		 for (Drawable d : startButton.getCompoundDrawables()) {
			 if (d != null) d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP); 
		 }
		
		 // Only a newly computed schedule has its start time kept at the current minute.
		 if (!mState.isUpdateMode()) startUpdateScheduleTimesTimer();
	 }
	 
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 if (mState.getRoute() != null) {
			 // The key is made once per instance, so repeated saves reuse one storage entry.
			 if (mSavedRouteKey == -1) mSavedRouteKey = VRParametersTempStorage.getInstance().addAndGetKey(mState.getRoute());
			 outState.putLong(KEY_ROUTE, mSavedRouteKey);
		 }
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // On a configuration change the entry is left for the new instance to take; it is removed
		 // only when the wizard really finishes.
		 if (isFinishing() && mSavedRouteKey != -1) VRParametersTempStorage.getInstance().remove(mSavedRouteKey);
		 if (mTimeChangedReceiver != null) unregisterReceiver(mTimeChangedReceiver);
	 }
	 
	 private void initSchedule(VRRoute route) {
		 startButton.setEnabled(false);
		
		 VRRouteScheduleKeeper vrRouteScheduleKeeper = VRRouteScheduleKeeper.getInstance();
		 VRRouteSchedule schedule = vrRouteScheduleKeeper.getPreSchedule();
		
		 // The keeper's existing schedule is reused only if it is valid for this route.
		 if (schedule == null || !schedule.validForRoute(route)) {
			 mState.loadFromGlobalConfig(false);
	
			 Promise<VRRouteSchedule> promise = VRRouteScheduleKeeper.calculateSchedule(route, mState.getScheduleParameters());
			 // With no promise, startButton stays disabled.
			 if (promise != null) {
				 promise.thenOnMainThread(new Task<VRRouteSchedule>() {
					 @Override
					 public void run(VRRouteSchedule vrRouteSchedule) {
						// The calculation can finish after the activity has closed, and the result
						// is then dropped.
						if (isFinishing()) return;
					 	mState.setSchedule(vrRouteSchedule);
					 	startButton.setEnabled(true);
					 }
				});
			 }
			
			 AggregatedTrackStatistics.getInstance().then(new Task<AggregatedTrackStatistics>() {
				 @Override
				 public void run(AggregatedTrackStatistics trackStatistics) {
					 // Replaces the flat speed in the shared parameters with a guess from recorded
					 // track statistics for the route's category.
					 double speed = trackStatistics.guessFlatSpeed(mState.getScheduleParameters().routeCategory);
					 mState.getScheduleParameters().flatSpeedMps = speed;
				}
			});
		 } else {
			 mState.loadFromGlobalConfig(true);
			 mState.setUpdateMode(true);
			 mState.setSchedule(schedule);
			 startButton.setEnabled(true);
		}
	}
	
	 private void startFollow() {
		 mState.applyToGlobalConfig();
		
		 Intent result = new Intent();
		 
		 // The caller gets fresh storage keys; the objects stay in VRParametersTempStorage under
		 // them.
		 long routeId = VRParametersTempStorage.getInstance().addAndGetKey(mState.getRoute());
		 long schedId = VRParametersTempStorage.getInstance().addAndGetKey(mState.getSchedule());
		 
		 result.putExtra(KEY_ROUTE, routeId);
		 result.putExtra(KEY_SCHEDULE, schedId);
		 setResult(Activity.RESULT_OK, result);
		 finish();
		 // Both animations are set to the empty one so that closing shows no transition.
		 overridePendingTransition(R.anim.empty_animation, R.anim.empty_animation);
			
	 }
	
	 public void onLocationServiceConnected() {
		
	 }
	
	 /**
	  * Page 0 shows Schedule for a new schedule and Start in update mode; page 1 always shows
	  * Start.
	  */
	 private void setActionButtonsVisibility(int pos) {
		 boolean btnSchedule = true;
		 Button startButton = (Button)findViewById(R.id.wizardStartButton);
		 Button scheduleButton = (Button)findViewById(R.id.wizardScheduleButton);
		
		 if (pos == 0) {
			 if (btnSchedule && !mState.isUpdateMode()) {
				 startButton.setVisibility(View.GONE);
				 scheduleButton.setVisibility(View.VISIBLE);
			 } else {
				 startButton.setVisibility(View.VISIBLE);
				 scheduleButton.setVisibility(View.GONE);
			 }
		 } else {
			 scheduleButton.setVisibility(View.GONE);
			 startButton.setVisibility(View.VISIBLE);
		 }
	 }
	 
	 /**
	  * Registered only when not in update mode, and unregistered in onDestroy. ACTION_TIME_TICK
	  * arrives every minute, and clock or time zone changes also trigger a refresh.
	  */
	 private void startUpdateScheduleTimesTimer() {
		 mTimeChangedReceiver = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 updateScheduleTimes();
			 }
		 };
		 IntentFilter timeIntentFilter = new IntentFilter();
		 timeIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		 timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		 timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		 registerReceiver(mTimeChangedReceiver, timeIntentFilter);
	 }
	 
	 private void updateScheduleTimes() {
		 VRRouteSchedule schedule = mState.getSchedule();
		 if (schedule != null) {
			 // Moves the start to now and passes the change on through the state so the pages can
			 // show new times.
			 schedule.setStartingTime(System.currentTimeMillis());
			 mState.notify(false, true);
		 }
	 }
	
	 public void openSchedulePage() {
		 mPager.setCurrentItem(1, true);
	 }
	
	 @Override
	 public void onBackPressed() {
	     // In update mode Back leaves from either page.
	     if (mPager.getCurrentItem() == 0 || mState.isUpdateMode()) {
	         // If the user is currently looking at the first step, allow the system to handle the
	         // Back button. This calls finish() on this activity and pops the back stack.
	         super.onBackPressed();
	     } else {
	         // Otherwise, select the previous step.
	         mPager.setCurrentItem(0, true);
	     }
	 }
	 
	 /**
	  * Keeps each fragment once made, so both pages keep using the same instances built around the
	  * activity's one state object.
	  */
	 private static class WizardPagerAdapter extends FragmentPagerAdapter {
		 private VRFollowRouteWizardState mState;
		 VRFollowRouteWizardSettingsFragment settingsFragment = null;
		 VRFollowRouteWizardSchedulerFragment schedulerFragment = null;
		
		 public WizardPagerAdapter(FragmentManager fm, VRFollowRouteWizardState state) {
			 super(fm);
			 mState = state;
		 }
	
		 @Override
		 public Fragment getItem(int pos) {
			 VRFragment fragment = null;
			 switch (pos) {
			 case 0:
				 if (settingsFragment == null) {
					 settingsFragment = VRFollowRouteWizardSettingsFragment.newInstance(mState);
				 }
				 fragment = settingsFragment;
				 break;
			 case 1:
				 if (schedulerFragment == null) {
					 schedulerFragment = VRFollowRouteWizardSchedulerFragment.newInstance(mState);
				 }
				 fragment = schedulerFragment;
				 break;
			 }
			 return fragment;
		 }
	
		 @Override
		 public int getCount() {
			 // Fixed at two pages; getItem returns null for any other position.
			 return 2;
		 }
	 }
}
