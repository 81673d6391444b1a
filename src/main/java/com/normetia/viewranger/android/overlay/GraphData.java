package com.normetia.viewranger.android.overlay;

import java.util.HashMap;

/**
 * One graph of a track or route: the sample positions (xData, for tracks the times), the values
 * (yData), the value range, its title, type and colour, and the indexes where the recording was
 * split into segments.
 */
public class GraphData
{
	private double[] xData;
	private double[] yData;
	private int type;
	private String title;
	private double minYvalue;
	private double maxYvalue;
	private double maxXvalue;
	/** The step of the Y axis labels; NaN lets the chart choose. */
	private float granuality = Float.NaN;
	/** 0 keeps the chart's own colour. */
	private int color;
	private HashMap<Integer, Boolean> fragmentIndexes;

	public double[] getxData()
	{
		return xData;
	}

	public void setxData(double[] xData)
	{
		this.xData = xData;
	}

	public double[] getYData()
	{
		return yData;
	}

	public void setYData(double[] yData)
	{
		this.yData = yData;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public double getMinYvalue()
	{
		return minYvalue;
	}

	public void setMinYvalue(double minYvalue)
	{
		this.minYvalue = minYvalue;
	}

	public void setMaxYvalue(double maxYvalue)
	{
		this.maxYvalue = maxYvalue;
	}

	/**
	 * The largest Y value, used to scale graphs of different units to one range.
	 */
	public double getMaxYdata()
	{
		return maxYvalue;
	}

	public double getMaxXvalue()
	{
		return maxXvalue;
	}

	public void setMaxXvalue(double maxXvalue)
	{
		this.maxXvalue = maxXvalue;
	}

	public float getGranuality()
	{
		return granuality;
	}

	public void setGranuality(float granuality)
	{
		this.granuality = granuality;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public HashMap<Integer, Boolean> getFragmentIndexes()
	{
		return fragmentIndexes;
	}

	public void setFragmentIndexes(HashMap<Integer, Boolean> fragmentIndexes)
	{
		this.fragmentIndexes = fragmentIndexes;
	}
}
