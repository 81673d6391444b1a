package com.normetia.viewranger.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.util.Pair;

import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Map scale bar.
 *
 */
public class VRScaleBarView extends View implements VRMapView.ScaleBar
{
	//Length of the bar in current units, may not be in pixels (eg it can be "5km")
    private double mBarLengthInUnits = 0;

    //Which unit type we use (metric/imperial)
	private int mBarUnitTypeUsed = 6;
	
	//Length type we had when calculating lengths. Used to re-calculate lengths when unit type changes.
	private int mBarUnitsAtCalc = 6;

    //The actual length of the bar on screen in pixels
    private int mBarLengthOnScreen = 0;

    //Density dependent corner radius of the text backgrounds
	private int mTxtRectRadius = 0;

    /**
     * Last values passed to recalculateBarLength, kept so a resize or a unit change can
     * recalculate without the owner calling again.
     */
    private double mLastScale = 0;
    private double mLastPixelSize = 0;

	//density dependent text size
	private int mTextSize = 0;

	//rect for drawing text
	private RectF txt_rect1 = new RectF();
	private RectF txt_rect2 = new RectF();
	
	//used for textpath drawing
	private Path txtPath = new Path();

	//brush of the scale bar
    private Paint mPaint = null;
    
    //outline paint for the text
    private Paint mBackTextPaint = null;

    public VRScaleBarView (Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextSize = ScreenUtils.dp(14);
		mTxtRectRadius = ScreenUtils.dp(2);
        setEnabled(false);
    }

	@Override
	protected void onDraw(Canvas canvas)
    {
        // Labels below 1 show up to one decimal, e.g. 0.5; larger values are shown as whole
        // numbers.
        NumberFormat df = DecimalFormat.getInstance();
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(0);

		UserSettings settings = UserSettings.getInstance();
		if (settings == null)
			return;
			
		if (!settings.showScaleBar())
			return;

		//Request a recalc if unit has changed
		if (mBarUnitsAtCalc != settings.getLengthType())
		{
			recalculateBarLength(mLastScale, mLastPixelSize);
			return;
		}

		StringBuffer buffer = new StringBuffer();
		if (mBarLengthInUnits<1.0)
		{
			buffer.append(df.format(mBarLengthInUnits));
		}
		else
		{
			// Rounded lengths of 1 or more are a whole number times a power of ten (e.g. 20, 400),
			// so truncating loses nothing.
			buffer.append((int)mBarLengthInUnits);
		}
		
		buffer.append(MiscUtils.getLengthTypeShortDescription(getContext(), mBarUnitTypeUsed));

        int scale = 1;
        
        if(settings.getDrawLarge() && (ScreenUtils.getDensity() >= 1f)){
        	scale = 2;
        }

		int mFillColor = 0xCCFFFFFF;
        int mTextColor = 0xFF000000;
        
    	// In night mode the fill is fully transparent, so the halo and the label backgrounds
    	// disappear and only the black lines and text remain.
    	if(UserSettings.getInstance().isNightMode()){
    		mFillColor = 0x00000000;
    	}
    	
        paint(canvas, buffer.toString(),scale, mTextColor, mFillColor);
    }
	
    public void paint(Canvas canvas,String info,int scaleFactor, int linesMainColor, int fillColor)
	{
        mPaint.setStyle(Paint.Style.STROKE);
		
		// Centres the bar in the view; leftPoint and rightPoint are its two ends in pixels.
		int leftPoint = getPaddingLeft()+(getWidth()-mBarLengthOnScreen)/2;
		int rightPoint = leftPoint + mBarLengthOnScreen;
		
		int barHeight = 10;
		int textSize = (int) mPaint.getTextSize();
		//check if have subscript
		int subScriptRange = 1;
		// Unit type 8 reserves extra room below the label of the paint's descent plus one; every
		// other type uses 1.
		if (mBarUnitTypeUsed == 8)
			subScriptRange = (int) (mPaint.descent() + 1);
		

		int yPos = getHeight() - getPaddingTop() - (scaleFactor * 3);

		//first pass draws the shadow, second pass the lines
		for (int point = 1; point <= 2; point++)
		{
            boolean drawShadow = point == 1;
				
			mPaint.setColor(drawShadow?fillColor:linesMainColor);
			
			int lineIncrement = drawShadow ? scaleFactor * 6 : scaleFactor * 2;
			mPaint.setStrokeWidth(lineIncrement);
			canvas.drawLine(leftPoint,yPos,rightPoint,yPos,mPaint);
			
			mPaint.setStrokeWidth(lineIncrement);
			int lowYPos = drawShadow ? -1 : 0;
			canvas.drawLine(leftPoint,yPos+(drawShadow?2:0),leftPoint,yPos-barHeight+lowYPos,mPaint);
			
			canvas.drawLine(rightPoint,yPos+(drawShadow?2:0),rightPoint, yPos-barHeight + (drawShadow ? -1 : 0), mPaint);

			for(int i = 1;i <= 4;i++)
			{
				// Four inner ticks split the bar into five equal parts; a 200 px bar gets ticks at
				// 40, 80, 120 and 160 px from the left.
				int currX = leftPoint + (mBarLengthOnScreen * i)/5;
				int lowestY = yPos;
				int highestY = yPos-10;
				if (drawShadow)
				{
					lowestY += 2;
					highestY -= 2;
				}
					
				canvas.drawLine(currX, highestY, currX, lowestY, mPaint);
			}
		}
		
		txt_rect1.set((leftPoint - 2 - 1),(int) (yPos - barHeight - (textSize * 0.8) - subScriptRange),
                (int)(leftPoint - 2 + mPaint.measureText("0")),yPos - barHeight + 1);

		txt_rect2.set((int)(rightPoint + 2 - mPaint.measureText(info) - 1),(int)(yPos - barHeight - (textSize * 0.8) - subScriptRange),
				rightPoint + 2 , yPos - barHeight + 1);
		
		//draw bg
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(fillColor);
		
		canvas.drawRoundRect(txt_rect1, mTxtRectRadius, mTxtRectRadius, mPaint); 
        canvas.drawRoundRect(txt_rect2, mTxtRectRadius, mTxtRectRadius,mPaint);
        
        txt_rect1.inset(1, 1);
        txt_rect2.inset(1, 1);
        txt_rect1.right += 1;
        txt_rect2.right += 1;
		
		mPaint.setColor(linesMainColor);
		mPaint.setTextSize(mTextSize);
		mPaint.setStyle(Paint.Style.FILL);

		//set back text paint
        mBackTextPaint.setTextSize(mTextSize);
        mBackTextPaint.setColor(fillColor); 
        mBackTextPaint.setStyle(Paint.Style.STROKE); 
        mBackTextPaint.setStrokeWidth(mPaint.getStrokeWidth() * 2);
		
		float txtXPos;
		float txtYPos;
		
		// The value is right-aligned to its box and the "0" left-aligned, so each label hangs
		// inward from its end of the bar.
		txtXPos = txt_rect2.right;
		txtYPos = txt_rect2.bottom - 1 ;
		mPaint.setTextAlign(Paint.Align.RIGHT);
        mBackTextPaint.setTextAlign(Paint.Align.RIGHT);
        txtPath.rewind();

        canvas.drawText(info,txtXPos,txtYPos, mPaint);
        
		mPaint.setTextAlign(Paint.Align.LEFT); 
        mBackTextPaint.setTextAlign(Paint.Align.LEFT);

        txtXPos = txt_rect1.left;
		txtYPos = txt_rect1.bottom - 1 ;
        
        txtPath.rewind();
        canvas.drawText("0",txtXPos,txtYPos,mPaint);
	}

