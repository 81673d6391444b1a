/*
 * Builds a button-like vertical box with a single-line top label and an optional smaller bottom
 * label of up to two lines, drawn over a rounded green-bordered background. The constructor
 * creates both labels and then calls reset, which blanks the texts, applies the green colours and
 * clears the click listener. setTexts decides which of the two labels is visible, and colorsGreen
 * rebuilds the text colours and the background each time it is called.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

class VRButtonView extends LinearLayout {

    private TextView mTopLbl, mBtmLbl;

    public VRButtonView(Context context) {
        super(context);
        setClickable(false);
        
        boolean tablet = ScreenUtils.isTablet();
        // The minimum height is 55dp on tablets and 48dp otherwise, so a button with only its top
        // line still keeps a touchable size.
        int height = tablet ? ScreenUtils.dp(55) : ScreenUtils.dp(48);
        
        setPadding(ScreenUtils.dp(10), ScreenUtils.dp(5), ScreenUtils.dp(10), ScreenUtils.dp(5));
        setMinimumHeight(height);
        
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        
        mTopLbl = new TextView(context);
        mTopLbl.setTextSize(tablet ? 14 : 14);
        mTopLbl.setGravity(Gravity.CENTER);
        mTopLbl.setSingleLine();
        // A long title stays on one row and is cut with an ellipsis at its end instead of
        // wrapping.
        mTopLbl.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTopLbl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mBtmLbl = new TextView(context);
        mBtmLbl.setTextSize(tablet ? 10 : 10);
        mBtmLbl.setGravity(Gravity.CENTER);
        mBtmLbl.setMaxLines(2);
        // The bottom label starts hidden, and setTexts shows it only when it is given non-empty
        // text.
        mBtmLbl.setVisibility(GONE);
        mBtmLbl.setPadding(0, ScreenUtils.dp(2), 0, 0);
        addView(mBtmLbl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Calling reset here gives a new button the same starting state as a recycled one.
        reset();
    }

    /**
     * Returns the button to blank texts, green styling and no click listener, so one instance can
     * be reused for another item.
     */
    public void reset()
    {
        setTexts(null, false, null, false);
        colorsGreen();
        setOnClickListener(null);
    }
    
    /**
     * An empty bottom text counts as null, and if both texts are null the top gets a single space
     * so that one line stays visible. For example, (null, "") gives a top of " " shown and the
     * bottom hidden, while (null, "Info") hides the top and shows only the bottom.
     */
    public void setTexts(String topText, boolean topBold, String btmText, boolean btmBold)
    {
        if (btmText != null && btmText.length() == 0) btmText = null;
        if (topText == null && btmText == null) topText = " ";
        mTopLbl.setText(topText);
        mTopLbl.setVisibility(topText == null ? GONE : VISIBLE);
        mTopLbl.setTypeface(topBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        mBtmLbl.setText(btmText);
        mBtmLbl.setVisibility(btmText != null ? VISIBLE : GONE);
        mBtmLbl.setTypeface(btmBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
    
    /**
     * Sets white text with a 1px black shadow on both labels and builds a background with 2dp
     * corners and a 3dp border in colorPrimaryGreen.
     */
    public void colorsGreen()
    {
        mTopLbl.setTextColor(0xffffffff);
        mTopLbl.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        mBtmLbl.setTextColor(0xffffffff);
        mBtmLbl.setShadowLayer(1f, 1f, 1f, Color.BLACK);

        int roundness = ScreenUtils.dp(2);
        int borderWidth = ScreenUtils.dp(3);

        int borderColor = getContext().getResources().getColor(R.color.colorPrimaryGreen);
        
        VROneStateDrawable drawableNormal = new VROneStateDrawable();
        drawableNormal.setView(this);
        drawableNormal.getCorners().setAll(roundness);
        drawableNormal.getColors().set(borderColor, borderColor, borderColor);
        drawableNormal.setBorderWidth(borderWidth);
        drawableNormal.setBorderDrawBefore(true);
        
        
        // The pressed drawable is given the same corner, colour and border values as the normal
        // one.
        VROneStateDrawable drawablePressed = new VROneStateDrawable();
        drawablePressed.setView(this);
        drawablePressed.getCorners().setAll(roundness);
        drawablePressed.getColors().set(borderColor, borderColor, borderColor);
        drawablePressed.setBorderWidth(borderWidth);
        drawablePressed.setBorderDrawBefore(true);

        // The two drawables are combined by MiscUtils into a state-dependent background for this
        // view.
        setBackgroundDrawable(MiscUtils.getStateListDrawable(drawableNormal, drawablePressed)); 
    }
}
