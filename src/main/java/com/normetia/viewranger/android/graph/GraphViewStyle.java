package com.normetia.viewranger.android.graph;

import android.graphics.Color;

/**
 * The look of a graph: the colours of the grid and the axes, whether the vertical grid lines run
 * the full height, and the size of the legend box.
 */
public class GraphViewStyle {

	private int gridColor = Color.DKGRAY;
	private int axisColor = Color.GRAY;
	private boolean drawFullVerticalLine = false;
	private int legendWidth = 120;
	private int legendBorder = 10;
	private int legendSpacing = 10;
	private int legendMarginBottom = 0;

	public int getGridColor() {
		return gridColor;
	}

	public int getAxisColor() {
		return axisColor;
	}

	public boolean isDrawFullVerticalLine() {
		return drawFullVerticalLine;
	}

	public int getLegendWidth() {
		return legendWidth;
	}

	public int getLegendBorder() {
		return legendBorder;
	}

	public int getLegendSpacing() {
		return legendSpacing;
	}

	public int getLegendMarginBottom() {
		return legendMarginBottom;
	}
}
