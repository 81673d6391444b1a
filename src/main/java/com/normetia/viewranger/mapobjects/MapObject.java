/*
 * Common base for map objects. It holds a name, icon, default-icon flag, description, header
 * image, id, modification date and a property store. Subclasses supply the coordinate that
 * HasCoordinate requires. Every field is a plain value set and read through its own accessor,
 * except the property store, which is created on first access.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.MemoryKeyValueStore;

import java.io.Serializable;

public abstract class MapObject implements HasCoordinate, Serializable
{
	private static final long serialVersionUID = -6827948426795549914L;

	private String		mName			= null;
	private String		mIcon			= null;
	/**
	 * Stays -1 until setModDate is called.
	 */
	private long		mModDate		= -1;

	/**
	 * Kept apart from mIcon: setIcon leaves this flag unchanged, so callers must set both.
	 */
	private boolean		mIconIsDefault = false;
	
	// some map objects needs to be persisted with id's - e.g. waypoints in routes
	private String mMapObjectId = null;
	private String mDescription = null;
	private String mHeaderImage = null;
	private MemoryKeyValueStore mProperties = null;

	public MapObject()
	{
		super();
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getIcon()
	{
		return mIcon;
	}

	public void setIcon(String icon)
	{
		this.mIcon = icon;
	}

	/** Tells whether default/generic icon was used. */
	public void setIconIsDefault(boolean defaultIcon)
	{
		this.mIconIsDefault = defaultIcon;
	}

	/** Tells whether default/generic icon was used. */
	public boolean isIconDefault()
	{
		return mIconIsDefault;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String mDescription)
	{
		this.mDescription = mDescription;
	}

	public String getMapObjectId()
	{
		return mMapObjectId;
	}

	public void setMapObjectId( String id )
	{
		mMapObjectId = id;
	}

	public String getHeaderImage()
	{
		return mHeaderImage;
	}

	public void setHeaderImage( String image )
	{
		mHeaderImage = image;
	}
	
	public void setModDate( long date )
	{
		mModDate = date;
	}

	public long getModDate()
	{
		return mModDate;
	}

	public MemoryKeyValueStore getProperties()
	{
		// The store is created on the first call, and later calls return that same instance, so
		// entries put into it stay with this object.
		if ( mProperties == null )
		{
			mProperties = new MemoryKeyValueStore();
		}
		return mProperties;
	}
}
