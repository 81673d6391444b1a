/*
 * A list row that shows one map search result as a preview image, with a dark info bar across the
 * bottom. The bar holds the name and, when the item can pre-cache tiles, a small icon. loadInfo on
 * the row stores the item and passes it to ImageandInfo, which clears the old image, shows a
 * spinner, fills the InfoBar and starts loading the preview from its URL. The load's completion
 * callback posts the spinner's hiding to the row's handler. The row and the bar each swap to a
 * focused color through a state list drawable, and the inner panel copies the row's drawable
 * state.
 */
package com.normetia.viewranger.android.map.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.menu.VRStyle;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapMenuOnlineMapsListItemView extends LinearLayout {

    /**
     * Holds the last non-null item passed to loadInfo; it stays null until then.
     */
    private VRMapSearchItem mLoadedItem = null;
    private VRBitmapCache mBitmapCache = null;

    private ImageandInfo mInfo;
    /**
     * The image-load callback may come from another thread, so hiding the progress bar is posted
     * through this handler, bound to the constructing thread.
     */
    private Handler mHandler = new Handler();

    public VRMapMenuOnlineMapsListItemView(Context context, VRBitmapCache bc) {
        super(context);

        mBitmapCache = bc;

        setOrientation(HORIZONTAL);
        setPadding(Draw.dp(5), Draw.dp(10), Draw.dp(5), Draw.dp(10));

        mInfo = new ImageandInfo(context);
        // Makes mInfo take the row's pressed and focused state instead of tracking its own.
        mInfo.setDuplicateParentStateEnabled(true);
        addView(mInfo, LayoutParams.MATCH_PARENT, Draw.dp(90));

        VROneStateDrawable focused = new VROneStateDrawable();
        focused.setView(this);
        focused.getCorners().setAll(Draw.dp(7));
        focused.setBorderWidth(Draw.dp(1));
        focused.getColors().set(VRStyle.getMenuBtnBackFocusedTop(), VRStyle.getMenuBtnBackFocusedBtm(), VRStyle
                .getMenuBtnBackFocusedBorder());
        setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(0), focused));
    }

    public VRMapSearchItem getLoadedItem() {
        return mLoadedItem;
    }

    /**
     * Null items are ignored, keeping the previous item and what is displayed; a non-null item
     * replaces both.
     */
    public void loadInfo(VRMapSearchItem item) {
        if (item != null) {
            mLoadedItem = item;
            mInfo.loadInfo(item);
        }
    }

    private class ImageandInfo extends FrameLayout {
        private VRImageView mImg;
        private InfoBar mInfoBar;
        private ProgressBar mProgressBar;

        public ImageandInfo(Context context) {
            super(context);

            setBackgroundColor(0xFF777777);

            mImg = new VRImageView(context);
            mImg.setKeepAspectRatio(true);
            addView(mImg, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            mInfoBar = new InfoBar(context);
            addView(mInfoBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) mInfoBar.getLayoutParams()).gravity = Gravity.BOTTOM;

            mProgressBar = new ProgressBar(context);
            addView(mProgressBar, Draw.dp(20), Draw.dp(20));
            ((FrameLayout.LayoutParams) mProgressBar.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }

        public void loadInfo(VRMapSearchItem item) {
            // Clearing first stops a reused row from showing the previous item's preview while the
            // new one loads.
            mImg.setImage(null);
            mImg.invalidate();
            mProgressBar.setVisibility(View.VISIBLE);
            mInfoBar.loadInfo(item);

            final Runnable hideProgressBar = new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            };

            // The completion callback does not touch the view itself; it only posts
            // hideProgressBar, so the visibility change happens on the handler's thread.
            mImg.setImageWithUrl(item.getPreviewImageUrl(), mBitmapCache, true, new Runnable() {
                @Override
                public void run() {
                    mHandler.post(hideProgressBar);
                }
            });
        }
    }

    /**
     * A horizontal strip over the bottom of the preview: a name label of up to two lines takes the
     * spare width, and a 15 dp icon sits 6 dp to its right.
     */
    private class InfoBar extends LinearLayout {
        private TextView mLbl;
        private VRImageView mImgCanBeCached;

        public InfoBar(Context context) {
            super(context);

            setPadding(Draw.dp(5), 0, Draw.dp(5), 0);
            setGravity(Gravity.CENTER_VERTICAL);

            int textColor = Color.WHITE;

            mLbl = new TextView(context);
            mLbl.setTextColor(textColor);
            mLbl.setTextSize(14);
            mLbl.setGravity(Gravity.LEFT);
            mLbl.setMaxLines(2);
            addView(mLbl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) mLbl.getLayoutParams()).weight = 1f;

            mImgCanBeCached = new VRImageView(getContext());
            // Tints the icon with the label's white, so both read the same against the dark strip.
            mImgCanBeCached.setOverlayColorStandard(textColor);
            int size = Draw.dp(15);
            addView(mImgCanBeCached, size, size);
            LinearLayout.LayoutParams lp = (LayoutParams) mImgCanBeCached.getLayoutParams();
            lp.leftMargin = Draw.dp(6);
            lp.gravity = Gravity.CENTER_VERTICAL;

            VROneStateDrawable std = new VROneStateDrawable();
            std.setView(this);
            std.getColors().set(0x99000000);
            // The focused color is VRStyle's focused bottom color with its alpha set to 170 of
            // 255. The normal state uses 0x99000000, a partly transparent black, so the preview
            // shows through either way.
            int focusedcolor = Draw.colorChageAlpha(VRStyle.getMenuBtnBackFocusedBtm(), 170);
            VROneStateDrawable focused = new VROneStateDrawable();
            focused.setView(this);
            focused.getColors().set(focusedcolor);
            setBackgroundDrawable(MiscUtils.getStateListDrawable(std, focused));
        }

        /**
         * A null item leaves the bar unchanged. The icon is cleared when tiles cannot be
         * pre-cached, so a reused bar drops the previous item's icon.
         */
        public void loadInfo(VRMapSearchItem item) {
            if (item != null) {
                mLbl.setText(item.getName());
                if (item.canPreCacheTiles()) {
                    mImgCanBeCached.setImage(R.drawable.ic_ranger_map_search_result_can_be_cached_enabled, mBitmapCache);
                } else {
                    mImgCanBeCached.setImage(null);
                }
            }
        }
    }

}
