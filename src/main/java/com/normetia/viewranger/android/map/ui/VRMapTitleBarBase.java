/*
 * Draws a title bar made of two parts: a left column holding a centre panel for titles above a
 * "below" panel, and a right panel holding one view. Its background is a custom drawable. It reads
 * the bar's colour fields and its child panels' bounds at every draw. It fills the area above the
 * centre panel's bottom edge with a gradient, then strokes a bottom line that runs along that edge
 * and curves around the right panel as an arc. Touches on the right panel go through a listener
 * that tracks whether it is held and invalidates the bar on each change.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.util.VRBoolean;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.utils.MiscUtils;

class VRMapTitleBarBase extends LinearLayout{

	private LinearLayout pnlLeft;// Contain center panel and below panel
	private LinearLayout pnlCenter;// Place title views here
	private FrameLayout pnlBelowCenter;

	private FrameLayout pnlRight;// Place a single views here

	private TouchListener mLeftTouchListener = null;
	/**
	 * Set to 2dp in the constructor; it is the stroke width of the bottom line, 1.6 times it is
	 * the outline width, and the background shape extends this far past the view's right edge.
	 */
	private int mBorderWidth = -1;

	public VRMapTitleBarBase(Context context) {
		super(context);
		// Bottom padding of 5 raw pixels, not dp, leaves room under the panels for the stroked
		// bottom line.
		this.setPadding(0, 0, 0, 5);

		// prepare the view for drawing
		MiscUtils.prepareViewForDrawing(this);

		mBorderWidth = Draw.dp(2);
		// The drawable reads this bar's colour fields and child bounds during draw, so setter
		// changes appear on the next invalidate.
		this.setBackgroundDrawable(new BackgroundLR());

		// Invalidating on every pressed/released change makes the background redraw whenever the
		// right panel's touch state flips.
		Runnable onSomethingTouched = new Runnable() {
			@Override
			public void run() {
				VRMapTitleBarBase.this.barTouched();
			}
		};

		//Panel left
		pnlLeft = new LinearLayout(context);
		pnlLeft.setOrientation(LinearLayout.VERTICAL);
		pnlLeft.setOnTouchListener(mLeftTouchListener);
		this.addView(pnlLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) pnlLeft.getLayoutParams();
		llp.gravity = Gravity.TOP;
		// Width 0 with weight 1 lets the left column take all the width the right panel does not
		// claim.
		llp.width = 0;
		llp.weight = 1.0f;


		// Panel center view
		pnlCenter = new LinearLayout(getContext());
		// The centre panel's right and bottom edges set where the background's bottom line and arc
		// start, so its size shapes the drawing.
		pnlLeft.addView(pnlCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		//Panel to below center
		pnlBelowCenter = new FrameLayout(getContext());
		// A 15dp minimum height keeps space below the titles even when this panel is empty.
		pnlBelowCenter.setMinimumHeight(Draw.dp(15));
		pnlLeft.addView(pnlBelowCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		//set bottom margin for pnlBelowCenter
		llp = (LinearLayout.LayoutParams) pnlBelowCenter.getLayoutParams();
		llp.bottomMargin =  Draw.dp(5);

		// A listener that does nothing still makes the centre panel clickable, so it takes taps
		// even before a subclass sets its own listener.
		OnClickListener emptyClickListener = new OnClickListener() {
			public void onClick(View v) {
			}
		};

		pnlCenter.setOnClickListener(emptyClickListener);



		pnlRight = new FrameLayout(getContext());
		mLeftTouchListener = new TouchListener(onSomethingTouched);
		// This listener is created here and is the only one stored in mLeftTouchListener, so
		// isTouched reports the right panel's state.
		pnlRight.setOnTouchListener(mLeftTouchListener);

		addView(pnlRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp = (LinearLayout.LayoutParams) pnlRight.getLayoutParams();
		llp.gravity = Gravity.BOTTOM;
		// Weight 0 keeps the right panel at its wrapped size, and bottom gravity aligns it with
		// the bottom line's arc.
		llp.weight = 0.0f;
	}

	//
	// Customizable properties

	/**
	 * Top color of the background gradient
	 */
	protected int colorBackTop = 0xFF007B0C;// note: start this with 0xff
	public void setColorBackTop(int value) { colorBackTop = value; }
	/**
	 * Bottom color of the background gradient
	 */
	protected int colorBackBottom = 0xFF007B0C;// note: start this with 0xff
	public void setColorBackBottom(int value) { colorBackBottom = value; }

	protected int colorFocusBackTop = 0xFF015309;// note: start this with 0xff
	public void setColorFocusBackTop(int value) { colorFocusBackTop = value; }
	protected int colorFocusBackBottom = 0xFF00740C;// note: start this with 0xff
	public void setColorFocusBackBottom(int value) { colorFocusBackBottom = value; }

	protected int colorBorder = 0x66111111;
	public void setColorBorder(int value) { colorBorder = value; }
	protected int colorBorferOutline = 0x00000000;
	public void setColorBorferOutline(int value) { colorBorferOutline = value; }

	protected int colorLeftRightViewsBack = 0x66000000;
	public void setColorLeftRightViewsBack(int value) { colorLeftRightViewsBack = value; }


	/**
	 * Registers the listener on the right panel; the long-click variant below does the same.
	 */
	protected void setLeftOnClickListener(OnClickListener listener) {
		pnlRight.setOnClickListener(listener);
	}

	protected void setLeftOnLongClickListener(OnLongClickListener listener) {
		pnlRight.setOnLongClickListener(listener);
	}


	/**
	 * The panel that holds the title views.
	 */
	public LinearLayout getCenterPanel() {
		return pnlCenter;
	}

	protected void setCenterOnClickListener(OnClickListener listener) {
		pnlCenter.setOnClickListener(listener);
	}

	protected void setCenterOnLongClickListener(OnLongClickListener listener) {
		pnlCenter.setOnLongClickListener(listener);
	}


	private void barTouched() {
		invalidate();
	}

	/**
	 * False when no listener was created; otherwise true between a down event and the next up or
	 * cancel on the right panel.
	 */
	public boolean isTouched() {
		return (mLeftTouchListener != null && mLeftTouchListener.isTouched());
	}

	/**
	 *
	 * @param pView - view to put in right
	 * @param aMargin - padding on all sides
	 */
	public void setRightView(View pView, int aMargin) {
		// Each call adds another child; a FrameLayout stacks them on top of each other rather than
		// replacing the earlier one.
		pnlRight.addView(pView);
		pnlRight.setPadding(aMargin, aMargin, aMargin, aMargin);
		requestLayout();
	}


	private static class TouchListener implements OnTouchListener {
		private Runnable onTouchedChanged = null;
		private boolean mTouched = false;
		private TouchListener(Runnable onTouchedChanged) {
			this.onTouchedChanged = onTouchedChanged;
		}

		public boolean isTouched() { return mTouched; }
		private void setIsTouched(boolean val) {
			// The callback runs only on a real change, so repeated down events cause one
			// invalidate, not many.
			if(mTouched != val) {
				mTouched = val;
				if(onTouchedChanged != null) onTouchedChanged.run();
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				setIsTouched(true);
			}else if(event.getAction() == MotionEvent.ACTION_UP) {
				setIsTouched(false);
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				setIsTouched(false);
			}

			// Returning false leaves the event to the view's own handling, so click and long-click
			// listeners on the right panel still fire.
			return false;
		}
	}


	/**
	 * Background drawable of the title bar
	 */
	private class BackgroundLR extends Drawable {

		private Paint mPaint = null;
		private Path mDrawPath = null;
		private Path mBottomDrawPath  = null;
		private RectF mDrawRectL = null;
		private RectF mRect = null;

		private int[] mGradColors = new int[]{0, 0, 0};
		/**
		 * With colours {top, top, bottom}, the top colour is held for the first 6% of the height
		 * and then blends into the bottom colour.
		 */
		private float[] mGradPositions = new float[]{0, 0.06f, 1};

		private Rect mBounds = new Rect();
		private Point mLineA = new  Point();
		private Point mLineB = new  Point();
		private Point mCircleCenter = new  Point();
		private Point mChoosingPoint = new Point();
		private Point mPoint = new Point();
		private Point mOutPoint = new Point();
		private VRBoolean mOutFound = new VRBoolean();



		@Override
		public void draw(Canvas canvas) {
			try {
				if(mPaint == null) mPaint = new Paint();
				if(mDrawPath == null) mDrawPath = new Path();
				if(mBottomDrawPath == null) mBottomDrawPath = new Path();
				if(mDrawRectL == null) mDrawRectL = new RectF();
				if(mRect == null) mRect = new RectF();

				// Rebuilds both paths and the arc oval from the current child bounds on every
				// draw, so layout changes need no extra bookkeeping.
				getPath(mDrawPath, mBottomDrawPath, mDrawRectL);

			
				//
			    // Draw background
			    //

				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

				int topColor = colorBackTop;
				int btmColor = colorBackBottom;

				mGradColors[0] = topColor;
				mGradColors[1] = topColor;
				mGradColors[2] = btmColor;
				// Spans y from 0 to the view height; MIRROR tiling only matters if the path
				// extends beyond that range.
				LinearGradient lnrGrad = new LinearGradient(
						0, 0, 0, getHeight(),
						mGradColors, mGradPositions, Shader.TileMode.MIRROR);

				mPaint.reset();
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(colorBorferOutline);
				// The outline is 1.6 times the border width, for example 3.2dp for a 2dp border,
				// so it shows around the fill that is drawn over it.
				mPaint.setStrokeWidth(mBorderWidth * 1.6f);
				canvas.drawPath(mDrawPath, mPaint);


				mPaint.reset();
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.FILL);

				mPaint.setShader(lnrGrad);
				canvas.drawPath(mDrawPath, mPaint);


			    mPaint.reset();
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			

				mPaint.reset();
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(colorBorder);
				mPaint.setStrokeWidth(mBorderWidth);
				// The bottom line is drawn last so it sits on top of the gradient fill.
				canvas.drawPath(mBottomDrawPath, mPaint);

			} catch (Exception e) {
				// not so important really
			}

		}

		@Override
		public void setAlpha(int alpha) {
		}


		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		/**
		 * Return path to draw
		 * @param path
		 */
		void getPath(
				Path path,
				Path bottomPath,
				RectF ovalL){
			if(path != null && bottomPath != null) {
				 try {
					path.reset();
					bottomPath.reset();

					int border = mBorderWidth;

					// Making the bounds one border width wider than the view puts the shape's
					// closing right-hand edge, and its strokes, beyond the view's width.
					mBounds.set(0, 0, getWidth() + border, getHeight());

					path.moveTo(mBounds.right, mBounds.top);
					path.lineTo(mBounds.left, mBounds.top);
					// The fill shape runs from the top-right corner to the top-left, then down to
					// the centre panel's bottom edge.
					path.lineTo(mBounds.left, pnlCenter.getBottom());

					// The bottom line starts at the same left point; the arcTo call below adds a
					// straight segment from here to the start of the arc.
					bottomPath.moveTo(mBounds.left, pnlCenter.getBottom());


					//
					// Calculate points
					//

					mLineA.set(pnlCenter.getRight(), pnlCenter.getBottom());
					mLineB.set(pnlCenter.getLeft(), pnlCenter.getBottom());
					// The bounds centre is passed to the intersection helper as the choosing
					// point.
					mChoosingPoint.set(mBounds.centerX(), mBounds.centerY());

					float radius;


					ovalL.top = pnlRight.getTop();
					ovalL.bottom = pnlRight.getBottom();
					ovalL.left = pnlCenter.getRight();
					// The oval spans vertically from the right panel's top to its bottom and
					// horizontally from the centre panel's right edge to the widened right bound.
					ovalL.right = mBounds.right;

					// The radius comes from the oval's width only, so the intersection uses a
					// circle even when the oval is taller or shorter than it is wide.
					radius = ovalL.width() / 2.0f;


					mCircleCenter.set((int) ovalL.centerX(), (int) ovalL.centerY());
					// Intersects the horizontal line at the centre panel's bottom with that
					// circle; mOutFound reports whether a point exists.
					Draw.getCircleLineIntersectionPoint(mLineA, mLineB, mCircleCenter, (int) radius, mChoosingPoint, mOutPoint, mOutFound);
					float angleSweep = 0;
					if(mOutFound.getValue()) {
						mPoint.set((int) ovalL.right, (int) ovalL.centerY());
						// Measures the angle from the oval's rightmost point, angle 0, to the
						// intersection point.
						double radians = MiscUtils.angleBetweenPointsOnCircle(mCircleCenter.x, mCircleCenter.y, mPoint.x, mPoint.y, mOutPoint.x, mOutPoint.y);
						//Now convert that to degrees:
						angleSweep = (float) Math.toDegrees(radians);

						/*angle lower then zero is >180 degree*/
						if(angleSweep < 0){
							// For example, a result of -45 degrees becomes 315, so the sweep is
							// always measured in the positive direction.
							angleSweep += 360;
						}

						if(angleSweep > mMoveBottomLineByangle){
							// For example, 40 degrees with a setting of 10 starts the arc at 30
							// instead; an angle at or below the setting is left unchanged.
							angleSweep -= mMoveBottomLineByangle;
						}
					}

					// Draws from angleSweep back to 0, ending at the oval's rightmost point; with
					// no intersection the sweep is 0 and only a line to that point is added.
					path.arcTo(ovalL, angleSweep, -angleSweep);
					bottomPath.arcTo(ovalL, angleSweep, -angleSweep);
					// Closing draws a line from the arc's end up to the top-right start point; the
					// bottom path stays open.
					path.close();

				} catch (Exception e) {
					// On any failure both paths are emptied, so draw paints nothing rather than a
					// half-built shape.
					bottomPath.reset();
					path.reset();
				}

			}
		}

	}


	
	//Shorten the bottom line's arc by an angle
	private int mMoveBottomLineByangle = 0;
	protected void setBottomLineMoveByAngle(int angle){
		// Values outside 0 to 90 are ignored and keep the previous setting; accepted values
		// trigger a redraw.
		if(angle >= 0 && angle <= 90){
			mMoveBottomLineByangle  = angle;
			invalidate();
		}
	}
}
