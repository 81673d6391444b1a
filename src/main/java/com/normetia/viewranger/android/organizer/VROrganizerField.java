/*
 * Holds an organizer entry's name string resource, its left and right image resource ids, and an
 * optional name override. getName returns the override if it is set, otherwise the resolved string
 * resource, and null when nameRes is 0.
 */
package com.normetia.viewranger.android.organizer;

import android.content.Context;

public abstract class VROrganizerField
{
	private int		nameRes = 0;
	private int		imageLeft = 0;
	private int		imageRight = 0;
	private String	nameOverride = null;
	
	public VROrganizerField(int nameRes)
	{
		this.nameRes = nameRes;
	}
	
	public String getName(Context c)
	{
		return nameOverride != null ? nameOverride : nameRes == 0 ? null : c.getString(nameRes);
	}
	
	/**
	 * The base class always returns null; subclasses can supply a caption.
	 */
	public String getCaption(Context c)
	{
		return null;
	}

	public int getNameRes()
	{
		return nameRes;
	}
	public void setNameRes(int nameRes)
	{
		this.nameRes = nameRes;
	}
	public int getImageLeft()
	{
		return imageLeft;
	}
	public void setImageLeft(int imageLeft)
	{
		this.imageLeft = imageLeft;
	}
	public int getImageRight()
	{
		return imageRight;
	}
	public void setImageRight(int imageRight)
	{
		this.imageRight = imageRight;
	}

	public String getNameOverride()
	{
		return nameOverride;
	}

	public void setNameOverride(String text)
	{
		this.nameOverride = text;
	}
}
