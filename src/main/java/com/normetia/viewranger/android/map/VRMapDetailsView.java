/*
 * Container for a details screen, built inside a back-swipe detector as a vertical panel. The
 * panel holds a title bar, an inflated content layout that takes the leftover height, a darkened
 * separator strip and a row of buttons. The owning activity supplies the content layout resource
 * and a bitmap cache for the title bar and button icons. It then finds content widgets through
 * getContentChild and adds actions through addButton. The title bar's back control finishes the
 * activity passed to the constructor.
 */
package com.normetia.viewranger.android.map;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapDetailsView extends VRBackSwipeDetectorMgr
{
    /**
     * Not owned here; the activity that passes it in recycles it.
     */
    private VRBitmapCache mBitmapCache;
    private LinearLayout mPanelButtons;
    private VRScreensTitleBar mTitleBar;
    private View mContentView;
    private Activity mActivity;

    public VRMapDetailsView(Activity activity, VRBitmapCache bitmapCache, int resourceContent) {
        super(activity);
        mActivity = activity;
        mBitmapCache = bitmapCache;

        LinearLayout panelTop = new LinearLayout(activity); // contains back bar, content and buttons. This is all inside back swiper
        panelTop.setOrientation(LinearLayout.VERTICAL);
        // The vertical panel becomes the single view the back-swipe detector wraps, so every child
        // below is added to it.
        setView(panelTop);

        setBackSwipeListener(new VRBackSwipeDetectorMgr.VRBackSwipeListener(){});

        mTitleBar = new VRScreensTitleBar(activity, mBitmapCache);
        panelTop.addView(mTitleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mTitleBar.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mActivity.finish();
            }
        });

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params come from the addView call below rather
        // than from the resource's root attributes.
        mContentView = inflater.inflate(resourceContent, null);
        // addView creates LinearLayout params, which the next statement casts to give the content
        // weight 1 so it absorbs the height left after the title bar, separator and buttons.
        panelTop.addView(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).weight = 1.0f;

        // The screen frame colour darkened by a 0.75 factor, drawn as a full-width strip 3 dp
        // high.
        int colorSeparate = Draw.getDarkerColor(getResources().getColor(R.color.screen_frame), 0.75f);
        View separate = new View(activity);
        separate.setBackgroundColor(colorSeparate);
        panelTop.addView(separate, LayoutParams.MATCH_PARENT, Draw.dp(3));

        mPanelButtons = new LinearLayout(activity);
        panelTop.addView(mPanelButtons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Action tile: a 20 dp icon above a two-line label, centred vertically in a padded frame at
     * least 60 dp high.
     */
    private class Button extends FrameLayout
    {
        private TextView lbl;
        private VRImageView img;

        public Button(Context context, int textResource, int resource)
        {
            super(context);

            setPadding(Draw.dp(7), Draw.dp(5), Draw.dp(7), Draw.dp(5));
            setMinimumHeight(Draw.dp(60));

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(panel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams)panel.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

            img = new VRImageView(context);
            img.setImage(resource, mBitmapCache);
            int iconSize = Draw.dp(20);
            panel.addView(img, iconSize, iconSize);

            lbl = new TextView(context);
            lbl.setTextSize(14);
            // Fixing the label at exactly two lines keeps every button the same height whatever
            // the text length.
            lbl.setMinLines(2);
            lbl.setMaxLines(2);
            lbl.setGravity(Gravity.CENTER);
            lbl.setText(context.getString(textResource));
            panel.addView(lbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // The same light grey is used to tint the icon and to colour the label, so both match.
            int textColor = 0xFFEEEEEE;
            img.setOverlayColorStandard(textColor);
            lbl.setTextColor(textColor);

            int borderwidth = Draw.dp(1);
            int radius = 0;
            int colorSeparate = Draw.getDarkerColor(getResources().getColor(R.color.screen_frame), 0.7f);
            // Two bordered, square-cornered drawables are merged into one state-list background by
            // MiscUtils.getStateListDrawable, which decides the state each one is used for.
            VROneStateDrawable drawable1 = new VROneStateDrawable();
            drawable1.setView(this);
            drawable1.getColors().set(0xFF202020, 0xFF111111, 0xFF000000);
            drawable1.setBorderWidth(borderwidth);
            drawable1.getCorners().setAll(radius);
            VROneStateDrawable drawable2 = new VROneStateDrawable();
            drawable2.setView(this);
            drawable2.getColors().set(colorSeparate);
            drawable2.setBorderWidth(borderwidth);
            drawable2.getCorners().setAll(radius);
            setBackgroundDrawable(MiscUtils.getStateListDrawable(drawable1, drawable2));
        }
    }

    /**
     * Buttons are appended in call order and each gets weight 1, so they share the row's width
     * equally; onClick must be non-null, since the click handler calls it directly.
     */
    public void addButton(int textResource, int resource, final Runnable onClick)
    {
        Button res = new Button(getContext(), textResource, resource);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClick.run();
            }
        });
        mPanelButtons.addView(res, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) res.getLayoutParams()).weight = 1.0f;
    }

    /**
     * Searches only the inflated content, not the title bar or button row, and returns null when
     * the id is absent.
     */
    public View getContentChild(int id)
    {
        return mContentView.findViewById(id);
    }

    public void setTitle(String title)
    {
        mTitleBar.setTitle(title);
    }

    public void clearButtons()
    {
        // Removes every button added so far; later addButton calls start a fresh row.
        mPanelButtons.removeAllViews();
    }
}
