/*
 * A point of interest is a map object placed at one coordinate, which Gson reads and writes as
 * "coordinate". It adds no state beyond that and the fields MapObject holds.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.VRCoordinate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class POI extends MapObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	@SerializedName("coordinate")
	private VRCoordinate mCoordinate = null;

	public POI()
	{
		super();
	}

	/** Returns the coordinate that this is located at */
	public VRCoordinate getCoordinate()
	{
		return mCoordinate;
	}

	public void setCoordinate(VRCoordinate coordinate)
	{
		this.mCoordinate = coordinate;
	}
}
