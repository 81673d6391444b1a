/*
 * Draws a route-length range: a unit abbreviation centred near the top, a horizontal line with
 * dotted ends across the middle, and the from and to labels below it at either end. update
 * replaces both labels and redraws; the unit follows the user's length setting at each draw.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public class LengthView extends View {
    private String from = "0";
    /**
     * Field initializers run after the super constructor, so getContext is already available here.
     */
    private String to = getContext().getString(R.string.DI_Filter_Route_Length_Max);
    private Paint paint;
    private final int accentColor;

    public LengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentColor = context.getResources().getColor(R.color.accentBlue);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(-6974059);
        paint.setTextSize(getHeight() * 0.3f);
        // The unit is the abbreviation chosen for a length of 10000 under the user's length type,
        // recomputed on every draw.
        String lengthString = DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(),
                DistanceFormatter.getTypeForLength(10000, getUserLengthType()));
        Rect bounds = new Rect();
        paint.getTextBounds(lengthString, 0, lengthString.length(), bounds);
        float xPos = (getWidth() - bounds.width()) / 2;
        float yPos = getHeight() * 0.35f;
        canvas.drawText(lengthString, xPos, yPos, paint);

        float yLine = getHeight() / 2;
        float xStart = getWidth() * 0.1f;
        float xEnd = getWidth() * 0.9f;

        paint.setStrokeWidth(ScreenUtils.dp(1));
        canvas.drawLine(xStart, yLine, xEnd, yLine, paint);

        canvas.drawCircle(xStart, yLine, 4.0f, paint);
        canvas.drawCircle(xEnd, yLine, 4.0f, paint);

        paint.setColor(accentColor);
        // getHeight() / 2 is an int division; for a height of 100, labels are 35 pixels tall with
        // their baseline at 85.
        float strSize = (getHeight() / 2) * 0.7f;
        paint.setTextSize(strSize);
        Rect fromRect = new Rect();
        Rect toRect = new Rect();
        paint.getTextBounds(from, 0, from.length(), fromRect);
        paint.getTextBounds(to, 0, to.length(), toRect);
        int len2 = toRect.width();
        paint.setStrokeWidth(0);
        float yLabel = getHeight() - ((getHeight() / 2) - strSize);
        float x1 = (getWidth() * 0.06f);
        // The to label is right-aligned so it ends at 94 percent of the width, mirroring the from
        // label's 6 percent start.
        float x2 = (getWidth() * 0.94f) - len2;
        canvas.drawText(from, x1, yLabel, paint);
        canvas.drawText(to, x2, yLabel, paint);
    }

    private int getUserLengthType()
    {
        return UserSettings.getInstance().getLengthType();
    }

    public void update(String from, String to) {
        this.from = from;
        this.to = to;
        invalidate();
    }
}
