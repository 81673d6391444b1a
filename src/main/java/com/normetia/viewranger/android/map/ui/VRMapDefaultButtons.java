/*
 * Builds the bottom map button bar as one horizontal row: zoom pair, left spacer, a GPS column
 * (placeholder above the GPS button), right spacer, and search/menu pair. Clicks and
 * gesture-shortcut events go to a VRMapUIActionsListener if one is set; until setListener runs
 * they are dropped. doLayout picks either a centred compact row or an edge-to-edge row, based on
 * the chooser's answer in the constructor. setButtonsVisible fades the bar and its pairs in or
 * out, and it respects the map lock and the zoom-button setting. Images are refreshed in the
 * constructor and again on attach, so the GPS lock state is read from the listener.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutsOverlayView;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutsTriggerView;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.map.ui.buttons.VRButtonPair;
import com.normetia.viewranger.android.map.ui.buttons.VRGpsButton;
import com.normetia.viewranger.map.MapLockState;

public class VRMapDefaultButtons extends FrameLayout
{
    /**
     * The row holding every button group; its layout params are replaced by doLayout for each
     * arrangement.
     */
    private LinearLayout mBack;
    /**
     * Empty until setViewAboveGpsButton fills it; it sits above the GPS button in the vertical GPS
     * column.
     */
    private FrameLayout mAboveGpsPlaceholder;

    private VRBitmapCache mBitmapCache;

    private VRButtonPair mZoomBtns;
    private VRButtonPair mMenuSearchBtns;

    private VRGpsButton mGpsBtn;
    private LinearLayout mGpsPanel;
    
    /**
     * These spacers are only shown in the centred layout, where they hold the GPS column between
     * the pairs.
     */
    private SpacePushView mSpaceLeft;
    private SpacePushView mSpaceRight;


    /**
     * Consulted once, in the constructor, to choose between the centred and edge-to-edge
     * arrangements.
     */
    public interface VRMapDefaultButtonsLayoutChooser
    {
        public boolean mapButtonsLayoutInCentre();
    }

    private VRMapUIActionsListener mListener = null;
    private VRMapDefaultButtonsLayoutChooser mLayoutChooser = null;

    private boolean mCurrentlyAllInCenter = false;

    public VRMapDefaultButtons(Context context, VRBitmapCache bc, VRMapDefaultButtonsLayoutChooser layoutChooser)
    {
        super(context);

        mBitmapCache = bc;
        mLayoutChooser = layoutChooser;
        
        mBack = new LinearLayout(context);
        mBack.setOrientation(LinearLayout.HORIZONTAL);
        addView(mBack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mGpsPanel = new LinearLayout(context);
        mGpsPanel.setOrientation(LinearLayout.VERTICAL);
        
        mAboveGpsPlaceholder = new FrameLayout(context);
        mGpsPanel.addView(mAboveGpsPlaceholder, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mGpsBtn = new VRGpsButton(context, getGpsBtnPadding());
        // The 15x15 size is provisional; doLayout overwrites width and height with getGpsBtnSize.
        mGpsPanel.addView(mGpsBtn, 15, 15);
        // The cast holds because mGpsPanel is a LinearLayout, which creates LinearLayout params
        // for children added with a width and height.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mGpsBtn.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        
        mGpsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.actionsGpsClicked();
            }
        });
        
        // Forwards the gesture-shortcut show and hide events from the GPS button to the same
        // listener as the clicks.
        mGpsBtn.setListener(new VRGestureShortcutsTriggerView.VRShortcutsListener()
        {
            
            @Override
            public void shortcutsWillBeShown()
            {
                if (mListener != null)
                    mListener.shortcutsWillBeShown();
                
            }
            
            @Override
            public void shortcutsHaveBeenHidden()
            {
                if (mListener != null)
                    mListener.shortcutsHaveBeenHidden();
            }
        });

        // zoom buttons
        mZoomBtns = new VRButtonPair(context);
        // The first zoom button reports true and the second false; setImages gives them the
        // zoom-in and zoom-out icons.
        mZoomBtns.getButtonFirst().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.actionsZoomButtonClicked(true);
            }
        });
        mZoomBtns.getButtonSecond().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.actionsZoomButtonClicked(false);
            }
        });

        // menu & search buttons
        mMenuSearchBtns = new VRButtonPair(context);
        // The first button of this pair is search and the second is menu; getMapOptionsButton
        // returns the second.
        mMenuSearchBtns.getButtonFirst().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.actionsSearchClicked();
            }
        });
        mMenuSearchBtns.getButtonSecond().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                    mListener.actionsMenuClicked();
            }
        });
        
        // space pushers
        mSpaceLeft = new SpacePushView(context);
        mSpaceRight = new SpacePushView(context);

        // add subviews and setup
        mBack.addView(mZoomBtns);
        mBack.addView(mSpaceLeft);
        mBack.addView(mGpsPanel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBack.addView(mSpaceRight);
        mBack.addView(mMenuSearchBtns);

        // set buttons to correct position (and size + layout)
        doLayout(layoutChooser.mapButtonsLayoutInCentre());
        setImages();
    }
    
    /**
     * For example, in the centred layout with a size factor of 1 this gives Draw.dp(54) plus 2 ×
     * Draw.dp(8), which is 70dp; in the edge layout it gives 46 + 16 = 62dp.
     */
    private int getGpsBtnSize(boolean allInCenter)
    {
        float factor = VRButtonPair.getSizeFactor();
        int visibleSize = allInCenter? 54 : 46;
        return Draw.dp(visibleSize * factor) + getGpsBtnPadding()*2;
    }
    
    private int getGpsBtnPadding()
    {
        return Draw.dp(8);
    }
    
    /**
     * setImages is not called here, so a locked GPS state is first shown on the next attach to a
     * window.
     */
    public void setListener(VRMapUIActionsListener l, VRGestureShortcutsOverlayView shortcutsOverlayView)
    {
        mListener = l;
        VRGestureShortcutsOverlayView.pairViews(mGpsBtn, shortcutsOverlayView);
    }

    private void setImages()
    {
        // With no listener, the GPS button is drawn as unlocked.
        boolean gpsLocked = false;
        if (mListener != null)
        {
            gpsLocked = mListener.isGpsLocked();
        }

        mGpsBtn.refresh(gpsLocked);

        mZoomBtns.getButtonFirst().setImage(R.drawable.btn_zoom_in, mBitmapCache);
        mZoomBtns.getButtonSecond().setImage(R.drawable.btn_zomm_out, mBitmapCache);

        mMenuSearchBtns.getButtonFirst().setImage(R.drawable.btn_search, mBitmapCache);
        mMenuSearchBtns.getButtonFirst().setText(R.string.search);
        mMenuSearchBtns.getButtonSecond().setImage(R.drawable.btn_menu, mBitmapCache);
        mMenuSearchBtns.getButtonSecond().setText(R.string.menu);
    }

    /**
     * Re-running setImages on attach picks up the listener's current GPS lock state and reloads
     * the icons.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setImages();
    }

    /**
     * A locked map hides the zoom and search/menu pairs at once, without animation; zoom is also
     * hidden when the zoom-button setting is off. For example, with the map locked and showButtons
     * true, both pairs are made invisible and the bar fades in, leaving only the GPS column
     * visible.
     */
    public void setButtonsVisible(boolean showButtons)
    {
        boolean mapShouldBeLocked = MapLockState.getInstance().isMapLocked();
        boolean zoomVisible = VRMapDocument.getDocument().getMapShowZoomButtons() && !mapShouldBeLocked;
        boolean menuAndSearchVisible = !mapShouldBeLocked;

        // INVISIBLE rather than GONE keeps the pair's space, so the GPS column does not shift
        // sideways.
        if (!zoomVisible) {
            mZoomBtns.setVisibility(View.INVISIBLE);
        } else {
            animate(showButtons, mZoomBtns, View.INVISIBLE);
        }

        if (!menuAndSearchVisible) {
            mMenuSearchBtns.setVisibility(View.INVISIBLE);
        } else {
            animate(showButtons, mMenuSearchBtns, View.INVISIBLE);
        }

        // The whole bar uses GONE, so a hidden bar gives up its space in its parent.
        animate(showButtons, this, View.GONE);
    }

    private void animate(boolean in, View v, int invisibleType)
    {
        if (in)
            fadeViewIn(v);
        else
            fadeViewOut(v, invisibleType);
    }

    /**
     * Centred mode lays the pairs out horizontally, gives the GPS column a fixed square, and lets
     * capped spacers separate the groups. Edge mode stacks each pair vertically, hides the
     * spacers, and lets the GPS column's weight fill the gap between the pairs.
     */
    private void doLayout(boolean allInCenter)
    {
        mCurrentlyAllInCenter = allInCenter;
        
        VRButtonPair.PairOrientation pairOrientation = allInCenter? 
            VRButtonPair.PairOrientation.Horizontal : VRButtonPair.PairOrientation.Vertical;
        
        mZoomBtns.setLayoutOrientation(pairOrientation);
        mMenuSearchBtns.setLayoutOrientation(pairOrientation);
        
        int btnWh = getGpsBtnSize(allInCenter);
        ViewGroup.LayoutParams gpsLp = mGpsBtn.getLayoutParams();
        gpsLp.width = gpsLp.height = btnWh;
        
        if (allInCenter)
        {
            // All buttons are in center -- three buttons in a row:
            // zoomBtns, gps, menuButton

            // put space between the main buttons
            int space = Draw.dp(20);
            int bottom_correction = Draw.dp(2);

            LinearLayout.LayoutParams btnsLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            btnsLayout.bottomMargin = bottom_correction;
            btnsLayout.gravity = Gravity.CENTER_VERTICAL;
            mZoomBtns.setLayoutParams(btnsLayout);
            
            LinearLayout.LayoutParams padLayout;
            
            // pad
            padLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
            padLayout.weight = 1;
            mSpaceLeft.setLayoutParams(padLayout);
            mSpaceLeft.setMaxWidth(space);
            mSpaceLeft.setVisibility(View.VISIBLE);
            
            // middle button
            LinearLayout.LayoutParams gpsBtnLayout = new LinearLayout.LayoutParams(btnWh, btnWh);
            gpsBtnLayout.gravity = Gravity.CENTER_VERTICAL;
            mGpsPanel.setLayoutParams(gpsBtnLayout);
            
            // pad
            padLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
            padLayout.weight = 1;
            mSpaceRight.setLayoutParams(padLayout);
            mSpaceRight.setMaxWidth(space);
            mSpaceRight.setVisibility(View.VISIBLE);
            
            LinearLayout.LayoutParams searchMenuBtnsLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            searchMenuBtnsLayout.bottomMargin = bottom_correction;
            searchMenuBtnsLayout.gravity = Gravity.CENTER_VERTICAL;
            mMenuSearchBtns.setLayoutParams(searchMenuBtnsLayout);
            
            // center the whole button row horizontally
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            mBack.setLayoutParams(params);
        }
        else
        {
            // default configuration, 3 buttons
            // first: [ Zoom buttons ] ,
            // second: [ gps button ] , and 
            // third [ Menu & search]
            int spaceFromEdge = Draw.dp(10);
            LinearLayout.LayoutParams lp;
            
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            lp.leftMargin = spaceFromEdge;
            lp.bottomMargin = Draw.dp(2);
            mZoomBtns.setLayoutParams(lp);

            mSpaceLeft.setVisibility(View.GONE);

            // With weight 1 the GPS column takes all width between the two pairs, and the GPS
            // button's CENTER_HORIZONTAL gravity puts it in the middle of that gap.
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            lp.weight = 1;
            mGpsPanel.setLayoutParams(lp);

            mSpaceRight.setVisibility(View.GONE);

            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = spaceFromEdge;
            lp.gravity = Gravity.BOTTOM;
            lp.bottomMargin = Draw.dp(2);
            mMenuSearchBtns.setLayoutParams(lp);

            // The row spans the full width so the pairs reach the edges, inset by their 10dp
            // margins.
            mBack.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        }
    }

    /**
     * Any earlier view in the placeholder is removed first, so at most one view sits above the GPS
     * button.
     */
    public void setViewAboveGpsButton(View v, FrameLayout.LayoutParams lp)
    {
        mAboveGpsPlaceholder.removeAllViews();
        mAboveGpsPlaceholder.addView(v, lp);
    }
    
    public VRGpsButton getGpsButton()
    {
        return mGpsBtn;
    }
    
    public View getMapOptionsButton()
    {
        return mMenuSearchBtns.getButtonSecond();
    }
        
    //*********************************************
    //  Animation
    //*********************************************

    private void fadeViewIn(View view)
    {
        // The guard skips views that are already visible, so repeated show calls do not restart
        // the fade. The animation runs on this view while its visibility is switched at once.
        if (view != null && view.getVisibility() != View.VISIBLE)
        {
            AnimationSet set = new AnimationSet(true);
            Animation animation = AnimationUtils.loadAnimation(VRApplication.getAppContext(), android.R.anim.fade_in);
            set.addAnimation(animation);
            view.startAnimation(set);
            view.setVisibility(View.VISIBLE);
            
            requestLayout();
        }
    }

    private void fadeViewOut(View view, int invisibleState)
    {
        // Only a visible view fades out; a view already INVISIBLE or GONE is left as it is, even
        // when a different hidden state is requested.
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            AnimationSet set = new AnimationSet(true);
            Animation animation = AnimationUtils.loadAnimation(VRApplication.getAppContext(), android.R.anim.fade_out);
            set.addAnimation(animation);
            view.startAnimation(set);
            view.setVisibility(invisibleState);
            requestLayout();
        }
    }

    /**
     * A spacer whose measured width never exceeds mMaxWidth, which starts at 0, so it takes no
     * width until setMaxWidth is called.
     */
    public class SpacePushView extends View
    {
        private int mMaxWidth=0;
        
        public SpacePushView(Context context)
        { super(context); }
        
        public void setMaxWidth(int max)
        { mMaxWidth = max; }
        
        public int getMaxWidth()
        { return mMaxWidth; }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // For example, with a 20dp cap, an AT_MOST or EXACTLY spec of 150dp measures 20dp, and
            // an UNSPECIFIED spec measures the full cap. The result is always passed on as an
            // EXACTLY width.
            int sugW = MeasureSpec.getSize(widthMeasureSpec);
            int sugWMode = MeasureSpec.getMode(widthMeasureSpec);
            
            int w = 0;
            if (sugWMode == MeasureSpec.AT_MOST)
                w = Math.min(mMaxWidth, sugW);
            else if (sugWMode == MeasureSpec.EXACTLY)
                w = Math.min(mMaxWidth, sugW);
            else if (sugWMode == MeasureSpec.UNSPECIFIED)
                w = mMaxWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
