/*
 * Deprecated factories for plain views that paint a black gradient fading to transparent, vertical
 * by default or from the left for the LR variant.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

@Deprecated
public class Shadows
{

	public static View getShadowView(int alpha, Context context)
	{
		return getShadowView(alpha, context, false);
	}

	public static View getShadowView(int alpha, Context context, boolean top)
	{
		ShadowView shadow = new ShadowView(context);
		// Only one end gets the alpha: top or rightAddedShadow moves it from the first colour to
		// the second, and the other end stays fully transparent black.
		shadow.topColor = Color.argb(top ? 0 : alpha, 0, 0, 0);
		shadow.bottomColor = Color.argb(top ? alpha : 0, 0, 0, 0);
		return shadow;
	}

	public static View getShadowViewLR(int alpha, Context context, boolean rightAddedShadow)
	{
		ShadowView shadow = new ShadowView(context);
		shadow.topColor = Color.argb(rightAddedShadow ? 0 : alpha, 0, 0, 0);
		shadow.bottomColor = Color.argb(rightAddedShadow ? alpha : 0, 0, 0, 0);
		shadow.gradDirection = Draw.GradientDirection.FromLeft;
		return shadow;
	}

	private static class ShadowView extends View
	{
		public int topColor = 0;
		public int bottomColor = 0;
		public Draw.GradientDirection gradDirection = Draw.GradientDirection.FromTop;
		private Rect mRect = new Rect();

		public ShadowView(Context context)
		{
			super(context);
			// A transparent background means only the gradient shows.
			setBackgroundDrawable(new ColorDrawable(0));
		}

		@Override
		public void draw(Canvas canvas)
		{
			super.draw(canvas);
			mRect.set(0, 0, getWidth(), getHeight());
			// With the factories above, both colours are zero only when alpha was 0, and then the
			// fill is skipped.
			if (topColor != 0 || bottomColor != 0)
				Draw.fillRectWith(canvas, mRect, VRCorners.allZero(), topColor, bottomColor, gradDirection,
						0, 0, false, false, null, null);
		}

	}

}
