/*
 * Places children in rows: onMeasure runs the wrapping once to size the layout, and onLayout runs
 * the same rule again to place each child. Both keep the rules in step, so a change to one wrap
 * test must be made in the other as well.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new row when a child doesn't fit, with the
 * given spacing between children and between rows.
 */
public class VRFlowLayout extends ViewGroup
{
	/**
	 * Gaps in pixels, read in the next measure and layout.
	 */
	public int horizontal_spacing = 0;
	public int vertical_spacing = 0;

	public VRFlowLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With no width limit the children all stay on one row, and the layout is as wide as that
		// row.
		final boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		final int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(childWidthSpec, childHeightSpec);
			int w = child.getMeasuredWidth();
			// A child only wraps when it is not the first in its row, so a child wider than the
			// row still gets a row of its own. With a width of 100, children 40 wide and a spacing
			// of 10, the third child wraps (x is 100).
			if (x > 0 && !unbounded && x + w > maxWidth)
			{
				height += rowHeight + vertical_spacing;
				x = 0;
				rowHeight = 0;
			}
			x += w + horizontal_spacing;
			// The spacing after the last child of a row is left out of the width.
			widest = Math.max(widest, x - horizontal_spacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// Adds the last row, which the loop has not counted yet.
		height += rowHeight;
		int width = unbounded ? widest : maxWidth;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth)
			{
				y += rowHeight + vertical_spacing;
				x = 0;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
			x += w + horizontal_spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
