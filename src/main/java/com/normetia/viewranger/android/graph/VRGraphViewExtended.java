/*
 * Overrides the legend drawing of VRGraphView to paint a rounded, semi-transparent grey box
 * holding one coloured square and one label per training zone, with colours taken from
 * VRGraphPreferences. drawLegend sizes the box from the paint's text size and the graph style's
 * spacing, border and width, pins it near the right edge and places it at the top, middle or
 * bottom according to legendAlign. It then draws the rows with getLegendColor and getLegendText,
 * which use the same index order from the maximal zone down to the rest zone.
 */
package com.normetia.viewranger.android.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

@Deprecated
public class VRGraphViewExtended extends VRGraphView {

	private Paint paint = new Paint();
	private LegendAlign legendAlign = LegendAlign.BOTTOM;
	private RectF legendPath;
	
	@Override
	protected void drawLegend(Canvas canvas, float graphHeight, float graphWidth) {
		float textSize = paint.getTextSize();
		int legendSpacing = getGraphViewStyle().getLegendSpacing();
		int legendBorder = getGraphViewStyle().getLegendBorder();
		int legendWidth = getGraphViewStyle().getLegendWidth();
		
		int border = legendBorder;
		// Each colour square is 80% of the text size, and the box height stacks one square plus
		// spacing per graph, adds a border at top and bottom and drops the trailing spacing: text
		// size 20 gives 16-pixel squares, and with spacing 10, border 5 and six graphs the height
		// is 26*6 + 10 - 10 = 156.
		int legendBoxSize = (int) (textSize * 0.8);
		int hSpacing = legendSpacing;
		paint.setARGB(180, 100, 100, 100);
		float legendHeight = (legendBoxSize + hSpacing) * getNumGraphs() + border * 2 - hSpacing;
		float legendWidth2 = legendWidth;
		
		int lm = 0;
		// The left edge leaves twice the border between the box and the graph's right edge: graph
		// width 400, legend width 150 and border 5 give x2 = 240 and a right edge at 390.
		float x2 = graphWidth - lm - legendWidth2 - border * 2;

		float y2;
		switch (legendAlign) {
		case TOP:
			y2 = 0;
			break;
		case MIDDLE:
			y2 = graphHeight / 2;
			break;
		default:
			// BOTTOM, and any value other than TOP or MIDDLE, lifts the box 20 pixels plus the
			// style's bottom margin above the graph's bottom.
			y2 = graphHeight - 20 - legendHeight - getGraphViewStyle().getLegendMarginBottom();
			break;
		}
		
		
		RectF rect = new RectF(x2, y2, x2 + legendWidth2, y2 + legendHeight);
		legendPath = rect;

		canvas.drawRoundRect(rect, 8, 8, paint);

		for (int i = 0; i < 6; i++) {
			paint.setColor(getLegendColor(i));
			// Row i starts i steps of square-plus-spacing below the top border; the label's
			// baseline sits level with the square's bottom edge, one legend spacing to the right
			// of the square.
			RectF r = new RectF(x2 + border, y2 + border +  + i * (legendBoxSize + hSpacing), x2 + legendBoxSize + border,
					y2 + border  +  + i * (legendBoxSize + hSpacing) + legendBoxSize);
			canvas.drawRect(r, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(Color.WHITE);
			canvas.drawText(getLegendText(i), 
					x2 + legendBoxSize + border  + legendSpacing, 	// x
					y2 + border + legendBoxSize + i * (legendBoxSize + hSpacing), 	// y
					paint);
		}
	}

	/**
	 * Zone colours are stored with partial alpha (0x54), so OR-ing 0xFF000000 makes the legend
	 * square fully opaque while keeping its RGB: 0x54E3170D becomes 0xFFE3170D. Indices outside 0
	 * to 5 give 0, which is fully transparent.
	 */
	private int getLegendColor(int pos) {
		switch (pos) {
		case 0:
			return 0xFF000000 | VRGraphPreferences.getMaximalZoneColor();
		case 1:
			return 0xFF000000 | VRGraphPreferences.getAnaerobicZoneColor();
		case 2:
			return 0xFF000000 | VRGraphPreferences.getSteadyStateZoneColor();
		case 3:
			return 0xFF000000 | VRGraphPreferences.getAerobicZoneColor();
		case 4:
			return 0xFF000000 | VRGraphPreferences.getFatBurningZoneColor();
		case 5:
			return 0xFF000000 | VRGraphPreferences.getRestZoneColor();
		}
		return 0;
	}
		
	/**
	 * Uses the same index order as getLegendColor, so the label in row i matches the colour of
	 * that row's square.
	 */
	private String getLegendText(int pos) {
		switch (pos) {
		case 0:
			return "Maximal zone";
		case 1:
			return "Anaerobic zone";
		case 2:
			return "Steady state zone";
		case 3:
			return "Aerobic zone";
		case 4:
			return "Fat burning zone";
		case 5:
			return "Rest zone";
		}
		return "";
	}
	
	protected VRGraphViewExtended() {
		super(null, null);
	}

	public VRGraphViewExtended(Context context) {
		super(context, null);
	}

}
