/*
 * Wraps a rounded action-coloured button in a frame that draws a translucent dark rounded backing
 * around it, with 1dp padding between the two. Text, image and click listener calls are forwarded
 * to the inner button, so the frame only supplies the backing and spacing. The inner button's
 * gradient is derived from the action accent colour, and its label and side images are drawn in
 * white with a shadow so they stay readable on it.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRRoundedButton;

public class VRDownloadGridButton extends FrameLayout
{
    private VRRoundedButton mInnerButton;
    private Handler mHandler = new Handler();
    
    public VRDownloadGridButton(Context context)
    {
        super(context);
        
        // The top and bottom of the gradient are both darkened from the accent, with factor 0.8 on
        // top and 0.7 at the bottom, so the two ends differ slightly.
        final int accentColor = getResources().getColor(R.color.vr_action);
        int topColor = Draw.getDarkerColor(accentColor, 0.8f);
        int btmpColor = Draw.getDarkerColor(accentColor, 0.7f);
        int brdrColor = Color.WHITE;
        int radius = Draw.dp(3);
        
        int outerPadding = Draw.dp(1);
        setPadding(outerPadding, outerPadding, outerPadding, outerPadding);

        VROneStateDrawable back = new VROneStateDrawable(this);
        setBackgroundDrawable(back);
        // The backing's corners are 2dp rounder than the button's radius (3dp gives 5dp), so its
        // curve stays outside the button's curve across the 1dp padding ring.
        back.getCorners().setAll(radius + Draw.dp(2));
        back.getColors().set(0x66000000);
        back.setBorderWidth(Draw.dp(1));

        VRRoundedButton btn = new VRRoundedButton(getContext());
        addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btn.bg().getCorners().setAll(radius);
        btn.bg().colorsNormal().set(topColor, btmpColor, brdrColor);
        btn.setTextColor(Color.WHITE);
        btn.getLbl().setShadowLayer(1, 1, 1, Color.BLACK);
        // Focused colours are built from the normal set just assigned, so this call must follow
        // the colorsNormal().set call.
        btn.bg().setColorFocusReverseOfNormal();
        btn.bg().borderWidth = Draw.dp(5);
        btn.setMinimumHeight(Draw.dp(45));
        btn.getLbl().setSingleLine();
        btn.getLbl().setTextSize(15);
        
        btn.getImgLeft().setOverlayColorStandard(Color.WHITE);
        btn.getImgRight().setOverlayColorStandard(Color.WHITE);

        //add padding to separate text from border
        btn.setPadding(Draw.dp(5), Draw.dp(5), Draw.dp(10), Draw.dp(5));
        
        // Kept so the forwarding methods below can reach the button after construction.
        mInnerButton = btn;
    }
    
    public View getInnerButton()
    {
        return mInnerButton;
    }

    /**
     * The listener goes to the inner button, never to this frame, so taps that land on the padding
     * ring around the button are not delivered to it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        mInnerButton.setOnClickListener(listener);
    }
    
    public void setText(String text)
    {
        mInnerButton.setText(text);
    }
    
    public void setImage(int resourceId, VRBitmapCache bitmapCache, Handler handler)
    {
        mInnerButton.setImgLeft(resourceId, bitmapCache, mHandler);
    }
}
