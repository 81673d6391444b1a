/*
 * Draws a dial on a canvas: an arc for the axis, a radial tick for each mark, and optional text
 * outside the arc and inside the ticks. Callers set the circle, angles, colors, text sizes, axis
 * width and marks, then call draw. Each setter that changes text layout (sizes, axis width, marks)
 * reruns recalculateMaxTextSizes. That method stores per-mark text extents and baseline offsets on
 * each AxisMark, which the two text passes in draw then read. Marks, axis, outer texts and inner
 * texts are drawn in that order, so the axis arc paints over the tick roots.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextPaint;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.controls.Draw;

import java.util.Collections;
import java.util.List;

public class VRDialAxisDrawer {
	
	/**
	 * One tick on the dial, given by stroke width, length inward from the axis circle and angle;
	 * it also holds the layout values the drawer fills in.
	 */
	public static class AxisMark implements Comparable<AxisMark> {
		private int height = 0;
		private int width = 0;
		private float angle = 0;
		
		private String outerText = null;
		private String innerText = null;
		
		private VRRadialColorFilter mMarkColorFiter = null;
		private VRRadialColorFilter mTextColorFilter = null;
		
		/**
		 * Text extents and draw offsets written only by recalculateMaxTextSizes and read by the
		 * text passes.
		 */
		private int mMaxSizeInner = 0;
		private int mMaxSizeOuter = 0;
		
		private int mDrawInnerOffsetX = 0;
		private int mDrawInnerOffsetY = 0;
		private int mDrawOuterOffsetX = 0;
		private int mDrawOuterOffsetY = 0;
		
		/**
		 * Zero means no override, so a fully transparent color (0) cannot be chosen as an
		 * override.
		 */
		private int mOverrideColor = 0;
		
		public AxisMark(int width, int height, float angle) {
			this.width = width;
			this.height = height;
			this.angle = angle;
		}
		
		public void setOverrideColor(int color) {
			this.mOverrideColor = color;
		}
		
		// Orders marks by height, lowest first
		@Override
		public int compareTo(AxisMark another) {
			if (another == null) {
				return 1;
			}
			
			int result;
			if (this.height < another.height) {
				result = -1;
			} else if (this.height > another.height) {
				result = 1;
			} else {
				result = 0;
			}
			return result;
		}

		/**
		 * A null argument is ignored, so text once set cannot be cleared this way; an empty string
		 * clears it for drawing, since empty text is skipped there.
		 */
		public void setOuterText(String text) {
			if (text != null) {
				this.outerText = text;
			}
		}

		public void setInnerText(String text) {
			if (text != null) {
				this.innerText = text;
			}
		}

		public VRRadialColorFilter getMarkColorFiter() {
			return mMarkColorFiter;
		}

		public void setMarkColorFiter(VRRadialColorFilter markColorFiter) {
			this.mMarkColorFiter = markColorFiter;
		}
		
		public VRRadialColorFilter getTextColorFilter() {
			return mTextColorFilter;
		}
		
		public void setTextColorFilter(VRRadialColorFilter textColorFilter) {
			this.mTextColorFilter = textColorFilter;
		}
	}
	
	private int mAxisColor = Color.WHITE;
	private int mMarksColor = Color.WHITE;
	private int mTextColor = Color.WHITE;
	
	float mFontSizeInner = 0;
	float mFontSizeOuter = 0;
	
	private int mAxisWidth = 0;
	
	private VRCircle mAxisOval = new VRCircle();
	
	private float mAxisAngleStart = 0;
	private float mAxisAngleSweep = 0;
	
	private List<AxisMark> mMarks = null;

	private TextPaint mTextPaint = null;
	private Paint mPaint = null;
	
	private Path mPath = new Path();
	
	private VRCircle mMarksInnerOval = new VRCircle();
	
	private VRCircle mTextsCircle = new VRCircle();
	private int mTextMaxSizeInner = 0;
	private int mTextMaxSizeOuter = 0;
	
	private Rect mTextMeasureRect = new Rect();
	
	/**
	 * Measurement in recalculateMaxTextSizes uses this paint, so it must exist before any setter
	 * runs.
	 */
	public VRDialAxisDrawer() {
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
	}
	
	public void setColors(int axisColor, int marksColor, int textColor) {
		mAxisColor = axisColor;
		mMarksColor = marksColor;
		mTextColor = textColor;
	}
	
	public void setTextSizes(float fontSizeOuter, float fontSizeInner) {
		mFontSizeOuter = fontSizeOuter;
		mFontSizeInner = fontSizeInner;
		recalculateMaxTextSizes();
	}
	
	public void setAxisWidth(int width) {
		mAxisWidth = width;
		recalculateMaxTextSizes();
	}
	
	/**
	 * The circle is held by reference, not copied.
	 */
	public void setOval(VRCircle axisOval) {
		mAxisOval = axisOval;
	}
	
	public void setAngles(float angleStart, float sweepAngle) {
		mAxisAngleStart = angleStart;
		mAxisAngleSweep = sweepAngle;
	}
	
	/**
	 * Sorting ascending by height means taller ticks are drawn later and overlap shorter ones. The
	 * caller's list is sorted in place.
	 */
	public void setMarks(List<AxisMark> marks) {
		if (marks != null) {
			Collections.sort(marks);
		}
		mMarks = marks;
		recalculateMaxTextSizes();
	}
	
	public void draw(Canvas canvas) {
		// Paints are created lazily on the first draw, and mPaint is reset on every draw because
		// each pass only sets the properties it needs.
		if (mPaint == null) {
			mPaint = new Paint();
			mTextPaint = new TextPaint();
		}
		mPaint.reset();
		mPaint.setAntiAlias(true);
		
		drawMarks(canvas);
		
		drawAxis(canvas);
		
		drawTextsOuter(canvas);
		
		drawTextsInner(canvas);
	}
	
	private void drawMarks(Canvas canvas) {
		if (mMarks == null || mMarks.isEmpty()) {
			return;
		}
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeCap(Cap.ROUND);
		PointF p1 = new PointF();
		PointF p2 = new PointF();
		
		// Color priority, lowest to highest: drawer default, per-mark override, then the mark
		// filter when it applies to the mark's angle.
		for (AxisMark m : mMarks) {
			int color = (m.mOverrideColor == 0 ? mMarksColor : m.mOverrideColor);
			VRRadialColorFilter filter = m.getMarkColorFiter();
			if (filter != null) {
				if (filter.applies(m.angle)) {
					color = filter.getColor();
				}
			}
			mPaint.setColor(color);
			mPaint.setStrokeWidth(m.width);
			
			// The tick runs from the axis circle inward by the mark height. For example, with
			// radius 100 and height 10, it goes from radius 100 to radius 90 at the same angle.
			mMarksInnerOval.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() - m.height);
			mAxisOval.pointOnCircle(p1, m.angle);
			mMarksInnerOval.pointOnCircle(p2, m.angle);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mPaint);
		}
	}
	
	private void drawTextsOuter(Canvas canvas) {
		// Font sizes below 3 turn off outer texts entirely.
		if (mMarks == null || mMarks.isEmpty() || mFontSizeOuter < 3) {
			return;
		}
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mFontSizeOuter);
		mTextPaint.setStyle(Style.FILL_AND_STROKE);
		mTextPaint.setTextAlign(Align.CENTER);
		PointF pCenter = new PointF();
		
		float textAxisDiff = 0;
		for (AxisMark m : mMarks) {
			int color = (m.mOverrideColor == 0 ? mTextColor : m.mOverrideColor);
			VRRadialColorFilter filter = m.getTextColorFilter();
			if (filter != null) {
				if (filter.applies(m.angle)) {
					color = filter.getColor();
				}
			}
			mTextPaint.setColor(color);
			// The color is set before the empty-text check, so a skipped mark still leaves its
			// color on the paint.
			String text = m.outerText;
			if (text == null || text.length() == 0) {
				continue;
			}
			// This centers the text half its extent beyond the axis edge. mAxisWidth / 2 is
			// integer division. For example, axis width 5 and extent 47 give 2 + 23.5 = 25.5 past
			// the radius.
			textAxisDiff = mAxisWidth / 2 + m.mMaxSizeOuter / 2.0f;
			int offsetX = m.mDrawOuterOffsetX;
			int offsetY = m.mDrawOuterOffsetY;
			
			mTextsCircle.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() + textAxisDiff);
			mTextsCircle.pointOnCircle(pCenter, m.angle);
			
			canvas.drawText(text, pCenter.x + offsetX, pCenter.y + offsetY, mTextPaint);
		}
	}

	private void drawTextsInner(Canvas canvas) {
		if (mMarks == null || mMarks.isEmpty() || mFontSizeInner < 3) {
			return;
		}
		
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mFontSizeInner);
		mTextPaint.setStyle(Style.FILL_AND_STROKE);
		mTextPaint.setTextAlign(Align.CENTER);
		PointF pCenter = new PointF();
		int textAxisDiff = 0;
		
		int maxMarkHeight = 0;
		// One shared depth keeps all inner labels on a single circle, however tall each mark is.
		for (AxisMark m : mMarks) {
			maxMarkHeight = Math.max(maxMarkHeight, m.height);
		}
		
		for (AxisMark m : mMarks) {
			int color = (m.mOverrideColor == 0 ? mTextColor : m.mOverrideColor);
			VRRadialColorFilter filter = m.getTextColorFilter();
			if (filter != null) {
				if (filter.applies(m.angle)) {
					color = filter.getColor();
				}
			}
			mTextPaint.setColor(color);
			String text = m.innerText;
			if (text == null || text.length() == 0) {
				continue;
			}
			// Inner texts sit inside the tallest mark
			textAxisDiff = -1 - maxMarkHeight - m.mMaxSizeInner / 2;
			int offsetX = m.mDrawInnerOffsetX;
			int offsetY = m.mDrawInnerOffsetY;
			
			mTextsCircle.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() + textAxisDiff);
			mTextsCircle.pointOnCircle(pCenter, m.angle);
			
			canvas.drawText(text, pCenter.x + offsetX, pCenter.y + offsetY, mTextPaint);
		}
	}

	public int getTextMaxSizeInner() {
		return mTextMaxSizeInner;
	}
	
	public int getTextMaxSizeOuter() {
		return mTextMaxSizeOuter;
	}

	private void recalculateMaxTextSizes() {
		// Both maxima go back to zero first, so an empty or null mark list reports zero sizes.
		mTextMaxSizeInner = 0;
		mTextMaxSizeOuter = 0;
		if (mMarks == null || mMarks.isEmpty()) {
			return;
		}
		Rect r = mTextMeasureRect;
		mTextPaint.setTextSize(mFontSizeInner);
		mTextPaint.getFontMetrics(mFontMetrics);
		// The line height includes leading and is truncated to an int. It acts as a floor, so
		// short labels still reserve a full line.
		int textHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
		// The same padding applies to inner and outer texts. For example, axis width 4 plus 1 plus
		// 6 dp at 12 px gives 17, so a 30 px wide label with a 20 px line height gets an extent of
		// 47.
		int axisDiff = mAxisWidth + 1 + Draw.dpToPixel(VRApplication.getAppContext().getResources(), 6);
		for (AxisMark m : mMarks) {
			if (m.innerText != null) {
				mTextPaint.getTextBounds(m.innerText, 0, m.innerText.length(), r);
				m.mMaxSizeInner = (Math.max(r.width(), textHeight)) + axisDiff;
				mTextMaxSizeInner = Math.max(mTextMaxSizeInner, m.mMaxSizeInner);
				
				// r.left is the glyph's offset from the draw origin as reported by getTextBounds.
				m.mDrawInnerOffsetX = r.left;
				// Shift the baseline so the text is vertically centred on the point
				m.mDrawInnerOffsetY = -(int)((mTextPaint.descent() + mTextPaint.ascent()) / 2);
			}
		}
		// Outer texts are measured with the outer font size, after the inner pass has used the
		// inner size on the same paint.
		mTextPaint.setTextSize(mFontSizeOuter);
		mTextPaint.getFontMetrics(mFontMetrics);
		textHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
		for (AxisMark m : mMarks) {
			if (m.outerText != null) {
				mTextPaint.getTextBounds(m.outerText, 0, m.outerText.length(), r);
				m.mMaxSizeOuter = (Math.max(r.width(), textHeight)) + axisDiff;
				mTextMaxSizeOuter = Math.max(mTextMaxSizeOuter, m.mMaxSizeOuter);
				m.mDrawOuterOffsetX = r.left;
				// For example, ascent -16 and descent 4 give -(-12 / 2) = 6, so the baseline drops
				// 6 px and the glyphs center on the point.
				m.mDrawOuterOffsetY = -(int)((mTextPaint.descent() + mTextPaint.ascent()) / 2);
			}
		}
	}
	/**
	 * Reused for every measurement to avoid allocating during layout. As an instance field
	 * initializer, it is set before the constructor body runs.
	 */
	private Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();

	private void drawAxis(Canvas canvas) {
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(mAxisWidth);
		mPaint.setColor(mAxisColor);
		// The shared Path is rewound rather than reallocated on each draw. addArc takes start and
		// sweep in degrees, measured clockwise from the positive x-axis.
		mPath.rewind();
		mPath.addArc(mAxisOval.getRectF(), mAxisAngleStart, mAxisAngleSweep);
		canvas.drawPath(mPath, mPaint);
	}
	
}
