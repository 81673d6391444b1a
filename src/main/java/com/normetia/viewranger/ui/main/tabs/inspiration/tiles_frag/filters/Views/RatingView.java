/*
 * Draws a row of five outlined stars and fills the first few in the accent colour to show a
 * rating. update sets how many are filled and requests a redraw.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.R;

public class RatingView extends View {
    private int stars;
    private Paint paint;
    private int accentColor;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentColor = context.getResources().getColor(R.color.accentBlue);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(-9079435);

        float startSpacing = 1f / 4;
        // The width is divided as an int; a width of 160 gives 20 pixel stars spaced 25 apart,
        // with left edges at x 25, 50, 75, 100 and 125.
        float startSize = getWidth() / 8;
        float startXOffset = startSize * startSpacing;
        float startY = (getHeight() - startSize) / 2;

        for (int i = 1; i <= 5; i++) {
            float xPos = (i * startSize) + (i * startXOffset);
            drawStart(canvas, paint, xPos, startY, startSize, startSize);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);

        // Filled stars are drawn over the outlined ones in the same positions, so outlines show
        // only for unfilled stars.
        for (int i = 1; i <= stars; i++) {
            float xPos = (i * startSize) + (i * startXOffset);
            drawStart(canvas, paint, xPos, startY, startSize, startSize);
        }
    }

    /**
     * Traces a ten-point star from the apex clockwise as fractions of the box, then closes it back
     * at the apex; callers pass only square boxes.
     */
    private void drawStart(Canvas canvas, Paint paint, float x, float y, float w, float h) {
        Path path = new Path();
        float firstPointX = 0.5f*h + x;
        float firstPointY = y;
        path.moveTo(firstPointX, firstPointY); //apex of star

        path.lineTo(0.38f*h + x, 0.40f*w + y);
        path.lineTo(0.00f*h + x, 0.40f*w + y);
        path.lineTo(0.31f*h + x, 0.63f*w + y);
        path.lineTo(0.20f*h + x, 1.00f*w + y);
        path.lineTo(0.50f*h + x, 0.78f*w + y);
        path.lineTo(0.80f*h + x, 1.00f*w + y);
        path.lineTo(0.69f*h + x, 0.63f*w + y);
        path.lineTo(1.00f*h + x, 0.40f*w + y);
        path.lineTo(0.62f*h + x, 0.40f*w + y);

        path.lineTo(firstPointX, firstPointY);

        canvas.drawPath(path, paint);
    }

    public void update(int stars) {
        this.stars = stars;
        invalidate();
    }
}
