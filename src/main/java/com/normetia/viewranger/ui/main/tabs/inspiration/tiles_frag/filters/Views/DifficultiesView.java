/*
 * Draws five bars of rising height for difficulty levels 1 to 5, the selected levels filled in the
 * accent colour and the others outlined. update swaps in a new list of levels and redraws; an
 * empty list fills all five bars.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.R;

import java.util.ArrayList;

public class DifficultiesView extends View {
    /**
     * Holds level numbers 1 to 5, matched against bar index plus one.
     */
    public ArrayList<Integer> difficulties = new ArrayList<> ();
    private int accentColor;
    private Paint paint;

    public DifficultiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentColor = context.getResources().getColor(R.color.accentBlue);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        // Two passes over the same bars: the fill pass draws selected bars, then the stroke pass
        // outlines the unselected ones.
        drawRectangles(canvas, paint, true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(-9079435);
        drawRectangles(canvas, paint, false);
    }

    private void drawRectangles(Canvas canvas, Paint paint, boolean active) {
        float rectSpacing =  1f /4;
        float rectMarginTop = 0.2f;

        // The width is divided as an int before conversion; a width of 160 gives bars 20 wide with
        // 5 pixel gaps, starting at x 20, 45, 70, 95 and 120.
        float rectWidth = getWidth() /8;
        float rectXOffset = rectWidth * rectSpacing;
        float rectHeightFactor = getHeight() /7f;
        float rectHeightOffset = getHeight() * rectMarginTop;

        for (int i = 0; i < 5; i++) {
            float rectHeight = rectHeightFactor * (i + 1);

            float rectX = ((1+i) * rectWidth) + (i * rectXOffset);
            // This simplifies to 0.9 of the height minus the bar height, so every bar's bottom
            // edge rests at 90 percent of the view height.
            float rectY = (getHeight() - (2 * rectHeightOffset) - rectHeight) + (1.5f * rectHeightOffset);

            // The fill pass draws a bar if its level is selected or none are, and the stroke pass
            // draws it only if some levels are selected and this one is not.
            if ((active && (difficulties.contains(i + 1) || difficulties.size() == 0))
                    || (!active && (!difficulties.contains(i + 1)) && (difficulties.size() > 0))) {
                canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paint);
            }
        }
    }

    public void update(ArrayList<Integer> difficulties) {
        this.difficulties = difficulties;
        invalidate();
    }
}
