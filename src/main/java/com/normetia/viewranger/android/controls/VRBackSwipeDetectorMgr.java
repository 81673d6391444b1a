/*
 * Deprecated container that holds one content view and a shadow view. It lays the content out
 * shifted right by an offset and paints the uncovered strip to its left. The shadow darkens the
 * strip less as it widens and adds a gradient at its right edge. The offset is clamped to the
 * container width and is changed only through the private setOffset, which setActive calls with 0.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.ui.utils.ScreenUtils;

@Deprecated
public class VRBackSwipeDetectorMgr extends ViewGroup
{

	private View mView = null;
	private ShadowView mShadowView;
	private boolean mHasTransparentBackground = false;

	public VRBackSwipeDetectorMgr(Context context)
	{
		super(context);
		mShadowView = new ShadowView(context);
		// The shadow is the first child, so the content view added later draws above it.
		addView(mShadowView, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
	}

	public void setActive(boolean active)
	{
		// Whatever the flag is, this resets the offset to 0.
		setOffset(0);
	}

	public void setView(View view)
	{
		// Only one content view is kept; a previous one is removed first.
		if (mView != null)
			removeView(mView);
		mView = view;
		addView(mView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/** Measure all child views. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		try
		{
			int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = getChildAt(i);
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		} catch (Exception ex)
		{
			// failures while measuring children are ignored
		}
		// The container takes the full size offered by the specs, whatever its children measured.
		int w = resolveSize(widthSize, widthMeasureSpec);
		int h = resolveSize(heightSize, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	/** Lays the content view out shifted right by the offset, with the shadow view filling the gap. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mView == null)
			return;
		int width = getWidth();
		int height = getHeight();
		int offset = mOffset;
		// The content keeps the full container width and may extend past the right edge, while the
		// shadow covers the gap from 0 to the offset.
		mView.layout(offset, 0, offset + width, height);
		mShadowView.layout(0, 0, offset, height);
		mShadowView.setMaxWidth(width);
	}

	public class ShadowView extends View
	{
		private int mShadowWidth = 0;
		private Rect mShadowRect = null;
		private float mMaxWidth = 0;

		public ShadowView(Context context)
		{
			super(context);
			mShadowWidth = ScreenUtils.dp(6);
		}

		public void setMaxWidth(float w)
		{
			mMaxWidth = w;
		}

		@Override
		public void draw(Canvas canvas)
		{
			int width = getWidth();
			if (width == 0)
				return;
			if (mHasTransparentBackground)
				return;
			if (mShadowRect == null)
				mShadowRect = new Rect();
			// Dimming fades as the strip widens. With a max width of 1000 and a width of 200,
			// alpha is 1 - 200/800 = 0.75, giving 135 of 180; from 800 pixels on, no dimming is
			// drawn.
			float alpha = 1 - width / (mMaxWidth * 0.8f);
			if (alpha > 0)
				canvas.drawColor(Draw.colorChageAlpha(0xFF000000, (int) (180 * alpha)));
			// The edge gradient is shadowWidth wide and is drawn only when the strip is more than
			// twice that width.
			if (width > mShadowWidth * 2)
			{
				mShadowRect.set(width - mShadowWidth, 0, width, getHeight());
				Draw.fillRectWith(canvas, mShadowRect, VRCorners.allZero(), 0, 0xcc000000, Draw.GradientDirection.FromLeft,
						0, 0, false, false, null, null);
			}
		}
	}

	private int mOffset = 0;

	private void setOffset(int offset)
	{
		// The offset is clamped to 0..width, and an unchanged value skips relayout and redraw.
		offset = Math.min(Math.max(0, offset), getWidth());
		if (offset == mOffset)
			return;
		mOffset = offset;
		requestLayout();
		invalidate();
	}

	/**
	 * Told about back swipes on the content; the screens here take the defaults.
	 */
	public interface VRBackSwipeListener
	{
	}

	private VRBackSwipeListener mBackSwipeListener = null;

	public void setBackSwipeListener(VRBackSwipeListener listener)
	{
		mBackSwipeListener = listener;
	}

	public void setHasTransparentBackground(boolean hasTransparentBackground)
	{
		mHasTransparentBackground = hasTransparentBackground;
	}

	public void setContainsPager(ViewPager pg)
	{
	}

	public void setContainsTitleBar(VRScreensTitleBar titlebar)
	{
	}

}
