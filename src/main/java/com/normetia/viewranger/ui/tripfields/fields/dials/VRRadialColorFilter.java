/*
 * Holds an angle interval and a colour. applies reports whether an angle falls inside the
 * interval, ends included, and returns false whenever the filter is inactive. It starts inactive,
 * with a zero interval and a transparent colour.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

public class VRRadialColorFilter
{
	private int mColor;
	private float mDegreesFrom;
	private float mDegreesTo;
	private boolean mActive;

	public VRRadialColorFilter()
	{
		mDegreesFrom = 0;
		mDegreesTo = 0;
		mColor = 0x00000000;
		mActive = false;
	}

	public int getColor()
	{
		return mColor;
	}

	public void setDegreesFromTo(float degreesFrom, float degreesTo)
	{
		mDegreesFrom = degreesFrom;
		mDegreesTo = degreesTo;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public void setActive(boolean active)
	{
		mActive = active;
	}

	public boolean applies(float angle)
	{
		return mActive ? (mDegreesFrom <= angle) && (angle <= mDegreesTo) : false;
	}

}
