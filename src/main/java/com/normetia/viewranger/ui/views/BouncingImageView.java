/*
 * Draws the bitmap last given to setImageBitmap at the offset held in position, as a translation
 * applied only for that draw. onDraw does not call ImageView's own drawing, so the bitmap drawn
 * here is the only image shown. The constructor reads the BouncingImageView styled attributes with
 * defaults and recycles the TypedArray.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.R;

import java.util.Random;

/**
 * Displays an image drawn at its current position on the canvas.
 */
public class BouncingImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private Bitmap bitmap; 
		
	private Random random = new Random();
	private VRDoublePoint position = new VRDoublePoint();  // Current position

	public BouncingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Results are not kept
		random.nextInt(360);
		System.currentTimeMillis();
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BouncingImageView, 0, 0);
		try {
			a.getFloat(R.styleable.BouncingImageView_bounce_scale, 1.0f);
			
			a.getInteger(R.styleable.BouncingImageView_bounce_count, 0);
			
			a.getFloat(R.styleable.BouncingImageView_bounce_height, 10.0f);
			
		} finally {
		     // Recycled in finally so the array is handed back even if one of the reads throws.
		     a.recycle();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
	    super.setImageBitmap(bm);
	    // The reference is kept because onDraw draws this bitmap directly; passing null makes
	    // onDraw draw nothing.
	    bitmap = bm;
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		if (bitmap == null) { return; }
		
		// The save here and the restore below undo the concat, so later drawing on the same canvas
		// is not shifted.
		canvas.save();
		
		// Apply only the translation
		matrix.setTranslate((float)position.x, (float)position.y); 
	 	canvas.concat(matrix);

		// Drawn at 0,0 because the matrix already holds the offset; a position of (12.5, 30) puts
		// the bitmap's top-left corner at 12.5, 30 in view coordinates.
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	}

}
