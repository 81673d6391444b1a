/*
 * Builds map prompt widgets on LinearLayout. A top bar shows a title, an optional caption, an
 * optional image loaded by URL and a "do not show" toggle. Each options group has a name, a map
 * preview and one green button per option. All sizes come from standardTextSize, which is larger
 * on large tablets, or from the default text size, used as a padding unit. Images come from a
 * VRBitmapCache that the caller passes in. The top bar's URL image arrives in a background
 * callback and is posted through a Handler before views change. Listeners are plain fields set
 * after construction, and a later call replaces an earlier one.
 */
package com.normetia.viewranger.android.mapprompt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
public class UIControls {
    
    /**
     * Base size for text in these widgets; others scale it, e.g. a caption at 0.65 gives 13 here
     * or about 16.9 on a large tablet.
     */
    public static float standardTextSize(Context c) {
        if(ScreenUtils.isLargeTablet()) {
            return 26.0f;
        } else {
            return 20.0f;
        }
    }
    
    /**
     * Gets the toggle's state after the tap has flipped it.
     */
    interface ValueChanged {
        public void onValueChanged(boolean newValue);
    };
    
    /**
     * Vertical bar: a row with the title and caption column plus the image panel, then a shaded
     * strip holding the "do not show" toggle.
     */
    public static class TopBar extends LinearLayout {

        /**
         * Starts false, so the unchecked image is requested first; only a tap on the toggle strip
         * flips it.
         */
        public boolean isChecked = false;
        
        //View components
        private VRFrameLayout mPnlImg;
        private VRLinearLayout mPnlStartup;
        private TextView mTitle;
        private TextView mCaption;
        private VRImageView mCheckImg;
        
        //Data specific stuff
        private VRBitmapCache mBitmapCache = null;
        
        //other members
        private Handler mHandler = null;
        
        private ValueChanged mDontShowAgainCheckboxChanged = null;

