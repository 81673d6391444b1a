package com.normetia.viewranger.android.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags a bar that is pulled up from the bottom of the screen. The adapter places the bar by its
 * top position: 0 is fully pulled up, getControlsFullHeight() shows only its header. On release
 * the bar slides to the nearer of the two states.
 */
public class VRPullUpListener implements View.OnTouchListener {

	/** Only the header of the bar shows. */
	public static final int STATE_SMALL = 0;
	/** The bar is pulled up to its full height. */
	public static final int STATE_FULL = 1;

	/** One animation step lasts about one frame. */
	private static final int STEP_MS = 16;
	private static final int DEFAULT_STEPS = 15;

	public interface DragAdapter {
		Context getContext();

		/** Top position of the bar when only its header shows. */
		int getControlsFullHeight();

		int getCurrentPosition();

		void setTopMarginPosition(int position);
	}

	private final DragAdapter mAdapter;
	private int mShowState = STATE_SMALL;
	private float mDownY;
	private int mDownPosition;
	private ValueAnimator mAnimator = null;

	public VRPullUpListener(DragAdapter adapter) {
		mAdapter = adapter;
	}

	public int getShowState() {
		return mShowState;
	}

	public void animateTo(int state) {
		animateTo(DEFAULT_STEPS, state);
	}

	/**
	 * Slides the bar to the position of state in the given number of steps (0 places it at once).
	 */
	public void animateTo(int steps, int state) {
		mShowState = state;
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		int target = state == STATE_FULL ? 0 : mAdapter.getControlsFullHeight();
		int from = mAdapter.getCurrentPosition();
		if (steps <= 0 || from == target) {
			mAdapter.setTopMarginPosition(target);
			return;
		}
		mAnimator = ValueAnimator.ofInt(from, target);
		mAnimator.setDuration((long) steps * STEP_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mAdapter.setTopMarginPosition((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	@Override
	public boolean onTouch(View parV, MotionEvent event) {
		int full = mAdapter.getControlsFullHeight();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mAnimator != null) {
					mAnimator.cancel();
					mAnimator = null;
				}
				mDownY = event.getRawY();
				mDownPosition = mAdapter.getCurrentPosition();
				return true;
			case MotionEvent.ACTION_MOVE:
				int position = mDownPosition + (int) (event.getRawY() - mDownY);
				mAdapter.setTopMarginPosition(Math.max(0, Math.min(full, position)));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The bar settles in the state whose position is nearer.
				animateTo(mAdapter.getCurrentPosition() < full / 2 ? STATE_FULL : STATE_SMALL);
				return true;
			default:
				return true;
		}
	}
}
