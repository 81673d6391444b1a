package com.normetia.viewranger.android.controls;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * The view animations of the older screens: fades, and slides in from or out to a side of the
 * parent.
 */
public class Animations
{
	private static final long DEFAULT_DURATION = 300;

	public static Animation fadeInFromAlpha(float fromAlpha)
	{
		return fadeInFromAlpha(fromAlpha, DEFAULT_DURATION);
	}

	public static Animation fadeInFromAlpha(float fromAlpha, long duration)
	{
		Animation a = new AlphaAnimation(fromAlpha, 1f);
		a.setDuration(duration);
		return a;
	}

	/**
	 * Fades to transparent and stays so (fillAfter), until the view is hidden or removed.
	 */
	public static Animation fadeOut(long duration)
	{
		Animation a = new AlphaAnimation(1f, 0f);
		a.setDuration(duration);
		a.setFillAfter(true);
		return a;
	}

	public static Animation inFromBottom()
	{
		return inFromBottom(DEFAULT_DURATION);
	}

	public static Animation inFromBottom(long duration)
	{
		return slide(0f, 0f, 1f, 0f, duration, false);
	}

	public static Animation outToBottom(long duration)
	{
		return slide(0f, 0f, 0f, 1f, duration, true);
	}

	public static Animation inFromTop()
	{
		return slide(0f, 0f, -1f, 0f, DEFAULT_DURATION, false);
	}

	public static Animation inFromRight()
	{
		return slide(1f, 0f, 0f, 0f, DEFAULT_DURATION, false);
	}

	public static Animation outToRight()
	{
		return slide(0f, 1f, 0f, 0f, DEFAULT_DURATION, true);
	}

	/**
	 * The rows of a list slide in from the right and fade in, one shortly after the other.
	 */
	public static LayoutAnimationController listItemsSlideInController()
	{
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fadeInFromAlpha(0f, 150));
		set.addAnimation(slide(0.5f, 0f, 0f, 0f, 150, false));
		return new LayoutAnimationController(set, 0.25f);
	}

	/**
	 * Moves the view by fractions of its own size.
	 */
	private static Animation slide(float fromX, float toX, float fromY, float toY, long duration, boolean fillAfter)
	{
		Animation a = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		a.setDuration(duration);
		a.setFillAfter(fillAfter);
		return a;
	}
}
