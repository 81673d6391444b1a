/*
 * A custom View that draws one line of text at the largest font size that fits its bounds, with an
 * optional caption below and an optional image to its left. Setters that change layout set
 * mNeedToResize and invalidate. The next draw() then runs resize(), which starts from a
 * height-limited maximum and shrinks one unit at a time until a sizing string fits shares of the
 * width and height. The size never grows past the last decided size until onSizeChanged resets
 * that cap. draw() then measures the text and caption, places them by alignment and container
 * type, and paints them in pressed or normal colours.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRAutoSizedLabelView extends View {

    public enum HAlign {
        Left,
        Center,
        Right
    }
    
    public enum VAlign {
        Top,
        Center,
        Bottom
    }
    
    // members
    
    private String mText = null;
    /**
     * resize() measures whichever of this and mText is longer, so the font fits this template even
     * while the shown text is shorter.
     */
    private String mMeasureText = "00:00:00"; // longest text.
    private int mColor = 0xffeeeeee; 
    private int mPressedColor = 0x0ff00000; 
    private int mMinTextSize = 10;
    /**
     * Upper bound on the font size in resize(); the constructor sets it to ScreenUtils.dp(140).
     */
    private int mMaxTextSize = 0;
    /**
     * Shares of the available height and width the text may fill; the setters clamp them to
     * 0.1..1.0.
     */
    private float mMaxHeightPercentage = 0.95f; 
    private float mMaxWidthPercentage = 0.82f; 
    /**
     * A value of 0 disables the minimum-height check in draw().
     */
    private int mMinTextHeightToDraw = 0;
    private VAlign mVAlign = VAlign.Center;

    private String mCaption = null;
    private int mCaptionTextSize = 0;    // caption field if > 0.
    private int mCaptionColor = 0;
    private int mCaptionPressedColor = 0;
    private HAlign mCaptionAlign = HAlign.Center;
    private int mCaptionSpace = 0;
    private VRImageView mImgView = null;
    private int mImgSize = 0;
    private int mImgSpace = 0;

    private VRTripFieldView.ContainerType mContainerType;
    
    // internals
    
    private boolean mNeedToResize = true;
    private Rect mRect = new Rect();
    private Rect mTextRect = new Rect();
    private Rect mCaptionRect = new Rect();
    private Rect mMeasureRect = new Rect();
    /**
     * Font size chosen by the last resize(). It also caps the next resize(), so the size can only
     * shrink until resetSizeDecision puts it back to Float.MAX_VALUE.
     */
    private float mLastDecidedSize = Float.MAX_VALUE;
    private float mLastCaptionHeight = 0;
    private TextPaint mPaint = null;
            
    // calls..
    
    public VRAutoSizedLabelView(Context context) {
        super(context);
        mMaxTextSize = ScreenUtils.dp(140);
        
        // make a TextPaint for ourselves..
        mPaint = new TextPaint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setTextSize(50);
    }

    public void setMeasureText(String s) {
        if (s == null) 
            return;        
        // Equal or shorter strings are ignored, so the template only grows. With "00:00:00" (8
        // chars) set, "00:00" is dropped and "000:00:00" is taken.
        if (s.length() <= mMeasureText.length())
            return; // cannot reset to shorter string.

        mMeasureText = s;
        mNeedToResize = true;
        invalidate();
    }

    public String getMeasureText() { return mMeasureText; }
    
    // string can be null to show nothing.
    public String getText() { return mText; }
    
    // string can be null to show nothing.
    public void setText(String s) {
        // trim it right away (max whitespace space)...
        if (s != null) 
            s = s.trim();

        // only a longer text than before and than the measure text needs a resize.
        if (s != null && mText != null) {
            // resize() measures the longer of mText and mMeasureText, so only text longer than
            // both can overflow. Shorter text, or null, reuses mLastDecidedSize.
            if (s.length() > mText.length() && s.length() > mMeasureText.length()) {
                // just need to grow...
                mNeedToResize = true;
            }
        } else if (s != null && mText == null) {
            if (s.length() > mMeasureText.length()) {
                mNeedToResize = true;
            }
        }
        
        // remember...
        mText = s;
        
        // update...
        invalidate();
    }
    
    /**
     * Does not invalidate; the new colours show on the next draw.
     */
    public void setTextColor(int color, int pressedColor) {
        mColor = color;
        mPressedColor = pressedColor;
    }

    public int getColor() { return mColor; }
    
    public int getPressedColor() { return mPressedColor; }
    
    /**
     * Neither size bound sets mNeedToResize, so a new bound takes effect only when some other
     * change triggers resize().
     */
    public void setMinTextSize(int x) { mMinTextSize = x; }
    
    public int getMinTextSize() { return mMinTextSize; }
    
    public void setMaxTextSize(int x) { mMaxTextSize = x; }
    
    public int getMaxTextSize() { return mMaxTextSize; }
    
    public void setTypeface(Typeface face) {
        if (face != null)
            mPaint.setTypeface(face);
    }
    
    // x is clamped to 0.1 .. 1.0.
    public void setMaxHeightPercentage(float x) {
        // Example: 0.05 becomes 0.1 and 1.5 becomes 1.0.
        if (x < 0.1f) x = 0.1f;
        if (x > 1.0f) x = 1.0f;
        mMaxHeightPercentage = x;
        mNeedToResize = true;
        invalidate();
    }
    
    // 0.1 to 1.0.
    public float getMaxHeightPercentage() { return mMaxHeightPercentage; }
    
    // x is clamped to 0.1 .. 1.0.
    public void setMaxWidthPercentage(float x) {
        if (x < 0.1f) x = 0.1f;
        if (x > 1.0f) x = 1.0f;
        mMaxWidthPercentage = x;
        mNeedToResize = true;
        invalidate();
    }
    
    // 0.1 to 1.0.
    public float getMaxWidthPercentage() { return mMaxWidthPercentage; }
    
    public void setVAlign(VAlign valign) {
        mVAlign = valign;
        invalidate();
    }
    
    public VAlign getVAlign() {
        return mVAlign;
    }

    /**
     * Does not invalidate, unlike the caption text setters.
     */
    public void setCaptionAlign(HAlign halign) {
        mCaptionAlign = halign;
    }
    
    public HAlign getCaptionAlign() {
        return mCaptionAlign;
    }

    /**
     * MapBottomSheet makes draw() start the main text at x = 0 plus the image width and space,
     * instead of centring it.
     */
    public void setContainerType(VRTripFieldView.ContainerType containerType) {
        mContainerType = containerType;
    }

    // can be null for no caption.
    public void setCaption(String s) {
        // trim it right away (max whitespace space)...
        if (s != null) 
            s = s.trim();
        mCaption = s;
        mNeedToResize = true;
        invalidate();
    }
    
    public String getCaption()  { 
        return mCaption;
    }
    
    // caption turned on or off by this.
    public void setCaptionTextSize(int x) { 
        // The caption is sized and drawn only when this is above 0 and the caption is non-empty.
        mCaptionTextSize = x;
        mNeedToResize = true;
        invalidate();
    }
    
    public int getCaptionTextSize() { 
        return mCaptionTextSize;
    }

    public void setCaptionTextColor(int color, int pressedColor) {
        mCaptionColor = color;
        mCaptionPressedColor = pressedColor;
    }

    public int getCaptionTextColor() { return mCaptionColor; }
    
    public int getCaptionPressedColor() { return mCaptionPressedColor; }
    
    public void setCaptionSpace(int x) { 
        mCaptionSpace = x;
        mNeedToResize = true;
        invalidate();
    }
    
    public int getCaptionSpace() { return mCaptionSpace; }

    // if set, and the text height is below this, it will be not shown.
    public void setMinTextHeightToDraw(int x) { mMinTextHeightToDraw = x; }
    public int getMinTextHeightToDraw() { return mMinTextHeightToDraw; }

    public void setImgView(VRImageView imgView) {
        mImgView = imgView;
        mNeedToResize = true;
        invalidate();
    }

    public VRImageView getImgView() { return mImgView; }
    
    public void setImgSpace(int space) {
        mImgSpace = space;
        mNeedToResize = true;
        invalidate();
    }
    
    public int getImgSpace() { return mImgSpace; }
    
    public void setImgSize(int size) {
        mImgSize = size;
        mNeedToResize = true;
        invalidate();
    }
    
    public int getImgSize() { return mImgSize; }
    
    // internals..
    
    @Override
    protected void onSizeChanged(int pixelsX, int pixelsY, int oldpixelsX, int oldpixelsY) {
        // restart if changed.
        if (pixelsX != oldpixelsX ||
            pixelsY != oldpixelsY) {
            // Clears the size cap so a larger view can grow the text again.
            resetSizeDecision();
        }
        
        // super
        super.onSizeChanged(pixelsX, pixelsY, oldpixelsX, oldpixelsY);
    }
    
    @Override
    protected void onConfigurationChanged(Configuration config) {
        // super
        super.onConfigurationChanged(config);
    }
    
    @Override
    public void draw(Canvas c) {
        // super
        super.draw(c);
        
        // nothing?
        if (mText == null)
            return;
        
        // resize?
        if (mNeedToResize) {
            // The flag is cleared first, so each request runs resize() once.
            mNeedToResize = false;
            resize();
        }
        
        // check if pressed...
        boolean isPressed = false;
        // A focused state also selects the pressed colours.
        int[] states = getDrawableState();
        for (int i=0; i<states.length; i++) {
            if (states[i] == android.R.attr.state_pressed ||
                states[i] == android.R.attr.state_focused) {
                isPressed = true;
                break;
            }
        }
        
        // get rect.
        mRect.set(0,0, getWidth(),getHeight());

        // get sizes.
        mPaint.setTextSize(mLastDecidedSize);
        // Bounds are relative to the baseline, so mTextRect.top is negative for glyphs above it.
        mPaint.getTextBounds(mText, 0, mText.length(), mTextRect);
        boolean fCaption = false;
        int captionSpace = 0;
        if (mCaptionTextSize > 0 && mCaption != null && mCaption.length() > 0) {
            fCaption = true;
            mPaint.setTextSize(mCaptionTextSize);
            mPaint.getTextBounds(mCaption, 0, mCaption.length(), mCaptionRect);
            captionSpace = mCaptionSpace;
        } else {
            // Empty bounds make the caption add 0 to totalHeight below.
            mLastCaptionHeight = 0;
            mCaptionRect.setEmpty();
        }
        
        // Returns before drawing anything, so the caption and image are hidden as well.
        if (mMinTextHeightToDraw > 0 &&
            mTextRect.height() < mMinTextHeightToDraw)
            return; // not enough space to draw.
        
        // work out total height...
        int totalHeight = 1 + mTextRect.height() + captionSpace + mCaptionRect.height();
        int imgSize = 0;
        int imgSpace = 0;
        // The image takes space only when its view holds an image; otherwise the text centres
        // alone.
        if (mImgView != null && mImgView.getImage() != null) {
            imgSize = mImgSize;
            imgSpace = mImgSpace;
        }

        // work out the vertical position.
        int topY = 0;
        if (mVAlign == VAlign.Top) {
            topY = mRect.top;
        } else if (mVAlign == VAlign.Bottom) {
            topY = mRect.bottom - totalHeight;
        } else {
            topY = mRect.centerY() - totalHeight/2;
        }
        // work out the horizontal positions.

        float combinedWidth = mTextRect.width() + imgSize + imgSpace;
        // Left edge of the centred image-plus-text block. Example: view width 200, text 100, image
        // 20 and space 4 give combined 124 and offset 100 - 62 = 38.
        float imagePositionXOffset = mRect.centerX() - combinedWidth / 2f;
        
        // work out the output start positions for each. in addition, other offsets of the frame.
        int mainTextPositionX = mTextRect.left;
        int mainTextPositionY = mTextRect.top;
        int captionPositionX = 0;
        int captionPositionY = 0;

        if (mContainerType == VRTripFieldView.ContainerType.MapBottomSheet) {
            // position x = 0, we mainly needs margin to show the bitmap as superscript
            mainTextPositionX = 0;
        }
        else {
            // Subtracting the bounds' left inset puts the visible glyph edge, not the drawing
            // origin, at the offset.
            mainTextPositionX = (int) imagePositionXOffset - mainTextPositionX;
        }
        // Shifts the text right of the image. In the example the text origin becomes 62 minus the
        // left inset.
        mainTextPositionX += imgSize + imgSpace;

        // main text...
        mainTextPositionY = topY - mainTextPositionY;
        
        // caption.
        if (fCaption) {
            // caption positionX.
            captionPositionX = -mCaptionRect.left;
            captionPositionY = mCaptionRect.top;
            int captionWidth = mCaptionRect.width() + 1;
            // caption offset
            captionPositionX += (mCaptionAlign == HAlign.Center) ? (mRect.centerX() - captionWidth/2 + imgSize + imgSpace) : 0;
            captionPositionX += (mCaptionAlign == HAlign.Left) ? mainTextPositionX : 0;
            captionPositionX += (mCaptionAlign == HAlign.Right) ? (mainTextPositionX + mTextRect.width() - captionWidth) : 0;
            
            // caption positionY
            captionPositionY = topY + mTextRect.height() + captionSpace - captionPositionY;
        }
        
        // draw main text...
        mPaint.setTextSize(mLastDecidedSize);
        mPaint.setColor(isPressed?mPressedColor:mColor);
        c.drawText(mText, mainTextPositionX, mainTextPositionY, mPaint);

        // draw caption?
        if (fCaption) {
            mPaint.setTextSize(mCaptionTextSize);
            mPaint.setColor(isPressed?mCaptionPressedColor:mCaptionColor);
            c.drawText(mCaption, captionPositionX, captionPositionY, mPaint);
        }
        
        // draw the image if available, left of the main text and vertically centred on it.
        if (mImgView != null && imgSize > 0) {
            final int imgLeft = (mainTextPositionX - imgSize - imgSpace);
            // mainTextPositionY + mTextRect.top is the glyph top; adding half the text height and
            // subtracting half the image centres the image on the text.
            final int imgTop = mainTextPositionY + mTextRect.top + (mTextRect.height() / 2) - (imgSize / 2);
            // The layout gives the image view its size. The canvas is translated because View.draw
            // paints at the view's own origin.
            mImgView.layout(imgLeft, imgTop, imgLeft + imgSize, imgTop + imgSize);
            c.save();
            c.translate(imgLeft, imgTop);
            mImgView.draw(c);
            c.restore();
        }
    }
    
    // helpers...
    
    private void resetSizeDecision() {
        mLastDecidedSize = Float.MAX_VALUE;
        mNeedToResize = true;
        invalidate();
    }
    
    private void resize() {
        // Measures the longer string, so a text that outgrows the template still fits.
        String text = mMeasureText == null ? "" : mMeasureText;
        if (mText != null && mText.length() > text.length())
            text = mText;
        
        int wNoImgSpace = 0;
        int capH = 0;
        int capS = 0;
        // Reserves the caption height and spacing out of the height available to the main text.
        if (mCaptionTextSize > 0 && mCaption != null && mCaption.length() > 0) {
            mPaint.setTextSize(mCaptionTextSize);
            mPaint.getTextBounds(mCaption, 0, mCaption.length(), mMeasureRect);
            mLastCaptionHeight = mMeasureRect.height();
            capH = (int)mLastCaptionHeight;
            capS = mCaptionSpace;
        } else {
            mLastCaptionHeight = 0;
        }

        // available.
        if (mImgView != null)
            wNoImgSpace = mImgSize;
        // Example: width 200, image 20 and space 4 give (200 - 24) * 0.82 = 144.32. Height 100,
        // caption 12 and space 4 give 84 * 0.95 = 79.8.
        float w = ((float)getWidth() - (float)(wNoImgSpace) - (float)mImgSpace) * mMaxWidthPercentage;
        float h = ((float)getHeight() - (float)(capH) - (float)(capS)) * mMaxHeightPercentage;
        
        // start..
        float size = Math.min(mMaxTextSize, h);
        if (size > mLastDecidedSize)
            size = mLastDecidedSize;
        mPaint.setTextSize(size);
        mPaint.getTextBounds(text, 0, text.length(), mMeasureRect);
        // Shrinks by 1 per step. It stops at mMinTextSize even if the text still overflows, and a
        // start at or below that minimum is kept as it is.
        while ((mMeasureRect.width() > w || mMeasureRect.height() > h) && 
                size > mMinTextSize) {
            size = size - 1.0f;
            mPaint.setTextSize(size);
            mPaint.getTextBounds(text, 0, text.length(), mMeasureRect);
        }

        // done..
        mLastDecidedSize = size;
    }

}
