/*
 * Draws a dial's pointer: up to two centred text lines stacked just above the dial centre, then a
 * needle rotated about that centre to the animated angle. Setters only store values; draw()
 * re-measures text lazily when a text or size setter has raised the measure flag. The measured
 * text sets a clearance radius, and the needle runs from the top of the outer edge down to that
 * radius so it stops short of the text. Each draw() advances the angle animator by one step, so
 * callers must redraw while isInvalidated() is true.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRDialNeedleDrawer {
    
    public enum NeedleStyle {
        Simple,
        SimpleNoText,
        AltimeterFirst,
        AlitmerSecond,
        Line,
    }
    
    /**
     * The needle is built pointing up, with its tip at the top of this circle's rect, and the
     * canvas rotation pivots on the circle's centre.
     */
    private VRCircle mNeedleOuterEdge = new VRCircle();
    private int mColorTop = Color.WHITE;
    private int mColorBottom = 0xFFBBBBBB;
    private int mColorText = Color.WHITE;
    private int mColorCenterDisc = 0xFF000000;
    private boolean mDrawCenterDisc = false;
    /**
     * Upper bound, in pixels, for the needle width that draw() derives from the needle length.
     */
    private int mNeedleMaxWidth = 0;
    
    
    private String mTopText = null;
    private int mTopTextSize = 0;
    private String mBottomText = null;
    private int mBottomTextSize = 0;
    
    /**
     * Gap added to the text clearance radius when there is any text, so the needle's base does not
     * touch the text.
     */
    private int mSpace = 0;
    private int mStrokeWidth = 0;
    private int mLineNeedleMinWidth = 0;
    
    private NeedleStyle mNeedleStyle = NeedleStyle.Simple;
    
    private VRDialValueAnimator mAngleAnimator = new VRDialValueAnimator();
    
    /**
     * Raised by every text and text-size setter and cleared by draw() after measureText(), so
     * measuring happens at most once per change.
     */
    private boolean mNeedToMeasureText = true;
    /**
     * When set, this string is measured instead of mTopText, so the clearance radius and needle
     * length depend only on it and not on the changing displayed text.
     */
    private String mTopMeasurementText = null;
    private String mBottomMeasurementText = null;
    private TextPaint mTextPaint = null;
    private Paint mPaint = new Paint();
    private Rect mTopTextRect = new Rect();
    private Rect mBottomTextRect = new Rect();
    private int mTopTextLineHeight = 0;
    private int mBottomTextLineHeight = 0;
    private RectF mNeedleRect = new RectF();
    private RectF mNeedleRectForNoText = new RectF();
    private Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
    private Path mPath = new Path();
    private RectF mBottomArcRect = new RectF();
    private LinearGradient mLinearGradient = null;
    /**
     * mLastTop, mLastBtm and mLastRect are the inputs of the cached mLinearGradient;
     * getLinearGradient() rebuilds it only when one of them differs.
     */
    private int mLastTop = 0;
    private int mLastBtm = 0;
    private RectF mLastRect = new RectF();

    
    public VRDialNeedleDrawer() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSpace = ScreenUtils.dp(1);
        mNeedleMaxWidth = ScreenUtils.dp(9);
        mStrokeWidth = ScreenUtils.dp(1);
        mLineNeedleMinWidth = ScreenUtils.dp(2);
        mAngleAnimator.setHandlesDegrees(true);
    }
    
    public int getTopTextSize() {
        return mTopTextSize;
    }
    
    public int getBottomTextSize() {
        return mBottomTextSize;
    }
    
    public float getAngle() {
        return mAngleAnimator.getValue();
    }
    
    public void setNeedleOuterEdge(VRCircle outerEdge) {
        mNeedleOuterEdge = outerEdge;
    }
    
    public void setColorTop(int colorTop) {
        mColorTop = colorTop;
    }
    
    public void setColorBottom(int colorBottom) {
        mColorBottom = colorBottom;
    }
    
    public void setColorText(int colorText) {
        mColorText = colorText;
    }
    
    public void setTopTextSize(int textSizePx) {
        mTopTextSize = textSizePx;
        mNeedToMeasureText = true;
    }
    
    public void setBottomTextSize(int textSizePx) {
        mBottomTextSize = textSizePx;
        mNeedToMeasureText = true;
    }
    
    public void setTopText(String text) {
        mTopText = text;
        mNeedToMeasureText = true;
    }
    
    public void setTopMeasurementText(String measurementText) {
        mTopMeasurementText = measurementText;
        mNeedToMeasureText = true;
    }
    
    public void setBottomText(String text) {
        mBottomText = text;
        mNeedToMeasureText = true;
    }
    
    public void setAngle(float angle) {
        setAngle(angle, true);
    }
    
    /**
     * With animated false the needle jumps straight to the angle; otherwise it moves there over
     * the animator's steps, one per draw().
     */
    public void setAngle(float angle, boolean animated) {
        mAngleAnimator.setValue(angle, animated);
    }
    
    public void setNeedleStyle(NeedleStyle style) {
        mNeedleStyle = style;
    }
    
    public void setDrawCenterDisc(boolean drawCenterDisc) {
        mDrawCenterDisc = drawCenterDisc;
    }
    
    /**
     * True while animation steps remain, and draw() consumes one step per call, so the owner
     * should keep requesting redraws until this turns false.
     */
    public boolean isInvalidated() {
        return mAngleAnimator.isInvalidated();
    }
    
    /**
     * Measures the top line, then the bottom line, using its measurement text if set; the
     * resulting bounds and line heights feed the clearance radius and text placement in draw().
     */
    private void measureText() {
        {
            String text = mTopText;
            if (mTopMeasurementText != null) {
                text = mTopMeasurementText;
            }
            
            if (text != null && text.length() != 0 && mTopTextSize >= 1) {
                mTextPaint.setTextSize(mTopTextSize);
                mTextPaint.getFontMetrics(mFontMetrics);
                // Font ascent is negative, so descent - ascent + leading is the full line height,
                // e.g. ascent -30, descent 8, leading 2 gives 40.
                mTopTextLineHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
                mTextPaint.getTextBounds(text, 0, text.length(), mTopTextRect);
            } else {
                // A null or empty text, or a size below 1, zeroes this line; draw() then skips it,
                // and it adds nothing to the clearance radius.
                mTopTextRect.setEmpty();
                mTopTextLineHeight = 0;
            }
        }
        {
            String text = mBottomText;
            if (mBottomMeasurementText != null) {
                text = mBottomMeasurementText;
            }
            
            if (text != null && text.length() != 0 && mBottomTextSize >= 1) {
                mTextPaint.setTextSize(mBottomTextSize);
                mTextPaint.getFontMetrics(mFontMetrics);
                mBottomTextLineHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
                mTextPaint.getTextBounds(text, 0, text.length(), mBottomTextRect);
            } else {
                mBottomTextRect.setEmpty();
                mBottomTextLineHeight = 0;
            }
        }
    }
    
    public void draw(Canvas canvas) {
        
        if (mNeedToMeasureText) {
            measureText();
            mNeedToMeasureText = false;
        }
        
        String btmText = mBottomText;
        String topText = mTopText;
        
        // The clearance radius is the distance from the dial centre to a top corner of the text
        // block. For example, widths 40 and 30 with line heights 10 and 12 give hypot(20, 22) =
        // 29.7, truncated to 29, plus mSpace.
        final int MaxTextWidth = Math.max(mTopTextRect.width(), mBottomTextRect.width());
        
        int textHeight = mTopTextLineHeight + mBottomTextLineHeight;
        int radiusForText = (int) MiscUtils.getHypotenuse(MaxTextWidth / 2, textHeight);
        // With no text the radius stays 0, which the SimpleNoText style uses to choose its
        // full-length needle.
        if (radiusForText > 0) {
            radiusForText += mSpace;
        }
        
        float textTopPos = mNeedleOuterEdge.centerY();
        if (btmText != null && !mBottomTextRect.isEmpty()) {
            mTextPaint.setColor(mColorText);
            mTextPaint.setTextSize(mBottomTextSize);
            // drawText takes a baseline, and subtracting the average of descent and ascent centres
            // the glyphs vertically on textTopPos - lineHeight / 2, so the bottom line fills the
            // band from one line height above the centre down to the centre.
            canvas.drawText(btmText, mNeedleOuterEdge.centerX(), textTopPos - (mBottomTextLineHeight / 2) - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
            // Moves the reference up one line so the top text stacks directly above the bottom
            // text; with no bottom text the top line sits right above the centre.
            textTopPos -= mBottomTextLineHeight;
        }
        
        if (topText != null && !mTopTextRect.isEmpty()) {
            mTextPaint.setColor(mColorText);
            mTextPaint.setTextSize(mTopTextSize);
            canvas.drawText(topText, mNeedleOuterEdge.centerX(), textTopPos - (mTopTextLineHeight / 2) - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
        
        
        final float NeedleTopPos = mNeedleOuterEdge.getRectF().top;
        // The needle base stops at the clearance radius above the centre, leaving the text area
        // uncovered.
        final float NeedleBtmPos = (mNeedleOuterEdge.centerY() - radiusForText);
        
        {
            double width = NeedleBtmPos - NeedleTopPos;
            // Width is 6.5% of the needle length, capped at mNeedleMaxWidth; e.g. a length of 100
            // px gives 6.5 px, and a length of 200 px gives 13, cut down to the cap.
            width *= 0.065;
            width = Math.min(width, mNeedleMaxWidth);
            mNeedleRect.set(
                    mNeedleOuterEdge.centerX() - (float) width / 2,
                    NeedleTopPos,
                    mNeedleOuterEdge.centerX() + (float) width / 2,
                    NeedleBtmPos
            );
        }
        
        canvas.save();
        // The needle is laid out pointing up, so adding 90 degrees makes angle 0 point to the
        // right (3 o'clock), and positive angles turn clockwise, matching the angle convention of
        // Path.arcTo; getShownValue() also advances the animation here.
        canvas.rotate(mAngleAnimator.getShownValue() + 90, mNeedleOuterEdge.centerX(), mNeedleOuterEdge.centerY());
        if (mNeedleStyle == NeedleStyle.Simple) {
            needleDrawSimple(canvas, mNeedleRect);
        } else if (mNeedleStyle == NeedleStyle.SimpleNoText) {
            // Without text the needle uses the whole diameter of the outer edge and is 4% of its
            // height wide, again capped; with text it falls back to the Simple shape.
            if (radiusForText == 0) {
                double width = mNeedleOuterEdge.getRectF().height();
                width *= 0.04;
                width = Math.min(width, mNeedleMaxWidth);
                mNeedleRectForNoText.set(
                        mNeedleOuterEdge.centerX() - (float) width / 2,
                        mNeedleOuterEdge.getRectF().top,
                        mNeedleOuterEdge.centerX() + (float) width / 2,
                        mNeedleOuterEdge.getRectF().bottom
                );
                needleDrawSimpleNoText(canvas, mNeedleRectForNoText);
            } else {
                needleDrawSimple(canvas, mNeedleRect);
            }
        } else if (mNeedleStyle == NeedleStyle.Line) {
            needleDrawPlainLine(canvas, mNeedleRect);
        }
        canvas.restore();
    }
    
    /**
     * Builds a pointed needle: a tip at the top centre, straight sides, and a rounded base whose
     * arc ends at the rect's bottom, filled with a top-to-bottom gradient.
     */
    private void needleDrawSimple(Canvas canvas, RectF rect) {
        
        float lengthChunk = rect.width() / 1;
        // The base arc's rect is one needle width wide and two widths tall, so its lower
        // half-ellipse ends exactly at rect.bottom.
        mBottomArcRect.set(rect.left, rect.bottom - lengthChunk * 2, rect.right, rect.bottom);
        double triangleHeight = mBottomArcRect.centerY() - rect.top;
        // The sides widen to full width at 70% of the way from the tip to the arc's centre line,
        // giving the tapered point.
        triangleHeight *= 0.7;
        
        mPath.rewind();
        mPath.moveTo(rect.centerX(), rect.top);
        mPath.lineTo(rect.right, rect.top + (float) triangleHeight);
        mPath.lineTo(mBottomArcRect.right, mBottomArcRect.centerY());
        // Sweeping +180 degrees from 0 runs clockwise from the right side through the bottom to
        // the left side, closing the outline back towards the left edge.
        mPath.arcTo(mBottomArcRect, 0, 180);
        mPath.lineTo(rect.left, rect.top + (float) triangleHeight);
        mPath.close();
        
        mPaint.setAntiAlias(true);
        // The gradient is cached by getLinearGradient(), so a needle whose rect and colours do not
        // change reuses one shader across draws.
        mPaint.setShader(getLinearGradient(mNeedleRect, mColorTop, mColorBottom));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        
        canvas.drawPath(mPath, mPaint);
    }
    
    /**
     * Same outline as needleDrawSimple, but the base is a circle centred on the dial centre, so in
     * a full-diameter rect the needle reaches from the edge to the centre, with an optional dark
     * disc over the pivot.
     */
    private void needleDrawSimpleNoText(Canvas canvas, RectF rect) {
        
        float lengthChunk = rect.width() / 2;
        // The arc rect is a circle of diameter rect.width() centred on rect's centre, which is the
        // dial centre.
        mBottomArcRect.set(rect.left, rect.centerY() - lengthChunk, rect.right, rect.centerY() + lengthChunk);
        double triangleHeight = mBottomArcRect.centerY() - rect.top;
        triangleHeight *= 0.7;
        
        mPath.rewind();
        mPath.moveTo(rect.centerX(), rect.top);
        mPath.lineTo(rect.right, rect.top + (float) triangleHeight);
        mPath.lineTo(mBottomArcRect.right, mBottomArcRect.centerY());
        mPath.arcTo(mBottomArcRect, 0, 180);
        mPath.lineTo(rect.left, rect.top + (float) triangleHeight);
        mPath.close();
        
        mPaint.setAntiAlias(true);
        mPaint.setShader(getLinearGradient(mNeedleRect, mColorTop, mColorBottom));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        
        canvas.drawPath(mPath, mPaint);

        if (mDrawCenterDisc) {
            // The shader must be cleared, or it would override the disc colour; the needle paths
            // set it again on their next draw.
            mPaint.setShader(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColorCenterDisc);

            // Disc radius is 45% of half the needle width, e.g. a 10 px wide needle gives a 2.25
            // px disc.
            canvas.drawCircle(rect.centerX(), rect.centerY(), lengthChunk * 0.45f, mPaint);
        }
        
    }
    
    private void needleDrawPlainLine(Canvas canvas, RectF rect) {
        
        // Stroke is 10% of the needle rect width but never thinner than mLineNeedleMinWidth; e.g.
        // a 9 px rect gives 0.9 px, so the 2 dp minimum wins. Only mColorTop is used.
        float lineStrokeWidth = Math.max(rect.width() * 0.1f, mLineNeedleMinWidth);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColorTop);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(lineStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        
        canvas.drawLine(rect.centerX(), rect.top, rect.centerX(), rect.bottom, mPaint);
        
    }
    
    private android.graphics.LinearGradient getLinearGradient(RectF rect, int top, int btm) {
        // Rebuilds the gradient only when there is none yet, or when the rect or either colour
        // differs from the last inputs, so unchanged draws reuse one shader object.
        if (mLinearGradient == null || !Draw.rectsAreTheSame(rect, mLastRect) || top != mLastTop || btm != mLastBtm) {
            mLastRect.set(rect);
            mLastTop = top;
            mLastBtm = btm;
            mLinearGradient = Draw.getLinearGradient(Draw.GradientDirection.FromTop, mLastRect, new int[]{top, btm}, new float[]{0f, 1f});
        }
        
        return mLinearGradient;
    }
    
}
