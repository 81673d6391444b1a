/*
 * Draws a bar that fills the view from the left edge in proportion to a 0–100 progress value.
 * setProgress clamps the value and asks for a redraw, and onDraw reads the stored progress and
 * colour.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MiniProgressBar extends View {

  int mProgress = 0;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  int mColor = 0;

  public MiniProgressBar(final Context context) {
    super(context);
  }

  public MiniProgressBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public MiniProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public MiniProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * A value of -5 is stored as 0 and 130 is stored as 100. postInvalidate lets this be called from
   * any thread.
   */
  public void setProgress(final int progress) {
    mProgress = progress;
    if (progress < 0) {
      mProgress = 0;
    }
    if (progress > 100) {
      mProgress = 100;
    }
    postInvalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    paint.setStrokeWidth(0f);
    // A colour of 0, which is also the initial value, counts as unset and draws as white.
    paint.setColor(mColor == 0 ? Color.WHITE : mColor);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    // For example, with a width of 200 and progress 25, the rectangle spans x 0 to 200 * 0.25 = 50
    // at full height.
    canvas.drawRect(0, 0, (float) (getWidth() * (mProgress * 1.0 / 100)), getHeight(), paint);
  }

  public void setProgressColor(final int color) {
    mColor = color;
  }

}
