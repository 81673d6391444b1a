/*
 * A vertical top bar with a toolbar row and a progress label under it. The row holds a scale
 * caption, a rounded combobox that shows the selected layer and a cancel button. The progress
 * label, a grey backdrop behind it and a shadow strip appear only while setProgressText has
 * non-empty text. One bitmap cache feeds the backdrop tile, the combobox arrow and the cancel
 * icon, and it is released when the bar is detached. Bitmaps load in the background and are handed
 * back through Handlers created on the constructing thread.
 */
package com.normetia.viewranger.android.map.ui;

import static com.normetia.viewranger.ui.utils.ScreenUtils.dp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRImageButton;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRDownloadGridTopBar extends LinearLayout {

    
    private LinearLayout pnlTop;
    private LinearLayout pnlBack;
    private Combobox mCombo;
    private TextView mProgressLbl;
    private View mProgressShadow;
    private VRBackground mBgForProgress;
    private VRImageButton mBack;
    private TextView mLbl;
    /**
     * Shared with the Combobox and the cancel button, so every image on the bar is loaded through
     * this one instance.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    @Override
    protected void onDetachedFromWindow() {
        // Releases the shared cache when the bar leaves the window; the cancel icon and the
        // combobox arrow were loaded through it as well.
        mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }

    public VRDownloadGridTopBar(Context context) {
        super(context);

        // In landscape both the caption and the progress label are capped at one line instead of
        // two.
        final boolean inLandScape = MiscUtils.isInLandScape(context);

        this.setOrientation(VERTICAL);
        
        pnlBack = new LinearLayout(context);
        pnlBack.setOrientation(VERTICAL);
        // pnlBack wraps both the toolbar and the progress label, so its background spans both. The
        // toolbar paints its own colour, so the backdrop only shows behind the label.
        addView(pnlBack, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        pnlTop = new LinearLayout(context);
        pnlTop.setOrientation(VERTICAL);
        pnlBack.addView(pnlTop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        mProgressLbl = new TextView(context);
        mProgressLbl.setTextSize(13);
        mProgressLbl.setMaxLines(inLandScape?1:2);
        mProgressLbl.setEllipsize(TruncateAt.END);
        mProgressLbl.setGravity(Gravity.RIGHT);
        mProgressLbl.setTextColor(Color.WHITE);
        mProgressLbl.setPadding(0, 0, 0, ScreenUtils.dp(1));
        mProgressLbl.setVisibility(View.GONE);
        pnlBack.addView(mProgressLbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // The shadow is a sibling of pnlBack, not a child, so it sits 6dp tall directly below the
        // backdrop and is toggled together with the progress label.
        mProgressShadow = Shadows.getShadowView(200, context);
        mProgressShadow.setVisibility(View.GONE);
        addView(mProgressShadow, LayoutParams.MATCH_PARENT, ScreenUtils.dp(6));
        
        // The backdrop is drawn only while progress is shown, and it starts as a plain colour fill
        // until the tiled bitmap arrives.
        mBgForProgress = new VRBackground(pnlBack);
        mBgForProgress.colorsNormal().set(0xff606363);
        
        // A Handler with no Looper argument binds to the current thread, so the posted runnable
        // changes the drawable on the thread that built the bar rather than in the background
        // callback.
        final Handler handler = new Handler();
        mBitmapCache.getBitmap(context, R.raw.grey_grid_diag, new VRBitmapCache.BitmapPromise() {
            @Override
            public void gotBitmapInBackground(final Bitmap bitmap) {
                // If loading fails the bitmap is null, and the plain colour fill stays as the
                // backdrop.
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This can run while progress is hidden; the tile is then already in
                            // place the next time showHideProgressControls(true) attaches the
                            // drawable.
                            mBgForProgress.backgroundTiledImage = new BitmapDrawable(getResources(), bitmap);
                            mBgForProgress.colorsNormal().clearAll();
                        }
                    });
                } 
            }
        });
        
        pnlTop.setBackgroundColor(getResources().getColor(R.color.toolbar));
        pnlTop.setPadding(dp(9), dp(4), dp(4), dp(4));
        
        // A LinearLayout defaults to horizontal, so the caption, combobox and cancel button sit
        // side by side, centred vertically.
        LinearLayout pnl = new LinearLayout(context);
        pnl.setGravity(Gravity.CENTER_VERTICAL);
        pnlTop.addView(pnl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        mLbl = new TextView(context);
        mLbl.setTextSize(13);
        mLbl.setMaxLines(inLandScape ? 1 : 2);
        mLbl.setEllipsize(TruncateAt.END);
        mLbl.setGravity(Gravity.RIGHT);
        mLbl.setTextColor(Color.WHITE);
        mLbl.setPadding(0, 0, ScreenUtils.dp(6), 0);
        mLbl.setText(getResources().getString(R.string.maps_purchase_mapScale));

        // Starts with the "select scale" prompt until setSelectedLayerText replaces it.
        mCombo = new Combobox(context, inLandScape, mBitmapCache);
        mCombo.setText(getResources().getString(R.string.maps_premium_select_scale));
        // Minimum height is 2.2 times the default text size; for example, a 20px text size gives
        // 44px.
        mCombo.setMinimumHeight((int)(Draw.getDefaultTextSize(context) * 2.2));

        int padding = dp(7);
        mBack = new VRImageButton(getContext(), dp(26));
        mBack.getImageView().setImage(R.drawable.cancel, mBitmapCache);
        mBack.setPadding(padding, padding, padding, padding);
        mBack.getImageView().setOverlayColorStandard(0xffeeeeee);

        // The pressed look is a translucent dark overlay with 5dp rounded corners, and the other
        // drawable in the state list is fully transparent.
        VROneStateDrawable pressed = new VROneStateDrawable(mBack);
        pressed.getCorners().setAll(dp(5));
        pressed.getColors().set(0x55000000);
        mBack.setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(0),pressed));

        
        pnl.addView(mLbl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 lets the combobox take all the width that the caption and the
        // cancel button leave.
        pnl.addView(mCombo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)mCombo.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams)mCombo.getLayoutParams()).weight = 1f;
        // The 35dp left margin keeps the cancel button well apart from the combobox.
        pnl.addView(mBack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)mBack.getLayoutParams()).leftMargin = dp(35);
        
    }
    
    /**
     * The backdrop, label and shadow are switched as a group; with b false, pnlBack has no
     * background at all.
     */
    private void showHideProgressControls(boolean b) {
        if (b) {
            pnlBack.setBackgroundDrawable(mBgForProgress);
            mProgressLbl.setVisibility(View.VISIBLE);
            mProgressShadow.setVisibility(View.VISIBLE);
        } else {
            pnlBack.setBackgroundDrawable(null);
            mProgressLbl.setVisibility(View.GONE);
            mProgressShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Null hides the caption and combobox with INVISIBLE rather than GONE, so they keep their
     * space and the cancel button stays in place; on null the combobox keeps its old text.
     */
    public void setSelectedLayerText(String str){
        if (str == null) {
            mCombo.setVisibility(INVISIBLE);
            mLbl.setVisibility(INVISIBLE);
        } else {
            mCombo.setVisibility(VISIBLE);
            mLbl.setVisibility(VISIBLE);
            mCombo.setText(str);
        }
    }
    
    /**
     * The label's visibility records whether progress is shown, so the controls are switched only
     * when that changes. For example, "12%" while hidden shows them, "13%" only updates the text,
     * and "" hides them again. The text is set in every case.
     */
    public void setProgressText(CharSequence str){
        boolean show = (str != null && str.length() > 0);
        if (show != (mProgressLbl.getVisibility() == View.VISIBLE)) {
            showHideProgressControls(show);
        }
        mProgressLbl.setText(str);
    }
    
    /**
     * This class sets no click listeners on the combobox or the cancel button; callers reach both
     * through these getters.
     */
    public View getComboView() {
        return mCombo;
    }

    public View getBackButton() {
        return mBack;
    }

    /**
     * A rounded, bordered box with a gradient fill. Inside it, a label fills the width, then comes
     * a 1dp divider and then a 10dp down-arrow tinted with a darker shade of the border colour.
     */
    private static class Combobox extends LinearLayout {

        private TextView mLbl;

        public Combobox(Context context, boolean inLandScape, VRBitmapCache cache) {
            super(context);

            int textColor = Draw.getDarkerColor(0xff777777, 0.75f);


            VRBackground bg = new VRBackground(this);
            this.setBackgroundDrawable(bg);
            bg.colorsNormal().topColor = 0xffffffff;
            bg.colorsNormal().btmColor = 0xfff5f5f5;
            bg.colorsNormal().borderColor = 0xff777777;
            bg.borderWidth = dp(1);
            bg.getCorners().setAll(dp(5));
            bg.setColorsForTouchFocus(new VRBackground.Colors(0xffdddddd));

            int padding = dp(10);
            setPadding(padding, dp(7), padding, dp(7));
            this.setGravity(Gravity.CENTER_VERTICAL);
            
            mLbl = new TextView(context);
            mLbl.setTextSize(13);
            mLbl.setMaxLines(inLandScape?1:2);
            mLbl.setEllipsize(TruncateAt.END);
            mLbl.setGravity(Gravity.LEFT);
            mLbl.setTextColor(0xff444444);
            // Width 0 with weight 1 lets the label fill whatever the divider and arrow leave,
            // ellipsizing at the end.
            addView(mLbl);
            ((LayoutParams)mLbl.getLayoutParams()).width = 0;
            ((LayoutParams)mLbl.getLayoutParams()).weight = 1f;
            ((LayoutParams)mLbl.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;

            View v = new View(context);
            v.setBackgroundColor(0xffe4e4e4);
            // The divider is 1dp wide and as tall as the box, with 5dp margins on both sides.
            this.addView(v, dp(1), LayoutParams.MATCH_PARENT);
            ((LayoutParams)v.getLayoutParams()).leftMargin = ((LayoutParams)v.getLayoutParams()).rightMargin = dp(5);
            
            final VRImageView im = new VRImageView(context);
            im.setOverlayColorStandard(textColor);
            this.addView(im, dp(10), dp(10));
            
            // This follows the same hand-off as the bar's backdrop. If the bitmap is null, the
            // arrow view is simply left without an image.
            final Handler handler = new Handler();
            cache.getBitmap(context, R.drawable.ic_triangle_down, new VRBitmapCache.BitmapPromise() {
                @Override
                public void gotBitmapInBackground(final Bitmap bitmap) {
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                im.setImage(bitmap);
                            }
                        });
                    }
                }
            });

        }
        
        public void setText(String s) {
            mLbl.setText(s);
        }
    }

}
