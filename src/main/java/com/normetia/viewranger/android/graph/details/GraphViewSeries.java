/*
 * Groups an array of x/y data points with a private, initially empty list of graph views.
 */
package com.normetia.viewranger.android.graph.details;

import com.normetia.viewranger.android.graph.VRGraphView;

import java.util.ArrayList;
import java.util.List;

public class GraphViewSeries {
	private final List<VRGraphView> graphViews = new ArrayList<VRGraphView>();
	/**
	 * the data
	 */
	GraphViewDataInterface[] values;
}
