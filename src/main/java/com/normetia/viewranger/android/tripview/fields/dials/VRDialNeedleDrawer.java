/*
 * Draws a dial needle that turns about the center of a circle, with up to two lines of text
 * stacked just above that center. Setters store texts, sizes and colors, and any text or size
 * change flags the texts for measuring again. draw() measures lazily, draws the texts, sizes the
 * needle so its base stays clear of them, then rotates the canvas by the animated angle and hands
 * off to a routine for the chosen style. The angle runs through a degree-aware
 * VRDialValueAnimator, and each draw() advances it one step, so callers keep redrawing while
 * isInvalidated() is true. The gradient shader is cached and rebuilt only when its rect or colors
 * change.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.utils.VRUtils;

public class VRDialNeedleDrawer {
    /**
     * Circle the needle turns in: its center is the pivot and its top edge is where the unrotated
     * needle's tip sits.
     */
    private VRCircle mNeedleOuterEdge = new VRCircle();
    private int mColorTop = Color.WHITE;
    private int mColorBottom = 0xFFBBBBBB;
    private int mColorText = Color.WHITE;
    private int mColorCenterDisc = Color.BLACK;

    private boolean mDrawCenterDisc = false;
    /**
     * Upper limit in pixels on needle width, set to 9 dp in the constructor.
     */
    private int mNeedleMaxWidth = 0;

    private String mTopText = null;
    private int mTopTextSize = 0;

    private String mBottomText = null;
    private int mBottomTextSize = 0;

    private int mSpace = 0;
    private int mStrokeWidth = 0;
    /**
     * Minimum stroke width of the Line style, 2 dp.
     */
    private int mLineNeedleMinWidth = 0;

    private NeedleStyle mNeedleStyle = NeedleStyle.Simple;
    private VRDialValueAnimator mAngleAnimator = new VRDialValueAnimator();

    // texts are re-measured on the next draw when this flag is set
    private boolean mNeedToMeasureText = true;
    /**
     * When non-null, these replace the shown texts for measuring only, so the needle clearance can
     * be sized for a chosen string instead of the current one.
     */
    private String mTopMeasurementText = null;
    private String mBottomMeasurementText = null;

    private TextPaint mTextPaint = null;
    private Paint mPaint = new Paint();
    private Rect mTopTextRect = new Rect();
    private Rect mBottomTextRect = new Rect();
    /**
     * Line heights are descent minus ascent plus leading, or 0 when that text is absent, so draw()
     * skips it.
     */
    private int mTopTextLineHeight = 0;
    private int mBottomTextLineHeight = 0;

    private RectF mNeedleRect = new RectF();

    /**
     * Separate rect for the full-diameter SimpleNoText needle, keeping mNeedleRect intact for the
     * gradient.
     */
    private RectF mNeedleRectForNoText = new RectF();

    private Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();

    private Path mPath = new Path();
    private RectF mBottomArcRect = new RectF();

    /**
     * Cached shader plus the rect and colors it was built from.
     */
    private LinearGradient mLinearGradient = null;
    private int mLastTop = 0;
    private int mLastBtm = 0;
    private RectF mLastRect = new RectF();

    public enum NeedleStyle {
        Simple,
        SimpleNoText,
        AltimeterFirst,
        AlitmerSecond,
        Line
    }

    public VRDialNeedleDrawer(){
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Pixel sizes come from the application context, so it must be available when this object
        // is constructed.
        mSpace = Draw.dpToPixel(VRApplication.getAppContext().getResources(), 1);
        mNeedleMaxWidth = Draw.dpToPixel(VRApplication.getAppContext().getResources(), 9);
        mStrokeWidth = Draw.dpToPixel(VRApplication.getAppContext().getResources(), 1);
        mLineNeedleMinWidth = Draw.dpToPixel(VRApplication.getAppContext().getResources(), 2);

        // Lets the animator wrap across 0/360 and take the shorter way round.
        mAngleAnimator.setHandlesDegrees(true);
    }

    public VRCircle getNeedleOuterEdge() { return mNeedleOuterEdge; }
    public int getColorTop() { return mColorTop; }
    public int getColorText() { return mColorText; }
    public String getTopText() { return mTopText; }
    public int getTopTextSize() { return mTopTextSize; }
    public String getBottomText() { return mBottomText; }
    public int getBottomTextSize() { return mBottomTextSize; }
    public int getColorBottom() { return mColorBottom;}

    /**
     * Returns the target angle, not the one currently shown mid-animation.
     */
    public float getAngle() { return mAngleAnimator.getValue(); }

    public NeedleStyle getNeedleStyle(){ return mNeedleStyle;}

    public boolean getDrawCenterDisc() { return mDrawCenterDisc;}
    public int getColorCenterDisc() { return mColorCenterDisc; }

    public void setNeedleOuterEdge(VRCircle c) { mNeedleOuterEdge = c; }
    public void setColorTop(int colorTop) { mColorTop = colorTop; }
    public void setColorBottom(int colorBottom) { mColorBottom = colorBottom; }
    public void setColorText(int colorText) { mColorText = colorText; }

    public void setTopTextSize(int textSizeTop) { mTopTextSize = textSizeTop; mNeedToMeasureText = true; }
    public void setBottomTextSize(int textSizeBtm) { mBottomTextSize = textSizeBtm;  mNeedToMeasureText = true; }

    public void setTopText(String text) { mTopText = text; mNeedToMeasureText = true; }
    public void setTopMeasurementText(String textForMeasurement) { mTopMeasurementText = textForMeasurement; mNeedToMeasureText = true; }
    public void setBottomText(String text) { mBottomText = text; mNeedToMeasureText = true; }
    public void setBottomMeasurementText(String textForMeasurement) { mBottomMeasurementText = textForMeasurement; mNeedToMeasureText = true; }

    /**
     * Animates by default.
     */
    public void setAngle(float degrees) { setAngle(degrees, true); }
    public void setAngle(float degrees, boolean animate) { mAngleAnimator.setValue(degrees, animate); }

    public void setNeedleStyle(NeedleStyle needleStyle) { mNeedleStyle = needleStyle; }

    public void setDrawCenterDisc(boolean drawCenterDisc) { mDrawCenterDisc = drawCenterDisc; }
    public void setColorCenterDisc(int colorCenterDisc) { mColorCenterDisc = colorCenterDisc; }

    /**
     * True while animation steps remain, meaning another draw() is needed.
     */
    public boolean isInvalidated() { return mAngleAnimator.isInvalidated(); }

    /**
     * For each line, measures the measurement text if set, else the shown text. A null or empty
     * string, or a size below 1, gives an empty rect and zero line height.
     */
    private void measureText(){
        String t = mTopText;
        if (mTopMeasurementText != null){
            t = mTopMeasurementText;
        }

        if (t == null || t.length() == 0 || mTopTextSize < 1){
            mTopTextRect.setEmpty();
            mTopTextLineHeight = 0;
        } else {
            mTextPaint.setTextSize(mTopTextSize);
            mTextPaint.getFontMetrics(mFontMetrics);
            // For example ascent -20, descent 5 and leading 1 give a line height of 26.
            mTopTextLineHeight = (int)(mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
            mTextPaint.getTextBounds(t, 0, t.length(), mTopTextRect);
        }
        t = mBottomText;
        if (mBottomMeasurementText != null){
            t = mBottomMeasurementText;
        }

        if (t == null || t.length() == 0 || mBottomTextSize < 1){
            mBottomTextRect.setEmpty();
            mBottomTextLineHeight = 0;
        } else {
            mTextPaint.setTextSize(mBottomTextSize);
            mTextPaint.getFontMetrics(mFontMetrics);
            mBottomTextLineHeight = (int)(mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
            mTextPaint.getTextBounds(t, 0, t.length(), mBottomTextRect);
        }
    }

    public void draw(Canvas canvas){
        if (mNeedToMeasureText){
            measureText();
            mNeedToMeasureText = false;
        }

        String btmText = mBottomText;
        String topText = mTopText;
        // The text block is as wide as its widest line and as tall as both lines together.
        int textWidth = Math.max(mTopTextRect.width(), mBottomTextRect.width());
        int textHeight = mTopTextLineHeight + mBottomTextLineHeight;

        // calculate padding under needle for small dial size
        int bottomPadding = (int) VRUtils.getHypotenuse(textWidth / 2, textHeight);
        if (bottomPadding > 0){
            bottomPadding += mSpace;
        }

        // draw texts
        float posY = mNeedleOuterEdge.centerY();
        if (btmText != null && !mBottomTextRect.isEmpty()){
            mTextPaint.setColor(mColorText);
            mTextPaint.setTextSize(mBottomTextSize);
            float posX = mNeedleOuterEdge.centerX();
            // Puts the glyphs' vertical middle at the middle of the band. With posY 100, height 26
            // (26 / 2 is integer 13), ascent -20 and descent 5, the baseline is 100 - 13 + 7.5 =
            // 94.5.
            float textY = posY - mBottomTextLineHeight / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(btmText, posX, textY, mTextPaint);
            // Moves up one band so the top line sits above the bottom one.
            posY = posY - mBottomTextLineHeight;
        }
        if (topText != null && !mTopTextRect.isEmpty()){
            mTextPaint.setColor(mColorText);
            mTextPaint.setTextSize(mTopTextSize);
            float posX = mNeedleOuterEdge.centerX();
            float textY = posY - mTopTextLineHeight / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(topText, posX, textY, mTextPaint);
        }

        // calculate needle rect
        float top = mNeedleOuterEdge.getRectF().top; // circle own top edge
        float btm = mNeedleOuterEdge.centerY() - bottomPadding;
        float height = btm - top;
        // Width is 6.5% of the needle length, capped at mNeedleMaxWidth. A 100 px length gives 6.5
        // px.
        float width = (float)Math.min(height * 0.065, mNeedleMaxWidth);
        mNeedleRect.set(mNeedleOuterEdge.centerX() - width / 2, top, mNeedleOuterEdge.centerX() + width / 2, btm);

        // draw needle
        canvas.save();
        // The needle is built pointing up, so the extra 90 degrees clockwise makes angle 0 point
        // toward positive x. Calling getShownValue here advances the animation one step.
        canvas.rotate(90 + mAngleAnimator.getShownValue(), mNeedleOuterEdge.centerX(), mNeedleOuterEdge.centerY());
        if (mNeedleStyle == NeedleStyle.Simple){
            needleDrawSimple(canvas, mNeedleRect);
        }
        else if (mNeedleStyle == NeedleStyle.SimpleNoText) {
            // With no text clearance, this style spans the whole diameter instead, with the pivot
            // at its middle.
            if (bottomPadding == 0){
                // if there is no padding,
                // then extend needle to fill all available space
                top = mNeedleOuterEdge.getRectF().top;
                btm = mNeedleOuterEdge.getRectF().bottom;

                height = btm - top;
                // Width here is 4% of the diameter, still capped at mNeedleMaxWidth.
                width = (float)Math.min(height * 0.04, mNeedleMaxWidth);

                mNeedleRectForNoText.set(mNeedleOuterEdge.centerX() - width / 2, top, mNeedleOuterEdge.centerX() + width / 2, btm);
                needleDrawSimpleNoText(canvas, mNeedleRectForNoText);
            }
            else {
                needleDrawSimple(canvas, mNeedleRect);
            }
        }
        else if (mNeedleStyle == NeedleStyle.Line){
            needleDrawPlainLine(canvas, mNeedleRect);
        }
        // Undoes the rotation so later drawing on this canvas is unaffected.
        canvas.restore();
    }

    private void needleDrawSimple(Canvas canvas, RectF needle){
        // The radius equals the full needle width, so the arc rect is one width wide and two
        // widths tall. A 6 px needle gets a 6 × 12 oval whose center is 6 px above the base.
        float radius = needle.width();
        // formula:
        //      top = bottom - (2 * radius)

        // recalculate bottom half-circle
        mBottomArcRect.set(needle.left, needle.bottom - 2 * radius, needle.right, needle.bottom);

        // The shoulders sit 70% of the way from the tip to the arc center.
        float upperBandHeight = (float)((mBottomArcRect.centerY() - needle.top) * 0.7);

        mPath.rewind();
        // Path: tip, right shoulder, right side of the arc center, lower half of the oval, left
        // shoulder, then close back to the tip, giving a kite with a rounded base.
        mPath.moveTo(needle.centerX(), needle.top);

        mPath.lineTo(needle.right, needle.top + upperBandHeight);
        mPath.lineTo(mBottomArcRect.right, mBottomArcRect.centerY());
        // A 180-degree clockwise sweep from 0 runs from the right point through the bottom to the
        // left point of the oval.
        mPath.arcTo(mBottomArcRect, 0, 180);
        mPath.lineTo(needle.left, needle.top + upperBandHeight);

        mPath.close();

        mPaint.setAntiAlias(true);
        mPaint.setShader(getLinearGradient(mNeedleRect, mColorTop, mColorBottom));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The round 1 dp stroke on top of the fill softens the corners.
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawPath(mPath, mPaint);
    }

    private void needleDrawSimpleNoText(Canvas canvas, RectF needle){
        // The arc here is a circle centred on the pivot, so the shape runs from the circle's edge
        // down to a round hub at the center.
        float radius = needle.width() / 2;
        mBottomArcRect.set(needle.left, needle.centerY() - radius, needle.right, needle.centerY() + radius);

        float upperBandHeight = (float)((mBottomArcRect.centerY() - needle.top) * 0.7);

        mPath.rewind();
        mPath.moveTo(needle.centerX(), needle.top);

        mPath.lineTo(needle.right, needle.top + upperBandHeight);
        mPath.lineTo(mBottomArcRect.right, mBottomArcRect.centerY());
        mPath.arcTo(mBottomArcRect, 0, 180);
        mPath.lineTo(needle.left, needle.top + upperBandHeight);

        mPath.close();

        mPaint.setAntiAlias(true);
        mPaint.setShader(getLinearGradient(mNeedleRect, mColorTop, mColorBottom));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawPath(mPath, mPaint);

        if (mDrawCenterDisc){
            // The disc is 45% of the hub radius, drawn over the hub.
            float discRadius = radius * 0.45f;

            // The shader must be cleared, or it would override the plain disc color.
            mPaint.setShader(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColorCenterDisc);

            canvas.drawCircle(needle.centerX(), needle.centerY(), discRadius, mPaint);
        }
    }

    private void needleDrawPlainLine(Canvas canvas, RectF mNeedleRect) {
        // The stroke is 10% of the rect width, raised to at least mLineNeedleMinWidth.
        float w = mNeedleRect.width() * 0.1f;
        w = Math.max(w, mLineNeedleMinWidth);

        mPaint.setAntiAlias(true);
        mPaint.setColor(mColorTop);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaint.setStrokeWidth(w);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawLine(mNeedleRect.centerX(), mNeedleRect.top, mNeedleRect.centerX(), mNeedleRect.bottom, mPaint);
    }

    private LinearGradient getLinearGradient(RectF rect, int top, int btm) {
        // Rebuilds when nothing is cached, the rect differs or either color differs, otherwise
        // reuses the last shader.
        if (mLinearGradient == null || Draw.rectsAreTheSame(rect, mLastRect) == false || top != mLastTop || btm != mLastBtm){
            // Copies the rect, since the caller's rect object is reset on each draw and cannot
            // serve as the comparison key.
            mLastRect.set(rect);
            mLastTop = top;
            mLastBtm = btm;
            mLinearGradient = Draw.getLinearGradient(Draw.GradientDirection.FromTop, mLastRect, new int[]{top, btm}, new float[]{0.0f, 1.0f});
        }
        return mLinearGradient;
    }

}
