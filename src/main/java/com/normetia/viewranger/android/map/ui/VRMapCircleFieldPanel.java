/*
 * Builds a square map field of getFieldSize() dp (75 on tablets, 60 otherwise) inside a frame
 * padded by 2dp. The frame and an inner panel each get a two-drawable state-list background. The
 * inner panel duplicates the frame's drawable state, so both backgrounds switch together. The
 * inner fill colours are chosen once in the constructor: red if asked, else a night or day grey.
 * Content is placed with setView, which fills the inner square.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapCircleFieldPanel extends FrameLayout
{
    private FrameLayout mViewPanel;
    /**
     * Must be assigned before setColors runs, because both inner drawables read it.
     */
    boolean aquaEffect;
    /**
     * Records the red flag last passed to setColors.
     */
    boolean currentColor;

    /**
     * Returned in dp, not pixels; the constructor converts it with Draw.dp.
     */
    public static int getFieldSize()
    {
        return VRDeviceSize.isTablet()? 75 : 60;
    }
    
    public VRMapCircleFieldPanel(Context context, boolean _aquaEffect)
    {
        this(context, _aquaEffect, false);
    }
    
    public VRMapCircleFieldPanel(Context context, boolean _aquaEffect, boolean red)
    {
        super(context);
        
        aquaEffect = _aquaEffect;
        
        int p = Draw.dp(2);
        setPadding(p,p,p,p);
        
        // Lets children draw outside this frame's bounds instead of being cut at its edges.
        setClipChildren(false);
        
        int wh = Draw.dp(getFieldSize());
        mViewPanel = new FrameLayout(context);
        // The inner panel takes its drawable state from this frame, so both state-list backgrounds
        // change state at the same time.
        mViewPanel.setDuplicateParentStateEnabled(true);
        // The inner panel gets a fixed square of Draw.dp(getFieldSize()) on each side, for example
        // Draw.dp(60) on a non-tablet.
        addView(mViewPanel, wh, wh);
        setColors(red);
    }
    
    /**
     * setColors is private and is only called from the constructor, so night mode is read once and
     * a later mode change does not recolour an existing panel.
     */
    private void setColors(boolean red)
    {
        VRBackground.Colors colors = new VRBackground.Colors();
        
        // The red flag takes precedence over night mode. Each branch passes three colours, with
        // the middle one the brightest.
        if (red)
            colors.set(0xFF000000, 0xFFCD090B, 0xFF000000);
        else if (VRMapDocument.getDocument().isNightMode())
            colors.set(0xFF000000, 0xFF111111, 0xFF000000);
        else
            colors.set(0xFF000000, 0xFF444444, 0xFF222222);

        // The outer backing is a translucent dark fill with corners fitted to the shortest
        // dimension; its second drawable uses a translucent green fill and top/bottom corners.
        VROneStateDrawable std = new VROneStateDrawable();
        std.setView(this);
        std.setCornersAutoset(VROneStateDrawable.CornersAutoSet.ToShortestDimension);
        std.getColors().set(0x88222222);
        std.setBorderWidth(Draw.dp(1));
        VROneStateDrawable focused = new VROneStateDrawable();
        focused.setView(this);
        focused.setBorderWidth(Draw.dp(1));
        focused.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
        focused.getColors().set(0x77009900);
        setBackgroundDrawable(MiscUtils.getStateListDrawable(std, focused));

        // setColors for mViewPanel
        std = new VROneStateDrawable();
        std.setView(mViewPanel);
        std.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
        std.getColors().copyAll(colors);
        std.setBorderWidth(Draw.dp(2));
        // The border is painted before the fill rather than over it.
        std.setBorderDrawBefore(true);
        std.setAquaEffect(aquaEffect);
        
        focused = new VROneStateDrawable();
        focused.setView(mViewPanel);
        focused.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
        focused.getColors().copyAll(colors);
        focused.setBorderWidth(Draw.dp(2));
        focused.setBorderDrawBefore(true);
        focused.setAquaEffect(aquaEffect);
        
        mViewPanel.setBackgroundDrawable(MiscUtils.getStateListDrawable(std, focused));
        currentColor = red;
    }
    
    /**
     * Replaces any earlier content. The view fills the square.
     */
    public void setView(View view)
    {
        mViewPanel.removeAllViews();
        mViewPanel.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
