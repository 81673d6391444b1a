/*
 * Builds one page of the route-search popup's middle-height view. The page has a title bar with
 * category icon, title and subtitle, a row of length, difficulty and rating, an italic
 * description, and a two-button bar for download and more info. The constructor builds the layout
 * once: in portrait the parts stack vertically, and in landscape they sit side by side. loadInfo
 * fills the widgets from a VRRouteSearchItem and requests its extra info asynchronously; that
 * reply is posted back through mHandler and applied only if the same item is still loaded. Button
 * clicks go to the popup's EventListener with whatever item is current when the click happens.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRFlowLayout;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRRatingControl;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMidViewItem extends LinearLayout {
    private static boolean DEBUG = false;
    private static String TAG = "routeSearchItem";

    private TitleBar mTitleBar;
    private DescripAndText mLength;
    private DescripAndText mDifficulty;
    private LblRating mRating;
    private TextView mDescription;
    private DownloadAndMoreBar mBottomBar;

    /**
     * Must be non-null when the constructor runs, because getCache is called on it at once to
     * share the popup's bitmap cache with every child that loads images.
     */
    private VRRouteSearchPopup.EventListener mEventListener;
    /**
     * Created on the thread that builds the view, normally the UI thread, so extra-info results
     * posted through it run there and can touch widgets.
     */
    private Handler mHandler;

    /**
     * The item currently shown. Click handlers read it at click time, and routesExtraInfoReceived
     * compares against it by reference to drop replies for an item that has since been replaced.
     */
    private VRRouteSearchItem mRouteItem;

    public VRMidViewItem(Context context, VRRouteSearchPopup.EventListener listener) {
        super(context);

        mEventListener = listener;
        mHandler = new Handler();
        // In landscape the root keeps LinearLayout's default horizontal orientation, and the top
        // panel and bottom bar split the width by weight; in portrait they stack.
        boolean landscape = MiscUtils.isInLandScape(context);

        if (!landscape) this.setOrientation(LinearLayout.VERTICAL);

        int txtDefault = Draw.getDefaultTextSize(context);
        int sizeOfText = getResources().getInteger(R.integer.mid_view_item_text_size);
        // Half the default text size is used as side padding, e.g. a default of 16 gives 8 on each
        // side.
        int paddLR = txtDefault / 2;
        VRBitmapCache cache = mEventListener.getCache();


        LinearLayout pnlTop = new LinearLayout(getContext());        //top part
        {
            pnlTop.setOrientation(LinearLayout.VERTICAL);
            pnlTop.setPadding(paddLR, 0, paddLR, 0);
            addView(pnlTop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutParams lp;
            // Width 0 with a weight lets the horizontal root share width by weight: this panel
            // takes 0.67 and the bottom bar 0.33 (set below), which adds up to the full row.
            if (landscape) {
                lp = (LayoutParams) pnlTop.getLayoutParams();
                lp.width = 0;
                lp.weight = 0.67f;
            }

            //title bar
            {
                mTitleBar = new TitleBar(getContext(), true, cache);
                pnlTop.addView(mTitleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            }

            //length, difficulty, rating panel
            {
                VRFlowLayout flowPnl = new VRFlowLayout(getContext());
                flowPnl.horizontal_spacing = txtDefault / 2;
                flowPnl.vertical_spacing = 0;
                pnlTop.addView(flowPnl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp = (LayoutParams) flowPnl.getLayoutParams();
                // Spacing above and below the row is a fifth of the default text size, e.g. 20
                // gives 4 (integer division).
                lp.topMargin = lp.bottomMargin = txtDefault / 5;

                //length
                {
                    // Only the value of this pair is ever filled, in loadInfo; unlike difficulty
                    // and rating, no description label is set.
                    mLength = new DescripAndText(getContext());
                    flowPnl.addView(mLength);
                }
                //difficulty
                {
                    mDifficulty = new DescripAndText(getContext());
                    mDifficulty.setDescription(getResources().getString(R.string.route_difficulty) + ":");
                    flowPnl.addView(mDifficulty);
                }
                //rating
                {
                    mRating = new LblRating(getContext(), listener.getCache());
                    mRating.setDescription(getResources().getString(R.string.route_rating) + ":");
                    flowPnl.addView(mRating);
                }
            }
            //description
            {
                mDescription = new TextView(getContext());
                // Landscape has less height, so one line is allowed there and two in portrait;
                // longer text is cut with an ellipsis at the end.
                mDescription.setLines(landscape ? 1 : 2);
                mDescription.setTextColor(getValueTextColor(context));
                mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                mDescription.setTextSize(sizeOfText);
                mDescription.setGravity(Gravity.LEFT);
                mDescription.setEllipsize(TextUtils.TruncateAt.END);
                pnlTop.addView(mDescription, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
        }

        //bottom bar
        String moreInfo = getResources().getString(R.string.more_infoo);
        // Each space becomes a space plus line break, so a two-word label such as "More info" is
        // split over two lines. This matches BtmBarButton's fixed two-line label.
        if (moreInfo.indexOf(" ") >= 0) moreInfo = moreInfo.replace(" ", " \n");

        // Buttons are stacked only in landscape, where the bar is a narrow right-hand column.
        boolean btnsVerticaly = landscape ? true : false;
        mBottomBar = new DownloadAndMoreBar(getContext(), cache, btnsVerticaly);
        {
            // DownloadAndMoreBar decides which child is the extra-info button from its
            // orientation, so the label is set through getBtnExtra rather than a fixed child.
            mBottomBar.getBtnExtra().setText(moreInfo);
            addView(mBottomBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutParams lp = (LayoutParams) mBottomBar.getLayoutParams();

            // In landscape the bar takes the remaining 0.33 of the width and sits at the bottom.
            // In portrait it gets a top margin of 0.4 × text size, e.g. 20 gives 8 after
            // truncation.
            if (landscape) {
                lp.width = 0;
                lp.weight = 0.33f;
                lp.gravity = Gravity.BOTTOM;
            } else {
                lp.topMargin = (int) (txtDefault * .4);
            }
        }

        // Both listeners read mRouteItem at click time. The item passed is whatever loadInfo last
        // set, which is null if loadInfo has not yet been given an item.
        mBottomBar.getBtnExtra().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventListener != null) {
                    mEventListener.showRouteInfo(mRouteItem);
                }
            }
        });
        mBottomBar.getBtnDownload().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventListener != null) {
                    mEventListener.downloadRoute(mRouteItem);
                }
            }
        });
    }

    /**
     * Picks the colour from night mode at call time. Views built earlier keep the colour they were
     * given then.
     */
    private static int getValueTextColor(Context context) {
        int valueTextColor = VRMapDocument.getDocument().isNightMode() ?
                context.getResources().getColor(R.color.popup_route_info_text) : context.getResources().getColor(R.color.popup_route_info_text_light);
        return valueTextColor;
    }

    /**
     * A null item clears the reference, but it leaves the widgets showing the previous route and
     * starts no request.
     */
    public void loadInfo(VRRouteSearchItem item) {
        mRouteItem = item;


        if (mRouteItem != null) {
            // A missing icon URL is passed on as an empty string rather than null.
            mTitleBar.setTitleAndImage(mRouteItem.getName(), emptyIfNull(mRouteItem.getCategoryIconURL()));

            // Both the subtitle and the description show this loading text until
            // routesExtraInfoReceived replaces them.
            String loading = getResources().getString(R.string.route_loading) + "...";
            mTitleBar.setSubtitle(loading);

            mDifficulty.setValue(mRouteItem.getDifficultyDescr());
            String strLength = VRUnits.writeLengthToString(mRouteItem.getLengthMetres(),
                    VRMapDocument.getDocument().getLengthType(), true);
            mLength.setValue(strLength);
            mRating.setRating(mRouteItem.getRatingPercent());
            mBottomBar.getBtnDownload().setText(VRRouteSearchUtils.getDownloadButtonDescr(this.getContext(), mRouteItem));

            mDescription.setText(loading);

            // The reply may come from another thread, so it is handed to routesExtraInfoReceived
            // via mHandler instead of updating views directly.
            mRouteItem.getExtraInfo(new VRRouteSearchItem.ExtraInfoRequest() {
                @Override
                public void extraInfoReceived(final VRRouteSearchItem search, final VRRouteSearchItem.ExtraInfo extraInfo) {
                    MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            routesExtraInfoReceived(search, extraInfo);
                        }
                    });

                }
            });

            // The texts have changed length, so the page is measured again.
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void routesExtraInfoReceived(VRRouteSearchItem route, VRRouteSearchItem.ExtraInfo extraInfo) {
        // Reference comparison: if loadInfo was called with another item before this reply
        // arrived, the reply is ignored.
        if (route == mRouteItem) {

            mDescription.setText(extraInfo.description);
            // A null or blank publisher name clears the subtitle, so the loading text does not
            // stay.
            if (extraInfo.pulishersName != null && extraInfo.pulishersName.trim().length() > 0) {
                mTitleBar.setSubtitle(extraInfo.pulishersName);
            } else {
                mTitleBar.setSubtitle("");
            }
        }
    }

    private String emptyIfNull(String in) {
        return in == null ? "" : in;
    }

    /**
     * A label followed by a VRRatingControl, both vertically centred in a horizontal row.
     */
    public static class LblRating extends LinearLayout {
        TextView mDescription;
        VRRatingControl mRating;

        public LblRating(Context context, VRBitmapCache bitmapCache) {
            super(context);
            // setTextSize(float) takes sp units, so this integer is in sp, while getTextSize below
            // returns pixels.
            int txt_size = getResources().getInteger(R.integer.default_text_size);
            //descr
            {
                mDescription = new TextView(getContext());
                mDescription.setTypeface(Typeface.DEFAULT);
                mDescription.setTextSize(txt_size);
                mDescription.setTextColor(getResources().getColor(R.color.popup_route_descr_text));
                addView(mDescription, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LayoutParams lp = (LayoutParams) mDescription.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
            }
            //rating
            {
                mRating = new VRRatingControl(getContext(), bitmapCache);
                // The rating images are sized to 0.9 of the label's text size in pixels so they
                // match the label's height. This is set before the needed width and height are
                // read for addView.
                mRating.setImgWH((int) (mDescription.getTextSize() * 0.9));

                addView(mRating, mRating.getNeededWidth(), mRating.getNeededHeight());
                LayoutParams lp = (LayoutParams) mRating.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        public void setDescription(String descr) {
            mDescription.setText(descr);
        }

        public void setRating(float percent) {
            mRating.setValue(percent);
        }

    }

    /**
     * A description label and a value side by side. Both are scaled by textSizeFactor, and the
     * value uses the night-mode-dependent colour.
     */
    public static class DescripAndText extends LinearLayout {
        TextView mDescription;
        TextView mValue;

        public DescripAndText(Context context) {
            this(context, 1f);
        }

        public DescripAndText(Context context, float textSizeFactor) {
            super(context);
            int txt_size = getResources().getInteger(R.integer.default_text_size);
            //descr
            {
                mDescription = new TextView(getContext());
                mDescription.setTypeface(Typeface.DEFAULT);
                mDescription.setTextSize(txt_size * textSizeFactor);
                mDescription.setTextColor(getResources().getColor(R.color.popup_route_descr_text));
                addView(mDescription, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LayoutParams lp = (LayoutParams) mDescription.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                // The gap is a quarter of the integer text size, applied as pixels, e.g. 16 gives
                // 4.
                lp.rightMargin = txt_size / 4;
            }
            //value
            {
                mValue = new TextView(getContext());
                mValue.setTypeface(Typeface.DEFAULT);
                mValue.setTextSize(txt_size * textSizeFactor);
                mValue.setTextColor(getValueTextColor(context));
                addView(mValue, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LayoutParams lp = (LayoutParams) mValue.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        public void setDescription(String descr) {
            mDescription.setText(descr);
            // Layout is requested again because the text width changed, and the parent row must
            // re-measure.
            requestLayout();
        }

        public void setValue(String val) {
            mValue.setText(val);
            requestLayout();
        }
    }

    /**
     * Children are built only when cache is non-null. setTitleAndImage and setSubtitle rely on
     * mImg, mTitle and mSubtitle existing.
     */
    static public class TitleBar extends LinearLayout {
        VRImageView mImg;
        TextView mTitle;
        TextView mSubtitle;
        VRBitmapCache mCache;

        public TitleBar(Context context, boolean autoShrinkText, VRBitmapCache cache) {
            super(context);

            if (cache != null) {

                mCache = cache;
                this.setOrientation(HORIZONTAL);

                int txt_size = getResources().getInteger(R.integer.default_text_size);
                // The icon is square at 2.8 × text size, e.g. 16 gives 44 after truncating 44.8.
                int imgWH = (int) (txt_size * 2.8f);

                //img
                {
                    mImg = new VRImageView(getContext());
                    mImg.setOverlayColorStandard(VRMidViewItem.getValueTextColor(context));
                    addView(mImg, imgWH, imgWH);
                    LayoutParams lp = (LinearLayout.LayoutParams) mImg.getLayoutParams();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    lp.rightMargin = txt_size;
                }

                //right part
                {
                    LinearLayout pnlRight = new LinearLayout(getContext());
                    pnlRight.setOrientation(VERTICAL);
                    addView(pnlRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    LayoutParams lp = (LayoutParams) pnlRight.getLayoutParams();
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    // Width 0 with weight 1 gives the text column all the width left after the
                    // icon, so long titles are ellipsized instead of pushing the row wider.
                    lp.width = 0;
                    lp.weight = 1;

                    //title
                    {
                        mTitle = new TextView(getContext());
                        mTitle.setTextSize(txt_size * 1.1f);
                        mTitle.setTextColor(VRMidViewItem.getValueTextColor(context));
                        mTitle.setSingleLine(true);
                        mTitle.setEllipsize(TextUtils.TruncateAt.END);
                        mTitle.setPadding(0, 0, 0, 0);
                        pnlRight.addView(mTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    //subtitle
                    {
                        mSubtitle = new TextView(getContext());
                        mSubtitle.setTextSize(getResources().getInteger(R.integer.default_text_size) * 1.0f);
                        mSubtitle.setTextColor(getResources().getColor(R.color.popup_route_descr_text));
                        mSubtitle.setSingleLine(true);
                        mSubtitle.setEllipsize(TextUtils.TruncateAt.END);
                        // A negative top padding pulls the subtitle slightly closer to the title.
                        mSubtitle.setPadding(0, -2, 0, 0);
                        pnlRight.addView(mSubtitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        }

        public void setTitleAndImage(String title, String imgURL) {
            // A null title is passed through unchanged; any other title is trimmed first.
            if (title != null) title = title.trim();
            mTitle.setText(title);
            mImg.setImageWithUrl(imgURL, mCache, true, null);
        }

        public void setSubtitle(String subTitle) {
            if (subTitle != null) subTitle = subTitle.trim();
            mSubtitle.setText(subTitle);
        }

    }

    /**
     * Two buttons joined by a 1-pixel separator view. The download button is the second (lower)
     * child when vertical and the first (left) child when horizontal; loadedVertical records this
     * for the getters. By day the second child gets the green tile, and at night both use the dark
     * gray tile.
     */
    static public class DownloadAndMoreBar extends LinearLayout {
        public DownloadAndMoreBar(Context context, VRBitmapCache cache, boolean vertical) {
            super(context);
            loadedVertical = vertical;
            // Night mode is read once here, so the tiles do not follow later mode changes.
            boolean nightMode = VRMapDocument.getDocument().isNightMode();
            if (vertical) {
                this.setOrientation(LinearLayout.VERTICAL);

                mFirst = new BtmBarButton(getContext(), nightMode ? R.drawable.background_gray_tile_dark : R.drawable.background_gray_tile, false, cache);
                addView(mFirst, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                View separ = new View(getContext());
                addView(separ, LayoutParams.MATCH_PARENT, 1);
                mSecond = new BtmBarButton(getContext(), !nightMode ? R.drawable.background_green_tile : R.drawable.background_gray_tile_dark, false, cache);
                addView(mSecond, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                // Corners where the two stacked buttons meet are made square so the pair reads as
                // one block.
                mFirst.mBackground.getCorners().setBtmLR(0);
                mSecond.mBackground.getCorners().setTopLR(0);
            } else {
                mFirst = new BtmBarButton(getContext(), nightMode ? R.drawable.background_gray_tile_dark : R.drawable.background_gray_tile, false, cache);
                addView(mFirst, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LayoutParams lp = (LayoutParams) mFirst.getLayoutParams();
                lp.width = 0;
                lp.weight = 0.5f;
                View separ = new View(getContext());
                addView(separ, 1, LayoutParams.MATCH_PARENT);
                mSecond = new BtmBarButton(getContext(), !nightMode ? R.drawable.background_green_tile : R.drawable.background_gray_tile_dark, false, cache);
                addView(mSecond, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp = (LayoutParams) mSecond.getLayoutParams();
                lp.width = 0;
                lp.weight = 0.5f;

                // The inner corners, the second button's left and the first button's right, are
                // squared where the buttons touch side by side.
                mSecond.mBackground.getCorners().setL(0);
                mFirst.mBackground.getCorners().setR(0);
            }
        }

        public BtmBarButton getBtnDownload() {
            return loadedVertical ? mSecond : mFirst;
        }

        public BtmBarButton getBtnExtra() {
            return loadedVertical ? mFirst : mSecond;
        }

        private BtmBarButton mFirst;
        private BtmBarButton mSecond;
        /**
         * Set in the constructor before either getter can be called.
         */
        private boolean loadedVertical = false;
    }

    /**
     * A button that draws a tiled bitmap from the cache under a gradient, with a centred white
     * two-line label. A null cache leaves it with no tile image.
     */
    public static class BtmBarButton extends FrameLayout {
        public BtmBarButton(Context context, int back_tile_resource, boolean darkBackground, VRBitmapCache cache) {
            super(context);

            int txt_size = getResources().getInteger(R.integer.default_text_size);
            //background
            {
                mBackground = new VRBackground(this);
                this.setBackgroundDrawable(mBackground);
                mBackground.backgroundTiledImage =
                        cache == null ? null : new BitmapDrawable(this.getResources(), cache.getBitmapOnSameThread(context, back_tile_resource));
                // A translucent white overlay is shown on touch or focus. The normal gradient runs
                // from alpha 60 at the top to 10 at the bottom, and focus colours are set as the
                // reverse of the normal ones.
                mBackground.setColorsForTouchFocus(new VRBackground.Colors(Color.argb(30, 255, 255, 255)));
                mBackground.drawColorsAboveBackgroundImg = true;
                mBackground.getCorners().setAll(Draw.dp(2f));
                mBackground.colorsNormal().topColor = Color.argb(60, 150, 150, 150);
                mBackground.colorsNormal().btmColor = Color.argb(10, 150, 150, 150);
                mBackground.setColorFocusReverseOfNormal();
            }
            {
                int paddingLR = txt_size;
                // For example, 16 gives 16 on the left and right and 5 on the top and bottom (5.6
                // truncated).
                int paddingTB = (int) (txt_size * 0.35);
                setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
            }
            {
                mLabel = new TextView(getContext());
                mLabel.setTextSize(txt_size * 0.90f);
                mLabel.setTextColor(Color.WHITE);
                mLabel.setGravity(Gravity.CENTER);
                // Exactly two lines are kept, so side-by-side buttons have equal height whatever
                // their labels.
                mLabel.setMaxLines(2);
                mLabel.setMinLines(2);
                // The shadow is gray when darkBackground is set and black otherwise; both buttons
                // in this file pass false.
                mLabel.setShadowLayer(1, 1, 1, darkBackground ? Color.GRAY : Color.BLACK);
                addView(mLabel);
                LayoutParams lp = (LayoutParams) mLabel.getLayoutParams();
                lp.gravity = Gravity.CENTER;
            }
        }

        public void setText(String text) {
            mLabel.setText(text);
        }

        public void setTextSize(float textSize) {
            mLabel.setTextSize(textSize);
        }

        TextView mLabel;
        VRBackground mBackground;
    }
}
