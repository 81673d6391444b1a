package com.normetia.viewranger.android.graph.details;

import java.util.ArrayList;
import java.util.List;

/**
 * One data series; values stays null until it is assigned.
 */
public class GraphViewSeries {
	private final List<GraphView> graphViews = new ArrayList<GraphView>();
	/**
	 * the data
	 */
	GraphViewDataInterface[] values;
}
