/*
 * Dialog for picking a flat walking speed with a seek bar and three preset labels. Seek bar
 * positions map to speeds by straight-line interpolation between five ascending anchor speeds. On
 * opening, a binary search over that mapping places the thumb at the schedule's current speed.
 * Drags and taps pass the new speed in metres per second to the ScheduleAdapter interface, then
 * show the schedule's total time again. show must run before updateText or setSchedule, since they
 * use the context and views set there.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.schedule.ScheduleAdapter;
import com.normetia.viewranger.coord.VRUnits;

public class VRFlatSpeedDialog {
	Context mContext;
	TextView mBottomTextView;
	TextView mSpeedTextView;
	SeekBar	mSeekBar;
	ScheduleAdapter.ScheduleInterface mInterface;
	/**
	 * Anchor speeds in metres per second, one per quarter of the seek bar; they must stay
	 * ascending for the search in setSpeedToSeekBar.
	 */
	private double[] mSpeeds = new double[5];
	AlertDialog mDialog;
	VRRouteSchedule mSchedule;
	
	public VRFlatSpeedDialog(ScheduleAdapter.ScheduleInterface inter) { 
  		mInterface = inter;
	}
	public boolean isShowing() {
		return (mDialog != null && mDialog.isShowing());
	}
	public AlertDialog show(Context parent, VRRouteSchedule schedule) {
  		mSchedule = schedule;
  		mContext = parent;
  		View contentView = LayoutInflater.from(mContext).inflate(R.layout.wizard_flat_speed_dialog, null); 

  		// Anchors are km/h divided by 3.6: 0.1, 3, 5, 8 and 30 km/h.
  		setSpeeds(1/36.0, 3.0/3.6, 5/3.6, 8/3.6, 30/3.6);
  		
  		contentView.findViewById(R.id.wizardFlatSpeedOkLabel).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				mDialog.dismiss();
 			}
 		});
 		mSpeedTextView = ((TextView)contentView.findViewById(R.id.wizardFlatSpeedSpeedTextView));
 		mBottomTextView = ((TextView)contentView.findViewById(R.id.wizardFlatSpeedBottomTextView));

 		// Read before the seek bar is set up so the thumb can start at this speed.
 		double currentSpeedMps = mSchedule.getScheduleParameters().flatSpeedMps;

 		mSeekBar = ((SeekBar)contentView.findViewById(R.id.wizardFlatSpeedSeekBar));
 		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) updateSpeed(progress);
			}
		});
 		// 1000 positions, 250 for each of the four spans between anchors.
 		mSeekBar.setMax(4 * 250);
 		
 		// Only the label text changes here; progress set from code reports fromUser false, so the
 		// interface is not told.
 		setSpeedToSeekBar(currentSpeedMps);
 		
 		contentView.findViewById(R.id.wizardFlatSpeedSlowLabel).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// setProgress from code does not pass the fromUser check in the listener, so
 				// updateSpeed is called directly. Position 250 is the 3 km/h anchor, 500 is 5 km/h
 				// and 750 is 8 km/h.
 				mSeekBar.setProgress(250);
 				updateSpeed(250);
 			}
 		});
 		contentView.findViewById(R.id.wizardFlatSpeedMediumLabel).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				mSeekBar.setProgress(250*2);
 				updateSpeed(250*2);
 			}
 		});
 		contentView.findViewById(R.id.wizardFlatSpeedFastLabel).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				mSeekBar.setProgress(250*3);
 				updateSpeed(250*3);
 			}
 		});	    
 		
 		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
 		builder.setView(contentView);
 		mDialog = builder.create();
		
 		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
 		params.dimAmount = 0.5f;
 		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
 		
 		mDialog.show();
 		
 		// Run after show so the total time is filled in from the first display.
 		updateText();
		return mDialog;
	}
	public void updateText() {
		if (mSchedule == null) {
			mBottomTextView.setText("Time schedule couldn't be calculated.");
			return;
		}
		
		// Total time runs from the schedule's start to the scheduled time of its last entry, so
		// the schedule needs at least one entry.
		long stime = mSchedule.getScheduledTime(mSchedule.get(mSchedule.size()-1).getIndexOnRoute());
		long totalTime = stime - mSchedule.getStartingTime();
		
		// The resource is filled by replacing the literal "%s" rather than by string formatting.
		mBottomTextView.setText(mContext.getString(R.string.time_required_hour_minutes).replace("%s", VRUnits.timeToText(totalTime)));
	}
	public void setSchedule(VRRouteSchedule schedule) {
			mSchedule = schedule;
		updateText();
	}
	private double getSpeedFromSeekbarPos(int pos) {
		// Example: position 625 gives loPos 2 and a 0.5, so the speed is 5/3.6 + (8/3.6 - 5/3.6) *
		// 0.5 = 6.5/3.6, about 1.81 m/s.
		int loPos = (int)Math.floor((double)pos/250.0);
		// Only position 1000 lands here; it returns the last anchor so that loPos+1 never reaches
		// index 5.
		if (loPos == 4) return mSpeeds[4];
		pos -= loPos * 250;
		double a = (double)pos/(250.0);
		return mSpeeds[loPos] + (mSpeeds[loPos+1]-mSpeeds[loPos]) * a;
	}
	private void setSpeedToSeekBar(double speedMps) {
  		// mSeekBar pos -> speed in mps  dichotomy until small enough
		int lo = 0;
		int hi = 250*4;
		int pos = 0;
		double val = 0;
			while (true) {
			pos = lo + (hi-lo)/2;
			val = getSpeedFromSeekbarPos(pos);
			
			// The search ends on an exact match or when lo and hi are one apart. A speed above 30
			// km/h walks lo up to 999 and stops there with pos 999, so the thumb never reaches
			// 1000. A speed below the first anchor ends at position 0.
			if( val == speedMps || ( Math.abs(lo-hi) < 2 ) ) break;
			if (val > speedMps) hi = pos;
			else lo = pos;
		}
		mSeekBar.setProgress(pos);
		updateSpeedText(pos);
	}
	private void updateSpeedText(int pos) {
		double speedMps = getSpeedFromSeekbarPos(pos);
		// Speed is shown in the unit type that matches the document's length setting, with one
		// decimal.
		int type = VRUnits.getTypeForSpeed(VRMapDocument.getDocument().getLengthType());
		double speed = VRUnits.convertMetresPerSecondToSpeed(type, speedMps);
		mSpeedTextView.setText(String.format("%.1f", speed) + "\n" + VRUnits.getSpeedUnitAbbreviation(type));
	}
	/**
	 * Runs for user drags and label taps. The interface gets the new speed before the total time is
	 * refreshed.
	 */
	private void updateSpeed(int pos) {
		double speedMps = getSpeedFromSeekbarPos(pos);
		int type = VRUnits.getTypeForSpeed(VRMapDocument.getDocument().getLengthType());
		double speed = VRUnits.convertMetresPerSecondToSpeed(type, speedMps);
		mSpeedTextView.setText(String.format("%.1f", speed) + "\n" + VRUnits.getSpeedUnitAbbreviation(type));
		System.out.println("devtest setFlatSpeedInMps " + speedMps);
		// The interface always gets metres per second, whatever unit is shown.
		mInterface.setFlatSpeedInMps(speedMps);
  		updateText();
	}
	
	
	/**
	 * Callers must pass the speeds in ascending order.
	 */
	private void setSpeeds(double s0, double s1, double s2, double s3, double s4) {
		mSpeeds[0] = s0;
		mSpeeds[1] = s1;
		mSpeeds[2] = s2;
		mSpeeds[3] = s3;
		mSpeeds[4] = s4;
	}
}
