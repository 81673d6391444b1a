package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.view.View;

/**
 * An invisible, zero-size view that can take the focus, so that no text field of a form gets it
 * (and opens the keyboard) when the form is shown.
 */
public class EmptyFocusField extends View
{
	public EmptyFocusField(Context context)
	{
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(0, 0);
	}
}