	/**
	 *Used by owner to set/re-calculate the required length of the bar.
	 * You could call this periodically (eg on scale change).
	 */
    public void recalculateBarLength(double pScale, double pPixelSize)
    {
        mLastScale = pScale;
        mLastPixelSize = pPixelSize;
        
        UserSettings settings = UserSettings.getInstance();
        if(settings == null){
        	return;
        }

        // Visible map distance across the padded width; pixel size is applied only when it is
        // non-zero.
        double mapDist = (double) (getWidth() - getPaddingLeft() - getPaddingRight()) * pScale;
        if (pPixelSize != 0)
        {
            mapDist *= pPixelSize;
        }

        mBarUnitsAtCalc = settings.getLengthType();
        //Convert a tenth of the visible distance to display units
        Pair<Double,Integer> converts = DistanceFormatter.convertMetersToValueAndTypeForLength(mapDist / 10d
                , mBarUnitsAtCalc);
        double mapDistInUnits = converts.first;
        mBarUnitTypeUsed = converts.second;

        // A zero or negative distance (e.g. no width yet) falls back to a 0.1 bar.
        if (mapDistInUnits > 0)
        {
            //Round it to something we can use
            double mapDistLogRoundDown = Math.floor(Math.log10(mapDistInUnits));
            double mLogFactor = Math.pow(10, mapDistLogRoundDown);
            double mapDist_norm = mapDistInUnits / mLogFactor;

            if (mapDist_norm <= 2.0)
                mapDist_norm = 1.0;
            else if (mapDist_norm <= 4.0)
                mapDist_norm = 2.0;
            else if (mapDist_norm <= 5.0)
                mapDist_norm = 4.0;
            else if (mapDist_norm <= 6.0)
                mapDist_norm = 5.0;
            else if (mapDist_norm <= 8.0)
                mapDist_norm = 6.0;
            else
                mapDist_norm = 8.0;
            mBarLengthInUnits = mapDist_norm * mLogFactor;
        }
        else
        {
            mBarLengthInUnits = 0.1;
        }

        //Convert the rounded length back to pixels on screen
        double dist_onscreen = DistanceFormatter.convertLengthToMeters(mBarLengthInUnits,mBarUnitTypeUsed) * 10;
        
        if (pPixelSize != 0)
            dist_onscreen /= pPixelSize;
        
        mBarLengthOnScreen = (int) (dist_onscreen / pScale);
        postInvalidate();
   }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The pixel length depends on the view width, so it must be recomputed with the last scale
        // whenever the size changes.
        recalculateBarLength(mLastScale, mLastPixelSize); //Force a recalc as it's a new width
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        // Takes the width from the spec in every mode.
        int result;
        int size = MeasureSpec.getSize(measureSpec);
		result = size;
		
		return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        
        int scaleFactor = 1;
        
        if(UserSettings.getInstance().getDrawLarge() && (ScreenUtils.getDensity() >= 1f)){
        	scaleFactor = 2;
        }
        // Height is the text size plus room for the bar, doubled when large drawing is on and
        // density is at least 1, matching the scale factor used in onDraw.
        int height = mTextSize + (scaleFactor * 10);

        int ascent = (int) mPaint.ascent();

        // EXACTLY uses the spec size. Otherwise the font height, padding and bar room are summed,
        // and AT_MOST caps the result at the spec size.
        if (mode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = size;
        } else {

            result = (int) (-ascent + mPaint.descent()) + getPaddingTop()
                    + getPaddingBottom() + height;

            if (mode == MeasureSpec.AT_MOST) {
                //Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, size);
            }
        }
        return result;
    }
}
