package com.normetia.viewranger.android.controls.tip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a series of tips over the activity, one at a time: the screen is dimmed except an ellipse
 * around the tip's target (a view or a screen rectangle), the tip's own view is placed beside it,
 * and a tap anywhere goes to the next tip. onClosed runs after the last one.
 */
public class VRTip
{
	/**
	 * One tip: what it points at and the view that explains it.
	 */
	public static class Tip
	{
		private final View mTarget;
		private final Rect mTargetRect;
		private final View mTipView;

		public Tip(View target, View tipView)
		{
			mTarget = target;
			mTargetRect = null;
			mTipView = tipView;
		}

		public Tip(Rect targetRectOnScreen, View tipView)
		{
			mTarget = null;
			mTargetRect = targetRectOnScreen;
			mTipView = tipView;
		}

		Rect getRectOnScreen()
		{
			if (mTargetRect != null)
				return new Rect(mTargetRect);
			int[] loc = new int[2];
			mTarget.getLocationOnScreen(loc);
			return new Rect(loc[0], loc[1], loc[0] + mTarget.getWidth(), loc[1] + mTarget.getHeight());
		}
	}

	/**
	 * Asked just before the tips show; false drops them (for example when the screen has changed).
	 */
	public interface TipConfirmShowing
	{
		boolean showTip();
	}

	private static VRTip sVisible = null;

	private final Activity mActivity;
	private final List<Tip> mTips;
	private final Runnable mOnClosed;
	private final FrameLayout mOverlay;
	private final VRBitmapCache mBitmapCache = new VRBitmapCache();
	private VRTipHighlightBackground mBackground = null;
	private int mIndex = -1;

	public static int getHighLightColor(Context context)
	{
		return ContextCompat.getColor(context, R.color.colorPrimaryGreen);
	}

	public static int getSecondHighLightColor()
	{
		return Color.WHITE;
	}

	public static boolean isOneCurrentlyVisible()
	{
		return sVisible != null;
	}

	public static void show(Context context, List<Tip> tips, Runnable onClosed)
	{
		show(context, tips, onClosed, null);
	}

	public static void show(final Context context, final List<Tip> tips, final Runnable onClosed, final TipConfirmShowing confirmBeforeShow)
	{
		if (!(context instanceof Activity) || tips == null || tips.isEmpty())
		{
			if (onClosed != null)
				onClosed.run();
			return;
		}
		final Activity activity = (Activity) context;
		// Posted so the targets have been laid out when their places are read.
		activity.getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity.isFinishing() || sVisible != null
						|| (confirmBeforeShow != null && !confirmBeforeShow.showTip()))
				{
					if (onClosed != null)
						onClosed.run();
					return;
				}
				new VRTip(activity, tips, onClosed).next();
			}
		});
	}

	private VRTip(Activity activity, List<Tip> tips, Runnable onClosed)
	{
		mActivity = activity;
		mTips = new ArrayList<Tip>(tips);
		mOnClosed = onClosed;
		mOverlay = new FrameLayout(activity);
		mOverlay.setClickable(true);
		mOverlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				next();
			}
		});
		mOverlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View v)
			{
			}

			@Override
			public void onViewDetachedFromWindow(View v)
			{
				if (sVisible == VRTip.this)
					sVisible = null;
			}
		});
		((ViewGroup) activity.getWindow().getDecorView()).addView(mOverlay,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sVisible = this;
	}

	private void next()
	{
		mIndex++;
		if (mBackground != null)
			mBackground.release();
		mOverlay.removeAllViews();
		if (mIndex >= mTips.size())
		{
			close();
			return;
		}
		final Tip tip = mTips.get(mIndex);
		mBackground = new VRTipHighlightBackground(mOverlay, tip.getRectOnScreen(), new VRTipHighlightBackground.TipHighlightListener()
		{
			@Override
			public void onFirstDraw(final Rect hlArea)
			{
				mOverlay.post(new Runnable()
				{
					@Override
					public void run()
					{
						placeTipView(tip.mTipView, hlArea);
					}
				});
			}
		}, getHighLightColor(mActivity));
		mOverlay.setBackgroundDrawable(mBackground);

		FrameLayout.LayoutParams tapParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		tapParams.bottomMargin = mOverlay.getHeight() / 20;
		mOverlay.addView(new VRTapToContinue(mActivity, mBitmapCache), tapParams);
		mOverlay.invalidate();
	}

	/**
	 * Below the highlighted area when it is in the upper half of the screen, else above it.
	 */
	private void placeTipView(View tipView, Rect hlArea)
	{
		if (tipView.getParent() != null)
			((ViewGroup) tipView.getParent()).removeView(tipView);
		boolean below = hlArea.centerY() < mOverlay.getHeight() / 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, (below ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
		if (below)
			params.topMargin = Math.max(0, hlArea.bottom);
		else
			params.bottomMargin = Math.max(0, mOverlay.getHeight() - hlArea.top);
		mOverlay.addView(tipView, params);
	}

	private void close()
	{
		((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
		mBitmapCache.clearAndRecycle();
		sVisible = null;
		if (mOnClosed != null)
			mOnClosed.run();
	}
}
