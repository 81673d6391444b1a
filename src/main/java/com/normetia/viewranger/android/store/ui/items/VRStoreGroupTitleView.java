/*
 * Builds a section header made of a bold white title with a shadow on a grey background, followed
 * by a 5dp strip below it. The strip's background runs from semi-transparent black to fully
 * transparent, which draws a shadow under the header. setText changes only the title text.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRStoreGroupTitleView extends LinearLayout {

    public VRStoreGroupTitleView(Context context) {
        super(context);
        
        setOrientation(LinearLayout.VERTICAL);
        
        mLabel = new TextView(context);
        int pad = ScreenUtils.dp(6), leftIndent = ScreenUtils.dp(14);
        // The label is padded 14dp on the left and right and 6dp on the top and bottom.
        mLabel.setPadding(leftIndent, pad, leftIndent, pad);
        mLabel.setGravity(Gravity.LEFT);
        mLabel.setTextSize(16);
        mLabel.setTypeface(Typeface.DEFAULT_BOLD);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        addView(mLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        {  // BACKGROUND for LABEL
            VRBackground bg = new VRBackground(this);
            mLabel.setBackgroundDrawable(bg);
            // The top colour is Color.GRAY, the border and bottom are 0xff808080, and a 1dp top
            // line uses the same colour as the top.
            bg.colorsNormal().topColor = Color.GRAY;
            bg.colorsNormal().borderColor = bg.colorsNormal().btmColor = 0xff808080;
            bg.topLineColor = bg.colorsNormal().topColor;
            bg.topLineWidth = ScreenUtils.dp(1);
        }
        
        
        VRFrameLayout shadowFrame = new VRFrameLayout(context);
        // An alpha of 180 out of 255 black fading to alpha 0 makes the strip darkest right under
        // the label.
        shadowFrame.bg().colorsNormal().topColor = Color.argb(180, 0, 0, 0);
        shadowFrame.bg().colorsNormal().btmColor = Color.argb(0, 0, 0, 0);
        int shadowHeight = ScreenUtils.dp(5);
        addView(shadowFrame, LayoutParams.MATCH_PARENT, shadowHeight);
    }

    private TextView mLabel;
    
    public void setText(String text)
    {
        mLabel.setText(text);
    }
    
    
    
}