        public TopBar(Context context, VRBitmapCache bitmapCache) {
            super(context);
            
            mBitmapCache = bitmapCache;         
            // The Handler is bound to the thread running this constructor; setImageUrl posts its
            // view changes to it.
            mHandler = new Handler();
            
            setOrientation(VERTICAL);
            
            // initialize values
            int color = getResources().getColor(R.color.toolbar);
            // Used below as the unit for padding and margins, e.g. half of it around the title
            // column.
            int font = Draw.getDefaultTextSize(context);
            
            //set parent color
            setBackgroundColor(color);
            
            //setup panel
            LinearLayout panel = new LinearLayout(context);
            panel.setMinimumHeight(ScreenUtils.dp(60));
            panel.setOrientation(HORIZONTAL);
            addView(panel, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            
            //setup container for title and caption
            LinearLayout containerTitleCaption = new LinearLayout(context);
            containerTitleCaption.setPadding(font, font/2, font, font/2);
            containerTitleCaption.setOrientation(VERTICAL);
            panel.addView(containerTitleCaption, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams containerTitleCaption_lp = (LinearLayout.LayoutParams) containerTitleCaption.getLayoutParams();
            // Width 0 with weight 1 lets the title column take all row width left beside the image
            // panel.
            containerTitleCaption_lp.width = 0;
            containerTitleCaption_lp.weight = 1;
            containerTitleCaption_lp.gravity = Gravity.CENTER_VERTICAL;
             
            //title
            mTitle = new TextView(context);
            mTitle.setTextSize(standardTextSize(context) * 1.05f);
            mTitle.setTextColor(Color.WHITE);
            mTitle.setGravity(Gravity.LEFT);
            mTitle.setShadowLayer(1, 1, 1, 0xFF000000);
            containerTitleCaption.addView(mTitle, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            
            
            //caption
            mCaption = new TextView(context);
            mCaption.setTextSize(standardTextSize(context) * 0.65f);
            mCaption.setTextColor(Color.WHITE);
            mCaption.setGravity(Gravity.LEFT);
            mCaption.setShadowLayer(1, 1, 1, 0xFF000000);
            containerTitleCaption.addView(mCaption, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            
            //Icon 
            mPnlImg = new VRFrameLayout(context);
            // Hidden until setImageUrl gets a non-null bitmap.
            mPnlImg.setVisibility(View.GONE);
            panel.addView (mPnlImg, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpImg = (LinearLayout.LayoutParams)mPnlImg.getLayoutParams();
            lpImg.gravity = Gravity.TOP;
            lpImg.rightMargin = lpImg.topMargin = font / 2;
            
            //Checkbox
            VRFrameLayout panelMain = new VRFrameLayout(context);
            // A translucent black strip that sets the toggle apart from the title row.
            panelMain.bg().colorsNormal().set(0x28000000);
            addView(panelMain, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)panelMain.getLayoutParams();
            // The margin is taken from the title view's padding rather than a fixed value.
            lp.topMargin = mTitle.getPaddingTop();

            mPnlStartup = new VRLinearLayout(context);
            int smallPad = font / 3;
            // No left padding, because the strip is pinned to the right edge.
            mPnlStartup.setPadding(0, smallPad, smallPad, smallPad);
            panelMain.addView(mPnlStartup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams)mPnlStartup.getLayoutParams()).gravity = Gravity.RIGHT;

            mCheckImg = new VRImageView(getContext());
            mCheckImg.setOverlayColorStandard(0xFFF9F9F9);

            int imgWidth = ScreenUtils.dp(18);

            mPnlStartup.addView(mCheckImg, imgWidth, imgWidth);
            LinearLayout.LayoutParams lpCheckImg = (LinearLayout.LayoutParams) mCheckImg.getLayoutParams();
            lpCheckImg.gravity = Gravity.CENTER_VERTICAL;
            lpCheckImg.rightMargin = font / 2;

            TextView lblStartupOptionCaption = new TextView(context);
            lblStartupOptionCaption.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            lblStartupOptionCaption.setTextSize(standardTextSize(context) * 0.7f);
            lblStartupOptionCaption.setTextColor(0xFFF9F9F9);
            lblStartupOptionCaption.setText(getResources().getString(R.string.option_doNotShow));

            mPnlStartup.addView(lblStartupOptionCaption, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lblStartupOptionCaption.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

            // checkbox touched
            mPnlStartup.setOnClickListener(new OnClickListener() {        
                @Override
                public void onClick(View v) {
                    MiscUtils.hapticFeedback(v);
                    // The order is flip, redraw, then notify, so the listener always sees the
                    // value now shown.
                    isChecked = !isChecked;
                    setCheckedImage();
                    if(mDontShowAgainCheckboxChanged != null) {
                        mDontShowAgainCheckboxChanged.onValueChanged(isChecked);
                    }
                }
            });
            
            // Shows the initial unchecked image.
            setCheckedImage();
        }
        
        public void setOnShowAtStartupChanged(ValueChanged listener) {
            mDontShowAgainCheckboxChanged = listener;
        }

        public void hideCheckbox(){
            mPnlStartup.setVisibility(View.GONE);   
        }

        
        /**
         * Asks the cache for the image of the current state and preloads the other one with no
         * promise, so the next toggle can find it cached.
         */
        void setCheckedImage() {              
            int not_checked_id = R.drawable.ic_checkmark_no;
            int checked_id = R.drawable.ic_checkmark_yes;
            
            int use_res_id;
            int preload_res_id;
            if(isChecked == true) {
                use_res_id = checked_id;
                preload_res_id = not_checked_id;
            } else {
                use_res_id = not_checked_id;
                preload_res_id = checked_id;
            }
            
            //load the image to show asynchronously, and preload the other one
            mBitmapCache.getBitmap(getContext(), use_res_id, new VRBitmapCache.BitmapPromise() {
                        
                @Override
                public void gotBitmapInBackground(Bitmap bmp) {
                    mCheckImg.setImage(bmp);
            }});
            
            mBitmapCache.getBitmap(getContext(), preload_res_id, null);
        }
        
        /**
         * Load the text and image into this top bar.
         * @param titleLabel change this text as top label.
         * @param captionLabel change this text as smaller caption below title
         * @param imageUrl change bitmap image shown next to labels to this URL
         */
        public void loadInfo(
                String titleLabel,
                String captionLabel,
                String imageUrl) {
            // The title is set even when null. The caption is hidden when null or empty, so the
            // title stands alone.
            mTitle.setText(titleLabel);
            mCaption.setText(captionLabel);
            mCaption.setVisibility(captionLabel != null && captionLabel.length() != 0 ? View.VISIBLE : View.GONE);
            setImageUrl(imageUrl);
        }
        
        private void setImageUrl(String imgUrl) {
            // The old image is cleared first, so a new URL, or a null one, never leaves the
            // previous picture showing.
            mPnlImg.setVisibility(View.GONE);
            mPnlImg.removeAllViews();
            if(imgUrl == null) {
                return;
            }
            
            mBitmapCache.getBitmapWithUrl(getContext(), imgUrl, new VRBitmapCache.BitmapPromise() {
                
                @Override
                public void gotBitmapInBackground(final Bitmap bitmap) {
                    // A failed load leaves the panel hidden.
                    if(bitmap == null) {
                        return;
                    }                    
                    mHandler.post(new Runnable() {
                        public void run() {
                            //Sizing
                            int height =  Math.max(Math.min(bitmap.getHeight(), ScreenUtils.dp(64)), ScreenUtils.dp(24));
                            int width = (int) ((float) (bitmap.getWidth() * height) / bitmap.getHeight());

                            //Create, set image, and attach to parent control
                            VRImageView imgView = new VRImageView(getContext());
                            imgView.setImage(bitmap);  
                            mPnlImg.addView(imgView, width, height);
                            
                            //make sure we're visible
                            mPnlImg.setVisibility(View.VISIBLE);
                            mPnlImg.requestLayout();
                        }
                    });           
                }
            });
        }
    }
    
    /**
     * One group of map prompt options: the group name, a preview of its maps (a tap expands it)
     * and one button per option. The previews of groups shown together zoom in step.
     */
    public static class OptionsGroup extends LinearLayout {
        /**
         * These three views are built once in the constructor; loadInfo and addOption only fill
         * them.
         */
        private final TextView mName;
        private final UIMapPreviewImage mMapPreview;
        private final LinearLayout mPnlOptions;

        public OptionsGroup(Context context, VRBitmapCache bitmapCache) {
            super(context);
            setOrientation(VERTICAL);
            int font = Draw.getDefaultTextSize(context);
            setPadding(font, font / 2, font, font / 2);

            mName = new TextView(context);
            mName.setTextSize(standardTextSize(context));
            mName.setTextColor(Color.DKGRAY);
            mName.setTypeface(Typeface.DEFAULT_BOLD);
            addView(mName, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // The preview gets five times the default text size, tying its size to the same unit
            // as the padding.
            mMapPreview = new UIMapPreviewImage(context, bitmapCache, 5 * font);
            addView(mMapPreview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mPnlOptions = new LinearLayout(context);
            mPnlOptions.setOrientation(VERTICAL);
            addView(mPnlOptions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        public void loadInfo(VRWebServiceResponse.MapPromptCountryOptions.OneGroup group) {
            mName.setText(group.name);
            // A null name or null image URL hides its view. setImageUrl still receives the URL
            // even when it is null.
            mName.setVisibility(group.name != null ? VISIBLE : GONE);
            mMapPreview.setVisibility(group.imageUrl != null ? VISIBLE : GONE);
            mMapPreview.setImageUrl(group.imageUrl);
        }

        /**
         * A button with the option's title; its caption, when it has one, is written below it.
         */
        public void addOption(VRBitmapCache bitmapCache, VRWebServiceResponse.MapPromptCountryOptions.OneOption option, OnClickListener onClick) {
            // Each option is stacked under the last with a gap of half the default text size.
            int font = Draw.getDefaultTextSize(getContext());
            VRRoundedButton btn = getFormatedButton(getContext(), false);
            btn.setText(option.title);
            btn.setOnClickListener(onClick);
            mPnlOptions.addView(btn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = font / 2;
            // The caption is added after its button only when it has text, so option rows can
            // differ in height.
            if (option.caption != null && option.caption.length() > 0) {
                TextView caption = new TextView(getContext());
                caption.setText(option.caption);
                caption.setTextColor(Color.DKGRAY);
                caption.setTextSize(standardTextSize(getContext()) * 0.65f);
                mPnlOptions.addView(caption, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        /**
         * True until the first addOption; caption views only ever come after a button, so they
         * never make this false on their own.
         */
        public boolean isEmpty() {
            return mPnlOptions.getChildCount() == 0;
        }

        public void keepMapImgsInSyncWith(OptionsGroup other) {
            // Delegates to the preview, so the two groups' map images zoom in step.
            mMapPreview.keepZoomInSyncWith(other.mMapPreview);
        }

        /** Run while the map preview expands, so the group can be scrolled into view. */
        public void setScrollMeToTopRunnable(Runnable scrollMeToTop) {
            mMapPreview.setOnAnimationExpandingStep(scrollMeToTop);
        }

        public void setOnMapsCollapseAnimationStarted(Runnable onCollapseStarted) {
            mMapPreview.setOnAnimationCollapseStarted(onCollapseStarted);
        }

        public void parentsSizeChanged() {
            // Lets the preview recompute its zoom animation for the new size.
            mMapPreview.adjustZoomAnimation();
        }
    }

    /**
     * Solid green button with equal top, bottom and border colours and a version darkened by 0.8
     * for touch and focus. Only highlighted buttons get 9dp corners, the standard text size and
     * padding twice as wide as tall. For example, a default text size of 20 gives dpad 18 and
     * padding 36, 18, 36, 18. OptionsGroup asks for non-highlighted buttons.
     */
    public static VRRoundedButton getFormatedButton(Context context, boolean highlighted) {
        int color = context.getResources().getColor(R.color.solidGreenButton);

        int textSize = Draw.getDefaultTextSize(context);
        VRRoundedButton btn = new VRRoundedButton(context);
        btn.bg().borderWidth = ScreenUtils.dp(3);
        VRBackground.Colors colors = btn.bg().colorsNormal();
        colors.topColor = color;
        colors.btmColor = color;
        colors.borderColor = color;
        btn.setTextColor(Color.WHITE);

        int color2 = Draw.getDarkerColor(color, 0.8f);

        btn.bg().setColorsForTouchFocus(new VRBackground.Colors(color2));
        btn.getLbl().setShadowLayer(1, 1, 1, Color.BLACK);
        if (highlighted) {
            btn.bg().getCorners().setAll(ScreenUtils.dp(9));
            btn.getLbl().setTextSize(standardTextSize(context));
            int dpad = (int) (0.9 * textSize);
            btn.getLbl().setPadding(2 * dpad, dpad, 2 * dpad, dpad);
        }
        return btn;
    }
}
