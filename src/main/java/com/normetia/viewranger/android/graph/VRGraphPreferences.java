package com.normetia.viewranger.android.graph;

import com.normetia.viewranger.settings.UserSettings;

/**
 * Process-wide graph colors stored as ARGB ints in statics, shared by every graph.
 */
public class VRGraphPreferences {
	
	private static int linePaintColor;

	/**
	 * Color of the rest zone
	 */
	private static int restZoneColor;
	
	/**
	 * Color of the fat burning zone
	 */
	private static int fatBurningZoneColor;

	/**
	 * Color of the aerobic zone
	 */
	private static int aerobicZoneColor;
	
	/**
	 * Color of the steady state zone
	 */
	private static int steadyStateZoneColor;
	
	/**
	 * Color of the anaerobic zone
	 */
	private static int anaerobicZoneColor;
	
	/**
	 * Color of the maximal zone
	 */
	private static int maximalZoneColor;
	
	/**
	 * Background color of the graph
	 */
	private static int bgPaint;
	
	/**
	 * Color for axis in graph
	 */
	private static int axisPaint;
	
	/**
	 * Color for text labels in graph
	 */
	private static int labelPaint;
	
	/**
	 * Color for underline shadow in graph
	 */
	private static int underlinePaint;
	
	/**
	 * Color for horizontal and vertical lines for graph grid
	 */
	private static int horVerLineColor;
	
	/**
	 * Color used in night mode
	 */
	private static int night_mode_color = 0xFFA60000;

	/**
	 * Only the line color has a setter; the other colors keep the values set in the static block.
	 */
	public static void setLinePaintColor(int linePaintColor) {
		VRGraphPreferences.linePaintColor = linePaintColor;
	}

	public static int getLinePaintColor() {
		return linePaintColor;
	}

	public static int getRestZoneColor() {
		return restZoneColor;
	}

	public static int getFatBurningZoneColor() {
		return fatBurningZoneColor;
	}

	public static int getAerobicZoneColor() {
		return aerobicZoneColor;
	}

	public static int getSteadyStateZoneColor() {
		return steadyStateZoneColor;
	}

	public static int getAnaerobicZoneColor() {
		return anaerobicZoneColor;
	}

	public static int getMaximalZoneColor() {
		return maximalZoneColor;
	}
	
	public static int getBGPaintColor(){
		return bgPaint;
	}
	
	/**
	 * Night mode overrides only the axis and label colors. The other colors stay the same.
	 */
	public static int getAxisPaintColor(){
		if (UserSettings.getInstance().isNightMode()) {
			return night_mode_color;
		}
		return axisPaint;
	}
	
	public static int getLabelPaintColor(){
		if (UserSettings.getInstance().isNightMode()) {
			return night_mode_color;
		}
		return labelPaint;
	}

	public static int getUnderlinePaintColor() {
		return underlinePaint;
	}

	public static int getGridPaintColor() {
		return horVerLineColor;
	}
	
	// fill up static variables with default values (ARGB)
	static{
		linePaintColor =    0xFFA4C639;
		axisPaint =         0xFFA5A5A5;
		// Zone colors use alpha 0x54 = 84/255, about 33% opacity, so the graph stays visible under
		// the bands.
		restZoneColor =     0x543366FF;
		fatBurningZoneColor=0x549933FF;
		aerobicZoneColor =     0x541A5C00;
		steadyStateZoneColor=  0x54FFE303;
		anaerobicZoneColor =0x54EE7621;
		maximalZoneColor=   0x54E3170D;
		labelPaint = 			0xFFD9D9D9;
		horVerLineColor = 		0xFF303030;
		underlinePaint = 		  0xA01A5C00;
	}

	
}
