/*
 * Contract for one graph data point exposing x and y as doubles.
 */
package com.normetia.viewranger.android.graph.details;

public interface GraphViewDataInterface {
	public double getX();

	public double getY();

}
