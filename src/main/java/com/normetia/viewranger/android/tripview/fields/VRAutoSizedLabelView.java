/*
 * Draws a single line of text scaled to the largest size that fits the view, with an optional
 * caption under it and an optional image to its left. resize searches downward from a starting
 * size for a size at which the longer of mText and mMeasureText fits within set fractions of the
 * width and height. It stores that size in mLastDecidedSize, and later searches never start above
 * it. draw runs resize when mNeedToResize is set, measures glyph bounds, and places text, caption
 * and image as one block according to the alignments. Setters that change the layout raise
 * mNeedToResize. A size change also clears the stored size so the text can grow again.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.view.View;

import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.utils.VRUtils;

public class VRAutoSizedLabelView extends View
{
    public static enum VAlign
    {
        Top,
        Center,
        Bottom
    }
    
    public static enum HAlign
    {
        Left,
        Center,
        Right
    }
	
	private TextPaint			mPaint;
	private String				mText					    = (null);
	/**
	 * Placeholder sized against so that short values do not make the font jump; setMeasureText
	 * only ever replaces it with a longer string.
	 */
	private String				mMeasureText			    = ("00:00");
	private int					mColor					    = (0xffeeeeee);
	private int					mPressedColor			    = (0x0ff00000);
	private int					mMinTextSize			    = (10);
	/**
	 * Set to 140 dp in pixels by the constructor.
	 */
	private int					mMaxTextSize			    = (0);
	private float				mMaxHeightPercentage	    = (0.95f);
	private float				mMaxWidthPercentage		    = (0.82f);
	private int                 mMinTextHeightToDraw        = (0);
	private VAlign				mVAlign					    = (VAlign.Center);
	private String              mCaption                    = (null);
	private int                 mCaptionTextSize            = (0);
	private int                 mCaptionColor               = (0);
    private int                 mCaptionPressedColor        = (0);
	private HAlign              mCaptionAlign               = (HAlign.Center);
	private int                 mCaptionSpace               = (0);
	private VRImageView 		mImgView					= (null);
	private int			        mImgSize					= (0);
	private int					mImgSpace					= (0);
	private boolean				mNeedToResize			    = (true);
	private Rect				mRect					    = (new Rect());
	private Rect				mTextRect				    = (new Rect());
	private Rect				mCaptionRect			    = (new Rect());
	private Rect				mMeasureRect			    = (new Rect());
	/**
	 * Upper bound on the next resize; Float.MAX_VALUE means no bound yet.
	 */
	private float				mLastDecidedSize		    = (Float.MAX_VALUE);
	private float               mLastCaptionHeight          = (0f);
	
	public VRAutoSizedLabelView( Context context )
	{
		super( context );
		
        mMaxTextSize            = Draw.dpToPixel( getResources(), 140f );
		
		{
		    // Both states are transparent, so the background adds no visible colour.
		    ColorDrawable standard  = new ColorDrawable( 0x00000000 );
		    ColorDrawable pressed   = new ColorDrawable( 0x00000000 );
		    StateListDrawable drawable = (StateListDrawable) VRUtils.getStateListDrawable( standard, pressed );

            setBackgroundDrawable( drawable );
		}
        
		mPaint						= (new TextPaint());
		mPaint.setStyle				( Paint.Style.FILL_AND_STROKE );
		mPaint.setAntiAlias			( true );
		mPaint.setTypeface			( Typeface.DEFAULT );
        mPaint.setTextAlign			( Paint.Align.LEFT );
        
        mPaint.setTextSize          ( 50f );
	}
	
	public void setMeasureText( String measureText )
	{
        boolean shouldInvalidate = false;
        
        // Only a longer non-null string replaces the current one, so the measured width can grow
        // but never shrink.
        if( null != measureText && measureText.length() > mMeasureText.length() )
        {
            mMeasureText    = measureText;
            mNeedToResize   = true;
            shouldInvalidate= true;
        }
        
        if( shouldInvalidate )
        {
            invalidate();
        }
	}
	
	public String getMeasureText()
	{
	    return mMeasureText;
	}
	
	public String getText()
	{
	    return mText;
	}
	
	/**
	 * The text is trimmed before use. A resize is flagged only when the new text is longer than
	 * both the previous text and mMeasureText, since a shorter string already fits at the decided
	 * size. A null text makes draw paint nothing.
	 */
	public void setText( String text )
    {
        if( null != text )
        {
            text = text.trim();
        }
        
        if( (null != text && null != mText) )
        {
            if( text.length() > mText.length() && text.length() > mMeasureText.length() )
            {
                mNeedToResize = true;
            }
        }
        else if( null != text && null == mText )
        {
            if( text.length() > mMeasureText.length() )
            {
                mNeedToResize = true;
            }
        }
        
        mText = text;
        
        invalidate();
    }
	
	public void setTextColor( int normalColor, int pressedColor )
    {
	    mColor              = normalColor;
		mPressedColor       = pressedColor;
    }
	public int getColor() { return mColor; }
	public int getPressedColor() { return mPressedColor; }
			
	/**
	 * Neither text-size bound flags a resize; the new bounds apply at the next resize.
	 */
	public void setMinTextSize( int min )   { mMinTextSize = min; }
	public int getMinTextSize()             { return mMinTextSize; }
	
	public void setMaxTextSize( int max )   { mMaxTextSize = max; }
	public int getMaxTextSize()             { return mMaxTextSize; }
	
	public void setTypeface( Typeface t )
	{
	    if( null != t )
	    {
            mPaint.setTypeface( t );
	    }
	}
	
	/**
	 * Clamped to 0.1..1. The stored size is kept as the starting bound, so raising the fraction
	 * does not enlarge the text until the view's size changes.
	 */
	public void setMaxHeightPercentage( float max )
	{
	    max                     = Math.max( max, 0.1f );
	    mMaxHeightPercentage    = Math.min( max, 1f );
	    mNeedToResize           = true;
        invalidate();
	}
	public float getMaxHeightPercentage() { return mMaxHeightPercentage; }
	
	public void setMaxWidthPercentage( float max )
    {
        max                     = Math.max( max, 0.1f );
        mMaxWidthPercentage     = Math.min( max, 1f );
        mNeedToResize           = true;
        invalidate();
    }
    public float getMaxWidthPercentage() { return mMaxWidthPercentage; }
	
    public void setVAlign( VAlign align )
    {
        mVAlign = align;
        invalidate();
    }
    public VAlign getVAlign() { return mVAlign; }
    
    public void setCaptionAlign( HAlign align ) { mCaptionAlign = align; }
    public HAlign getCaptionAlign() { return mCaptionAlign; }
    
    public void setCaption( String caption )
    {
        mCaption        = (null == caption ? caption : caption.trim());
        mNeedToResize   = true;
        invalidate();
    }
    public String getCaption() { return mCaption; }
    
    public void setCaptionTextSize( int textSize )
    {
        mCaptionTextSize= textSize;
        mNeedToResize   = true;
        invalidate();
    }
    public int getCaptionTextSize() { return mCaptionTextSize; }
    
    public void setCaptionTextColor( int normalColor, int pressedColor )
    {
    	mCaptionColor			= normalColor;
        mCaptionPressedColor    = pressedColor;
    }
    public int getCaptionTextColor() { return mCaptionColor; }
    public int getCaptionPressedColor() { return mCaptionPressedColor; }
    
    public void setCaptionSpace( int captionSpace )
    {
        mCaptionSpace   = captionSpace;
        mNeedToResize   = true;
        invalidate();
    }
    public int getCaptionSpace() { return mCaptionSpace; }
    
    public void setMinTextHeightToDraw( int minHeightPx )
    {
        mMinTextHeightToDraw = minHeightPx;
    }
    public int getMinTextHeightToDraw() { return mMinTextHeightToDraw; };
	
	public void setImgView( VRImageView imgView )
	{
	    mImgView            = imgView;
	    mNeedToResize       = true;
        invalidate();
	}
	public VRImageView getImgView() { return mImgView; }
	
	public void setImgSpace( int space )
    {
        mImgSpace       = space;
        mNeedToResize   = true;
        invalidate();
    }
    public int getImgSpace() { return mImgSpace; }
    
    public void setImgSize( int size )
    {
        mImgSize        = size;
        mNeedToResize   = true;
        invalidate();
    }
    public int getImgSize() { return mImgSize; }
	    
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
        // A new size clears the stored bound so the text may grow into the larger area.
        if( w != oldw || h != oldh )
        {
            resetSizeDecision();
        }
	    
	    super.onSizeChanged( w, h, oldw, oldh );
	}
	
	@Override
	public void draw( Canvas canvas )
	{
	    if( null == mText )
	    {
	        return;
	    }
	    
	    // Cleared before resize, so one layout change causes only one search.
	    if( mNeedToResize )
        {
            mNeedToResize = false;
            resize();
        }
	    
	    // Color
	    
		boolean down= false;
		{
    		// Pressed or focused both count as down and switch text and caption to their pressed
    		// colours.
    		int state[] = getDrawableState();
    		for( int i = 0; i < state.length; i++ )
    		{
    		    if( state[i] == android.R.attr.state_pressed ||
    		        state[i] == android.R.attr.state_focused )
    		    {
    		        down = true;
    		    }
    		}
		}
		
		// Text Size and Rects
		
        int offsetX;
        int offsetY;
		
        mRect.set( 0, 0, getWidth(), getHeight() );
        
        mPaint.setTextSize( mLastDecidedSize );
        // getTextBounds returns a rect relative to the baseline origin, so top is negative for
        // text above the baseline.
        mPaint.getTextBounds( mText, 0, mText.length(), mTextRect );
        
        boolean drawCaption         = false;
        int     captionHeightTotal  = 0;
        
		if( mCaptionTextSize > 0 &&
            null != mCaption &&
            mCaption.length() > 0 )
		{
		    drawCaption = true;
		    
            mPaint.setTextSize( mCaptionTextSize );
            mPaint.getTextBounds( mCaption, 0, mCaption.length(), mCaptionRect );

            captionHeightTotal  = mCaptionSpace;
		}
		else
		{
            // With no caption shown, resize must not keep reserving caption height.
            mLastCaptionHeight  = 0;
		    mCaptionRect.setEmpty();
		}
		
		// Do not paint, if the text rect is too small.
		
		if( mMinTextHeightToDraw > 0 && mTextRect.height() < mMinTextHeightToDraw )
		{
		    return;
		}
        
        // Get corner of our text rect
        
		captionHeightTotal += mTextRect.height();
		captionHeightTotal += 1; // Text needs 1 extra pixel of padding.
		captionHeightTotal += mCaptionRect.height();
		
		int x = 0;
        int y = 0;
        
        // image is drawn at its top left corner
        
        boolean hasImage = !(null == mImgView || null == mImgView.getImage());
        // Without a loaded image, no room is kept for it, even when an image view is set.
        int imgSize     = hasImage ? mImgSize : 0;
        int imgSpace    = hasImage ? mImgSpace : 0;
        
        if( mVAlign == VAlign.Top )
        {
            y = mRect.top;
        }
        else if( mVAlign == VAlign.Bottom )
        {
            y = mRect.bottom - captionHeightTotal;
        }
        else // Center
        {
            y = mRect.centerY() - captionHeightTotal / 2;
        }
        
        float mainTextWidthTotal= mTextRect.width() + imgSize + imgSpace;
        // The text and image are centred together as one horizontal block.
        x                       = (int)(mRect.centerX() - mainTextWidthTotal / 2f);
        
        offsetX = mTextRect.left;
        offsetY = mTextRect.top;
        
        // Paint main text
        
        int mainTextLeft    = x - offsetX;
        // Subtracting the negative bounds top moves the baseline down, so the glyph top lands at
        // y; with y = 8 and top = -45, the baseline sits at 53.
        int mainTextTop     = y - offsetY;
        
        mainTextLeft += (imgSize + imgSpace);
        
        mPaint.setTextSize  ( mLastDecidedSize );
        mPaint.setColor     ( down ? mPressedColor : mColor );
        
        canvas.drawText( mText, mainTextLeft, mainTextTop, mPaint );
        
        // Paint caption, if we have one
        
        if( drawCaption )
        {
            offsetX = mCaptionRect.left;
            offsetY = mCaptionRect.top;
            
            int w = mCaptionRect.width() + 1; // Text needs 1 extra pixel of padding.
            
            int captionLeft = 0;
            // The caption's glyph top sits mCaptionSpace pixels below the bottom of the main
            // text's glyphs.
            int captionTop  = y + mTextRect.height() + mCaptionSpace - offsetY;
            
            if( mCaptionAlign == HAlign.Center )
            {
                // A centred caption is centred on the view and then moved right by the image width
                // and gap.
                captionLeft = mRect.centerX() - w / 2;
                captionLeft += (imgSize + imgSpace);
            }
            else if( mCaptionAlign == HAlign.Left )
            {
                captionLeft = mainTextLeft;
            }
            else if( mCaptionAlign == HAlign.Right )
            {
                // A right-aligned caption ends where the main text's glyphs end.
                captionLeft = mainTextLeft + mTextRect.width() - w;
            }
            
            captionLeft -= offsetX;
            
            mPaint.setTextSize  ( mCaptionTextSize );
            mPaint.setColor     ( down ? mCaptionPressedColor : mCaptionColor );

            canvas.drawText(mCaption, captionLeft, captionTop, mPaint);
        }
        
        // Paint image
        
        if( null != mImgView && imgSize > 0 )
        {
            int imgX    = mainTextLeft - imgSize - imgSpace;
            // mainTextTop plus mTextRect.top is the glyph top, so the image is centred vertically
            // on the text's glyph box.
            int imgY    = mainTextTop + mTextRect.height() / 2 - imgSize / 2 + mTextRect.top;
            
            // The image view is laid out by hand at its final place, then drawn through a
            // translated canvas because a view draws from its own origin.
            mImgView.layout( imgX, imgY, imgX + imgSize, imgY + imgSize );
            
            canvas.save();
                canvas.translate( imgX, imgY );
                mImgView.draw( canvas );
            canvas.restore();
        }
		
	}
		
    /**
     * Forgets the stored size and asks for a fresh search on the next draw.
     */
    private void resetSizeDecision()
    {
        mLastDecidedSize  = Float.MAX_VALUE;
        mNeedToResize = true;
        invalidate();
    }
    
    private void resize()
    {
        String measureText      = (null == mMeasureText ? "" : mMeasureText);
        String text             = (null == mText        ? "" : mText);
        
        String actualText       = measureText;
        int captionHeightTotal  = 0;
        int imgSize             = (null == mImgView ? 0 : mImgSize);
        int imgSpace            = mImgSpace;
        
        // Sizes against whichever of the text and mMeasureText is longer, so the size holds steady
        // while values change.
        if( null != text && text.length() > measureText.length() )
        {
            actualText = text;
        }
        
        if( mCaptionTextSize > 0 &&
			null != mCaption && mCaption.length() > 0 )
        {
            mPaint.setTextSize( mCaptionTextSize );
            mPaint.getTextBounds( mCaption, 0, mCaption.length(), mMeasureRect );
            mLastCaptionHeight = mMeasureRect.height();
            
            captionHeightTotal += mCaptionSpace;
        }
        else
        {
            mLastCaptionHeight = 0f;
        }
        
        // Example: a 300 x 100 view with no image or caption and the default fractions gives
        // maxWidth 246 and maxHeight 95, so the search starts at min(140 dp in px, 95).
        float effectiveWidth    = getWidth() - imgSize - imgSpace;
        float maxWidth          = effectiveWidth * mMaxWidthPercentage;
        float maxHeight         = (getHeight() - mLastCaptionHeight - captionHeightTotal) * mMaxHeightPercentage;
        float textSize          = Math.min( mMaxTextSize, maxHeight );
        
        // Starting no higher than the last result means the text never grows until
        // resetSizeDecision clears the bound.
        if( textSize > mLastDecidedSize )
        {
        	textSize = mLastDecidedSize;
        }
        
        mPaint.setTextSize( textSize );
        mPaint.getTextBounds( actualText, 0, actualText.length(), mMeasureRect );
        
        // Shrinks one unit at a time until the bounds fit or mMinTextSize is reached; at the
        // minimum the text may still overflow. The starting size is not raised to the minimum, so
        // a very short view can give a size below it.
        while( ( mMeasureRect.width() > maxWidth || mMeasureRect.height() > maxHeight ) &&
               textSize > mMinTextSize )
        {
            textSize -= 1;
            mPaint.setTextSize( textSize );
            mPaint.getTextBounds( actualText, 0, actualText.length(), mMeasureRect );
        }
        
        mLastDecidedSize  = textSize;
    }
}
