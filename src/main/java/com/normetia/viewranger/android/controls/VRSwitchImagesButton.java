/*
 * Builds a focusable two-option selector: a bordered frame holding two equal halves side by side,
 * each centring an icon. Clicking the left half calls setValue(0) and the right half setValue(1).
 * setValue loads both fixed icons through a private bitmap cache and sets their overlay colours by
 * the selection; getValue returns the last selection. Detaching from the window clears the cache
 * and recycles its bitmaps.
 */
package com.normetia.viewranger.android.controls;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.utils.MiscUtils;

public class VRSwitchImagesButton extends FrameLayout {
    // Layout consists of a pair of a hollow-rounded-rect FrameLayout, fixed size

    private VRImageView imgView1;
    private VRImageView imgView2;
    private LinearLayout pnlLeft;
    private LinearLayout pnlRight;
    /**
     * Stays -1 until setValue is first called; the constructor never calls it, so the icons are
     * not loaded until then.
     */
    private int selected = -1;
    /**
     * Used only by setValue here and cleared in onDetachedFromWindow.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    /** Constructor
     * @param ctx
     * @param imgW_dp Width of the overall pair of images, desired device independent pixels
     * @param imgH_dp Height of the overall pair of images, desired device independent pixels
     */
    public VRSwitchImagesButton(VRActivity ctx, int imgW_dp, int imgH_dp) {
        super(ctx);
        try {
            int radius = Draw.dp(5);

            // setup outer background
            VRBackground background = new VRBackground(this);
            this.setBackgroundDrawable(background);

            int borderWidth = Draw.dp(2);
            int backColor = 0xFFF6F6F6;
            VROneStateDrawable normal = new VROneStateDrawable(this);
            normal.getCorners().setAll(radius);
            normal.setBorderWidth(borderWidth);
            normal.getColors().set(backColor);
            normal.getColors().borderColor = 0xFF565656;
            VROneStateDrawable focused = new VROneStateDrawable(this);
            focused.getCorners().setAll(radius);
            focused.setBorderWidth(borderWidth);
            focused.getColors().set(backColor);
            focused.getColors().borderColor = 0xFF009900;
            // Normal and focused share corners, border width and fill, and differ only in border
            // colour.
            this.setBackgroundDrawable(MiscUtils.getStateListDrawable(normal, focused));
            this.setFocusable(true);

            // Length of each icon
            int imgWH = Draw.dp(20);

            LinearLayout pnlRoot = new LinearLayout(ctx);
            pnlRoot.setOrientation(LinearLayout.HORIZONTAL);
            // pnlRoot's pixel size comes from the dp sizes passed in, scaled by Draw.dp.
            this.addView(pnlRoot, Draw.dp(imgW_dp), Draw.dp(imgH_dp));

            // We need the seperate containers so we can set background colours on only half the drawable.

            pnlLeft = new LinearLayout(ctx);
            pnlLeft.setGravity(Gravity.CENTER);
            // Zero width with weight 1 on both panels splits pnlRoot's width evenly, so with
            // imgW_dp 100 each half gets half of Draw.dp(100).
            pnlRoot.addView(pnlLeft, 0, LayoutParams.MATCH_PARENT);
            ((LinearLayout.LayoutParams)pnlLeft.getLayoutParams()).weight = 1;
            VRBackground backgroundLeft = new VRBackground(this);
            pnlLeft.setBackgroundDrawable(backgroundLeft);
            backgroundLeft.setDefaultFocusColors();

            imgView1 = new VRImageView(ctx);
            // The icon copies its panel's pressed and focused state, so it follows the half being
            // touched.
            imgView1.setDuplicateParentStateEnabled(true);
            pnlLeft.addView(imgView1, imgWH, imgWH);

            pnlRight = new LinearLayout(ctx);
            pnlRight.setGravity(Gravity.CENTER);
            pnlRoot.addView(pnlRight, 0, LayoutParams.MATCH_PARENT);
            ((LinearLayout.LayoutParams)pnlRight.getLayoutParams()).weight = 1;
            VRBackground backgroundRight = new VRBackground(this);
            pnlRight.setBackgroundDrawable(backgroundRight);
            backgroundRight.setDefaultFocusColors();

            imgView2 = new VRImageView(ctx);
            imgView2.setDuplicateParentStateEnabled(true);
            pnlRight.addView(imgView2, imgWH, imgWH);

            pnlLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(0);
                }
            });

            pnlRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(1);
                }
            });

            int padd = Draw.dp(5);
            // Padding of Draw.dp(5) on every side insets pnlRoot from the frame's edges.
            this.setPadding(padd, padd, padd, padd);

        }
        catch (Exception e) {
            // Any failure during setup is logged and swallowed, leaving a partly built control in
            // which fields not yet assigned stay null.
            VRDebug.logException(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps loaded for the icons are released whenever the view leaves the window.
        mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }

    public void setValue(int selection) {
        // Guards against a constructor that failed before creating both image views. Past this
        // point, the icons and the focused overlay colour are set again on every call through
        // mBitmapCache.
        if (imgView1==null || imgView2==null) {
            return;
        }
        // set the images
        imgView1.setImage(R.drawable.ic_gender_male, mBitmapCache);
        imgView1.setOverlayColorFocused(0xFF000000);
        imgView2.setImage(R.drawable.ic_gender_female, mBitmapCache);
        imgView2.setOverlayColorFocused(0xFF000000);
        // Selection 0 gives imgView1 0xFF259635 and imgView2 0xFFC6C6C6, and 1 swaps them. Any
        // other value, such as -1, gives both 0xFFC6C6C6.
        if (selection==0) {
            imgView1.setOverlayColorStandard(0xFF259635);
            imgView2.setOverlayColorStandard(0xFFC6C6C6);
        }
        else if (selection==1) {
            imgView2.setOverlayColorStandard(0xFF259635);
            imgView1.setOverlayColorStandard(0xFFC6C6C6);
        }
        else {
            imgView1.setOverlayColorStandard(0xFFC6C6C6);
            imgView2.setOverlayColorStandard(0xFFC6C6C6);
        }
        // Stored even when not 0 or 1, so getValue returns exactly what was passed.
        selected = selection;
    }

    public int getValue() {
        return selected;
    }
}
