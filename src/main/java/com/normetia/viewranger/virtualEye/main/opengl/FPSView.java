/*
 * Draws a small graph of frames-per-second counts pushed from an FPSCounter. setCounter subscribes
 * to the counter and keeps the last 60 counts in a list guarded by that list's own lock, then asks
 * for a redraw from whichever thread published. onDraw copies the list under the same lock and
 * plots it as a line over a grey background, with the latest and peak counts written as text.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

import rx.functions.Action1;

public class FPSView extends View {

    public FPSCounter counter;

    public int color = 0x880000FF;

    private ArrayList<Integer> framesHistory = new ArrayList<Integer>();

    private Paint paint = new Paint();

    public FPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCounter(FPSCounter counter) {
        this.counter = counter;
        counter.getObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                synchronized (framesHistory) {
                    framesHistory.add(integer);
                    // Drops the oldest sample once more than 60 are held, matching the 60 steps
                    // across the width.
                    if (framesHistory.size() > 60)
                        framesHistory.remove(0);
                }
                // postInvalidate, unlike invalidate, may be called from a thread other than the UI
                // thread.
                postInvalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ArrayList<Integer> framesHistory;
        synchronized (this.framesHistory) {
            // Copying under the lock lets drawing go on while new counts keep arriving.
            framesHistory = new ArrayList<Integer>(this.framesHistory);
        }
        paint.setColor(0x55888888);
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, paint);
        // Leaves a 5 dp margin below the graph.
        height -= ScreenUtils.dp(5);

        paint.setStrokeWidth(ScreenUtils.dp(2));
        paint.setColor(color);

        int max = 0;
        for (Integer i : framesHistory)
            if (i > max)
                max = i;

        Path path = new Path();
        // The line starts at the top-left corner before the first sample.
        path.moveTo(0, 0);
        for (int i = 0; i < framesHistory.size(); ++i) {
            // Each sample steps width/60 to the right and is scaled against the peak: with a peak
            // of 60, a count of 30 sits halfway up.
            path.lineTo(i * width / 60.0f, height - framesHistory.get(i) * height / max);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        paint.setStrokeWidth(2);
        paint.setColor(0x88FFFFFF);

        paint.setTextSize(ScreenUtils.dp(10));
        if (framesHistory.size() > 0) {
            // Shows the latest count over the peak, for example "58 / 60".
            String string = "" + framesHistory.get(framesHistory.size() - 1) + " / " + max;
            canvas.drawText(string, 0, ScreenUtils.dp(10), paint);
        }
    }
}
