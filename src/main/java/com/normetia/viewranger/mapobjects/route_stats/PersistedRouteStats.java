/*
 * Holds a route length that can be serialized and written as a one-property JSON object; the
 * length stays NaN until setLength is called.
 */
package com.normetia.viewranger.mapobjects.route_stats;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class PersistedRouteStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private double mLength;
	
	public PersistedRouteStats(){
		mLength = Double.NaN;
	}

	public void setLength(double length){
		this.mLength = length;
	}

	public double getLength(){
		return mLength;
	}

	public JsonObject toJson(){
		JsonObject ret = new JsonObject();
		ret.addProperty("length", getLength());
		return ret;
	}
}
