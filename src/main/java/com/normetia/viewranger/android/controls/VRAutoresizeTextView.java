/*
 * Shrinks the text to fit on each layout: onLayout passes the inner box to fitText, which tries
 * sizes from the wanted size downwards in steps of 1 sp and keeps the first that fits. The wanted
 * size comes from the constructor or setTextSize, so fitting never lowers the starting point for
 * the next layout.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view whose text shrinks, down to the minimum size (in sp), until it fits the view; the
 * text is never drawn larger than the maximum size or the size that was set.
 */
public class VRAutoresizeTextView extends TextView
{
	private float mMinTextSizeSp = 9;
	private float mMaxTextSizeSp = 100;
	/**
	 * The size asked for, in sp; fitText only changes the shown size and leaves this value as it
	 * is.
	 */
	private float mWantedTextSizeSp;

	public VRAutoresizeTextView(Context context)
	{
		super(context);
		mWantedTextSizeSp = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	public void setMinTextSize(float sp)
	{
		mMinTextSizeSp = sp;
		requestLayout();
	}

	public void setMaxTextSize(float sp)
	{
		mMaxTextSizeSp = sp;
		requestLayout();
	}

	@Override
	public void setTextSize(float size)
	{
		mWantedTextSizeSp = size;
		super.setTextSize(size);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The box inside the compound padding, so side drawables and padding take no room from the
		// text.
		fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
				bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
	}

	private void fitText(int width, int height)
	{
		if (width <= 0 || height <= 0 || getText() == null)
			return;
		// For example, a wanted size of 20 sp with a maximum of 100 starts at 20; if 20 to 17
		// overflow and 16 fits, 16 is kept.
		float sp = Math.min(mWantedTextSizeSp, mMaxTextSizeSp);
		TextPaint paint = new TextPaint(getPaint());
		while (sp > mMinTextSizeSp)
		{
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
			StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			// A text fits when it is no taller than the box and has no more lines than
			// getMaxLines; a maximum below 1 counts as 1.
			if (layout.getHeight() <= height && layout.getLineCount() <= Math.max(1, getMaxLines()))
				break;
			sp -= 1;
		}
		// The loop can end below the minimum (a start of 9.5 steps down to 8.5), so the size is
		// raised back to the minimum.
		sp = Math.max(sp, mMinTextSizeSp);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
		// Sizes within half a pixel of the current one are left alone, which spares a relayout for
		// no visible change.
		if (Math.abs(getTextSize() - px) > 0.5f)
		{
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}
}
