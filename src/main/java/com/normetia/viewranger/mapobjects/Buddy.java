/*
 * Describes a buddy as a map object at a single coordinate, which Gson reads and writes under the
 * JSON name "coordinate" and which getCoordinate returns unchanged.
 */
package com.normetia.viewranger.mapobjects;

import com.normetia.viewranger.VRCoordinate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Buddy extends MapObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	@SerializedName("coordinate")
	private VRCoordinate mCoordinate = null;

	@Override
	public VRCoordinate getCoordinate()
	{
		return mCoordinate;
	}

	public void setCoordinate( VRCoordinate coordinate )
	{
		this.mCoordinate = coordinate;
	}

}
