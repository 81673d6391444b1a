/*
 * Turns vertical drags on a bar into changes of the bar's hidden height through DragAdapter. A
 * small mode number tracks the gesture: 0 idle, 1 pressed, 2 dragging, 3 hiding after a gesture, 4
 * settling by timer. Every mode change goes through setMode, which tells the adapter whether the
 * bar is being touched and when the mode returns to 0. On release, the travelled distance chooses
 * between hiding, moving to mid height, or settling back. A java.util.Timer then steps the height
 * to the adapter's target on the UI thread.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class VRPopupPullDownListener implements View.OnTouchListener {

	public interface DragAdapter {
		void onBartouched(boolean isMoving);

		Context getContext();

		int getControlsFullHeight();
		boolean getCurrentStateIsMidHeight();
		int getCurrentStateTargetHidHeight();

		int getScrollVerticalLengthToTriggerTransition();
		int getHidHeightNow();
		void setHidHeight(int parHeight);
		void hideFromTouch();
		void changeToMidHeight();
		void modeChangedToNothing();
		void executeOnUI(Runnable runnable);
		boolean isAttachedToWindow();
	}

	private PointF onDown = new PointF();

	private int onDown_hiddenLength=0;
	private int txtDefSize = -1;
	private float last_fromTouch = 0;

	private DragAdapter mAdapter;

	public VRPopupPullDownListener(DragAdapter parAdapter){
		mAdapter = parAdapter;
	}

	/**
	 * The current gesture mode, from 0 to 4. It is read through getMode and changed only through
	 * setMode.
	 */
	private int mNotDirectlyMode = 0;

	private int getMode(){
		return mNotDirectlyMode;
	}

	public void setMode(int mode){
		boolean hasChanged = mode != mNotDirectlyMode;
		mNotDirectlyMode = mode;
		if (hasChanged && mAdapter!=null){
			// Adapter callbacks fire only on an actual change of mode. onBartouched receives true
			// for modes 1 and 2.
			mAdapter.onBartouched(mode==2||mode==1);

			if (mode==0){
				mAdapter.modeChangedToNothing();
			}
		}

	}

	@Override
	public boolean onTouch(View touchedView, MotionEvent ev) {

		if (txtDefSize == -1){
			// Computed lazily on the first touch, because it needs the adapter's context.
			txtDefSize = Draw.getDefaultTextSize(mAdapter.getContext());
		}

		if (getMode() == 3){
			// Cannot do anything more (already in timer)
			return false;
		}
		if (getMode() == 4){
			// Eatup everything
			return true;
		}

		// A MOVE while idle also starts a gesture, for example when the DOWN arrived during mode 4
		// and was swallowed.
		if (ev.getAction() == MotionEvent.ACTION_DOWN || (ev.getAction() == MotionEvent.ACTION_MOVE && getMode() == 0)){
			onDown.x = ev.getRawX();
			onDown.y = ev.getRawY();
			onDown_hiddenLength = mAdapter.getHidHeightNow();

			// This makes a release with no drag compute an offset of 0.
			last_fromTouch = onDown_hiddenLength;
			
			setMode(1);
			return true;
		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE && (getMode() == 1 || getMode() == 2)){
			float fromTouch = ev.getRawY() - onDown.y;
			// If not started yet, but moved enough
			if (getMode() == 1 && Math.abs(fromTouch) > txtDefSize/4){
				setMode(2);
			}
			// If mode right for moving
			if (getMode() == 2){
				// Moving the finger up enlarges the hidden height; for example, a start of 200
				// with a move of -50 gives 250.
				fromTouch = onDown_hiddenLength - fromTouch;
				last_fromTouch = fromTouch;
				mAdapter.setHidHeight((int)fromTouch);

				return true; // eatup
			}
		}

		if (ev.getAction() == MotionEvent.ACTION_CANCEL){
			setMode(4);
			timerTrasitionToProperPosition();
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_OUTSIDE){

			// only if it was the motion -- not anything else!!!
			if (getMode() == 2){

				int triggerLength = mAdapter.getScrollVerticalLengthToTriggerTransition();
				// A positive offset means the hidden height grew during the drag.
				float offest = last_fromTouch - onDown_hiddenLength;
				if (offest > 0){ // user tries to raise it up - user can also pull-down - this should to something in such case

					if (mAdapter.getCurrentStateIsMidHeight()){
						// In the mid-height state, more than one default text size of travel hides
						// the bar.
						if (Math.abs(offest) > txtDefSize){

							setMode(3);
							mAdapter.hideFromTouch();

							return true;
						}
					} else {
						if (Math.abs(offest) >= triggerLength){

							// For example, with a full height of 1000, a released height above 820
							// hides the bar instead of moving it to mid height.
							if (last_fromTouch > mAdapter.getControlsFullHeight() * 0.82f){

								setMode(3);
								mAdapter.hideFromTouch();

								return true;
							}

							setMode(4);
							mAdapter.changeToMidHeight();
							timerTrasitionToProperPosition();

							return true;
						}
					}
				}
			}

			// Every other release, including a tap in mode 1, settles back to the adapter's
			// current target.
			setMode(4);
			timerTrasitionToProperPosition();
			return true;
		}

		// All other actions are consumed, so touches on the bar do not reach views behind it.
		return true; // lets filter all touches - if they happened on bar - they cannot be passed to map :)
	}

	public void gotoMidHeight(){
		setMode(4);
		mAdapter.changeToMidHeight();
		timerTrasitionToProperPosition();
	}

	public void gotoFullHeight(boolean parShouldStartDraggingNormally) {

	}

	/**
	 * Holds the single running settle timer; each new settle cancels the previous one first.
	 */
	private Timer timerReset = null;
	private synchronized void timerResetStop()
	{
		if (timerReset!=null) timerReset.cancel();
		timerReset = null;
	}

	private synchronized void timerTrasitionToProperPosition(){
		timerTrasitionToProperPosition(300);
	}
	private synchronized void timerTrasitionToProperPosition(final long duration){
		timerResetStop();

		timerReset = new Timer();

		final int initial_target = mAdapter.getCurrentStateTargetHidHeight();
		final int start = mAdapter.getHidHeightNow();

		// The step is half the distance, so the move takes two ticks; for example, going from 100
		// to 400 gives a step of 150 and the values 250, then 400.
		final int step = (int)Math.max(1, Math.abs(initial_target - start)/2.0f);

		// The first tick comes after 1 ms, then one every duration/2 ms (150 ms for the default of
		// 300).
		timerReset.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				mAdapter.executeOnUI(new Runnable() {

					@Override
					public void run() {
						try{
							int newval;

							if (!mAdapter.isAttachedToWindow()){
								timerResetStop();
								setMode(0);
								return;
							}

							// Check current
							final int finalPosToGo = mAdapter.getCurrentStateTargetHidHeight();
							// Restarting re-reads the start height and recomputes the step from
							// the new target.
							if (Math.abs(initial_target - finalPosToGo) > 2){
								// New target position is different - restart timer
								timerTrasitionToProperPosition(duration);
								return;
							}

							// The direction is fixed from the start height, and each step is
							// clamped so it never passes the target.
							if (finalPosToGo < start){ // must go down

								newval = mAdapter.getHidHeightNow() - step;
								if (newval < finalPosToGo) newval = finalPosToGo;
							} else { // must go up
								newval = mAdapter.getHidHeightNow() + step;
								if (newval > finalPosToGo) newval = finalPosToGo;
							}
							mAdapter.setHidHeight(newval);

							if (newval == finalPosToGo){
								// Done !
								timerResetStop();
								setMode(0);
							}

						}catch(Exception e){
							// Last safe set
							try{
								mAdapter.setHidHeight(initial_target);
							}catch(Exception e2){}
							setMode(0);
							timerResetStop();
						}

					}
				});


			}
		}, 1, (long)(duration/2.0f));
	}

}
