/*
 * A transparent touch area that tells a tap apart from a press-and-hold or a drag, and for the
 * latter asks a paired overlay view to show gesture shortcuts. onTouch records the down point and
 * starts a 700 ms timer. Either the timer or a drag past a width-based distance calls
 * shortcutsShow, which notifies the listener and starts the overlay. While the overlay is visible,
 * moves are forwarded to it, and on release the selected profile's runnable runs before the
 * overlay is stopped. A short release with no overlay showing goes to the click listener instead.
 */
package com.normetia.viewranger.android.controls.gestureshortcuts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VRGestureShortcutsTriggerView extends FrameLayout implements View.OnTouchListener {
	private Handler mHandler = null;
	private VRShortcutsListener mListener = null;
	private VRGestureShortcutsOverlayView mOverlayView = null;
	private OnClickListener mOnClick = null;
	private boolean mIsTouched = false;
	private VRIntegerPoint mDownPoint = new VRIntegerPoint();
	private VRIntegerPoint mMovePoint = new VRIntegerPoint();
	/**
	 * -1 means the distance is not yet computed; onTouch fills it in on the first touch, when the
	 * view's width is known.
	 */
	private int maxClickDistance = -1;
	private int minDragStartDistance = -1;
	List<VRGestureShortcutProfile> mShortcuts = null;
	VRGestureShortcutProfile mConfigure = null;
	private Timer mLongClickTimer = null;

	public VRGestureShortcutsTriggerView(Context context) {
		super(context);
		MiscUtils.prepareViewForDrawing(this);
		// The Handler is bound to the thread that builds the view, so timer callbacks posted
		// through it run shortcutsShow on that thread rather than on the Timer's own thread.
		mHandler = new Handler();
		setOnTouchListener(this);
		setBackgroundDrawable(new ColorDrawable(0));
	}
	
	void setOverlayView(VRGestureShortcutsOverlayView overlayView) {
		mOverlayView = overlayView;
	}
	
	VRGestureShortcutsOverlayView getOverlayView() {
		return mOverlayView;
	}
	
	/**
	 * The own reference is cleared first, and the overlay's back-reference is cleared only if it
	 * still points here, so an overlay already paired with another trigger keeps that pairing.
	 */
	void unpairFromOverlayView( ) {
		VRGestureShortcutsOverlayView old = mOverlayView;
		mOverlayView = null;
		if (old != null && old.getTriggerView()==this)
			old.setTriggerView(null);
	}
	
	public void setOnClickListener(OnClickListener l) {
		mOnClick = l;
	}
	
	public boolean isTouched() {
		return mIsTouched;
	}
	
	public interface VRShortcutsListener {
		/**
		 * Shortcuts will be shown
		 */
		void shortcutsWillBeShown();
		
		/**
		 * Shortcuts have been hidden
		 */
		void shortcutsHaveBeenHidden();
	}

	/**
	 * @return the listener
	 */
	public VRShortcutsListener getListener() {
		return mListener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(VRShortcutsListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Both thresholds are cached after the first touch. For a width of 300 px, the tap
			// radius is at least 60 px (300/5) and the drag start is at least 100 px (300/3).
			if (maxClickDistance==-1)
				maxClickDistance = Math.max(Draw.dp(5), getWidth()/5);
			if (minDragStartDistance==-1)
				minDragStartDistance = Math.max(Draw.dp(10), getWidth()/3);
			int action = event.getAction();
			if (action==MotionEvent.ACTION_DOWN) {
				// A down reporting more than one pointer falls through to return false without
				// starting the timer.
				if (event.getPointerCount()<=1) {
					mDownPoint.x = (int) event.getX();
					mDownPoint.y = (int) event.getY();
					longClickTimerStart();
					mIsTouched = true;
					invalidate();
					return true;
				}
			}
			else if (action==MotionEvent.ACTION_UP) {
				// A release while several pointers are reported aborts the gesture and hides the
				// shortcuts with the hidden event, then returns false.
				if (event.getPointerCount()>1) {
					longClickTimerStop();
					shortcutsHide(true);
				}
				else {
					longClickTimerStop();
					mIsTouched = false;
					invalidate();
					// Once the overlay is showing, the release picks the highlighted profile
					// instead of counting as a tap.
					if (mOverlayView!=null && mOverlayView.getShortcutsVisible()) {
						VRGestureShortcutProfile selected = mOverlayView.getSelected();
						if (selected!=null) {
							Runnable r = selected.getOnClick();
							if (r!=null)
								r.run();
						}
						shortcutsHide(true);
						return true;
					}
					else {
						VRIntegerPoint p = new VRIntegerPoint((int) event.getX(),(int) event.getY());
						// A release counts as a tap only within maxClickDistance of the down
						// point. If no click listener is set, it falls through and returns false.
						if (p.distance(mDownPoint)<=maxClickDistance) {
							OnClickListener r = mOnClick;
							if (r!=null) {
								MiscUtils.hapticFeedback(this);
								r.onClick(this);
								return true;
							}	
						}
					}
				}
			}
			// cancel
			else if (action==MotionEvent.ACTION_CANCEL) {
				longClickTimerStop();
				// A cancel hides the shortcuts without firing shortcutsHaveBeenHidden.
				shortcutsHide(false);
				mIsTouched = false;
				invalidate();
				return true;
			}
			else if (action==MotionEvent.ACTION_MOVE) {
				if (event.getPointerCount()>1) {
					longClickTimerStop();
					shortcutsHide(true);
				}
				else {
					mMovePoint.x = (int) event.getX();
					mMovePoint.y = (int) event.getY();
					// The else below belongs to the inner if. With no overlay, the move is still
					// consumed but nothing else happens.
					if (mOverlayView!=null)
						if (!mOverlayView.getShortcutsVisible()) {
							// Leaving the tap radius cancels the long press, but the shortcuts
							// only appear past the larger drag distance. With a width of 300 px, a
							// move of 61 to 100 px stops the timer without showing anything.
							if (mMovePoint.distance(mDownPoint)>maxClickDistance)
								longClickTimerStop();
							if (mMovePoint.distance(mDownPoint)>minDragStartDistance)
								shortcutsShow();
							mIsTouched = true;
							invalidate();
						}
						else
							mOverlayView.touchMoved(this, (int) event.getX(), (int) event.getY());
					return true;
				}
			}
		}
		catch (Exception e) {}
		return false;
	}
	
	private void shortcutsShow() {
		// The shortcuts appear only when an overlay, a listener and a non-empty shortcut list are
		// all present.
		if (mOverlayView!=null && mListener!=null)
			if (mShortcuts!=null && !mShortcuts.isEmpty()) {
				mListener.shortcutsWillBeShown();
				MiscUtils.hapticFeedback(this, true);
				mOverlayView.start();
				invalidate();
			}
	}

	/**
	 * fireEvent is false on the cancel and visibility paths, so the listener hears only about
	 * hides that end a user gesture.
	 */
	private void shortcutsHide(boolean fireEvent) {
		if (mOverlayView!=null) {
			mIsTouched = false;
			mOverlayView.stop();
			if (fireEvent && mListener!=null)
				mListener.shortcutsHaveBeenHidden();
			invalidate();
		}
	}
	
	public void setShortcuts(List<VRGestureShortcutProfile> shortcuts, VRGestureShortcutProfile configure) {
		mShortcuts = shortcuts;
		mConfigure = configure;
	}
	
	public List<VRGestureShortcutProfile> getShortcuts() {
		return mShortcuts;
	}
	public VRGestureShortcutProfile getConfigure() {
		return mConfigure;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		longClickTimerStop();
	}
	 
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This runs for visibility changes of this view or any ancestor, so hiding a parent also
		// closes open shortcuts.
		longClickTimerStop();
		shortcutsHide(false);
	}

	private void longClickTimerStart() {
		// Stopping first keeps at most one pending timer, so a second down restarts the 700 ms
		// count.
		longClickTimerStop();
		mLongClickTimer = new Timer();
		mLongClickTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						shortcutsShow();
					}
				});
			}
		}, 700l);
	}

	
	private void longClickTimerStop() {
		if (mLongClickTimer!=null) {
			// The field is cleared before cancel so that a later start or stop never touches the
			// cancelled timer.
			Timer t = mLongClickTimer;
			mLongClickTimer = null;
			t.cancel();
		}
	}

}
