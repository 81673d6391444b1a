/*
 * Renders one store row in a horizontal layout with an optional icon, then either an HTML web view
 * or up to three labels filling the remaining width, then an optional button panel. All the child
 * views are created once in the constructor and reused. loadInfo picks which parts are visible,
 * with HTML taking priority over labels; configureButtonLayout then sizes the button and
 * refreshColors sets the padding and minimum height. Clicks on the row or on the button go through
 * onClick to the listener's handleStoreExecutable, which receives the main or button executable
 * together with the loaded item.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.actions.VRStoreExecutable;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * Represents a generic item in a store
 */
public class VRStoreItemView extends LinearLayout implements View.OnClickListener {

    public interface VRStoreGenericItemViewListener {
        /**
         * The return value is passed back from WebViewClient.shouldOverrideUrlLoading, so true
         * tells the WebView not to load the URL itself.
         */
        boolean handleInterceptedUrl(String url);
        
        /** Handle the defined executable */
        void handleStoreExecutable(VRStoreExecutable exec, VRStoreFieldGenericItem callingItem);
    }
    
    
    public VRStoreItemView(Context context, VRBitmapCache bitmapCache, VRStoreGenericItemViewListener listener) {
        super(context);
        mListener = listener;
        mBitmapCache = bitmapCache;
        
        // The fixed button width is 24% of the smaller screen dimension, for example 86px on a
        // screen 360px wide.
        mButtonFixedWidth = (int)(MiscUtils.getScreenMinWidth(context) * 0.24);
        mBgNormal = new VROneStateDrawable();
        mBgNormal.setView(this);

        // Make our background selectable
        TypedValue selectableItemBgId = new TypedValue();
        // Resolves the theme's selectableItemBackground so the row shows the platform's touch
        // highlight.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBgId, true);
        setBackgroundResource(selectableItemBgId.resourceId);
        // The row itself is a click target, and onClick tells it apart from the button by
        // comparing v with this.
        setOnClickListener(this);

        
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        
        
        int imgSize = ScreenUtils.dp(30);
        
        {   // Image container
            mImage = new VRImageView(getContext());
            mImage.setVisibility(GONE);
            // The icon is a 30dp square and stays hidden until loadInfo receives a non-empty URL.
            addView(mImage, imgSize, imgSize);
            
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mImage.getLayoutParams(); 
            lp.gravity = Gravity.TOP;
            lp.weight = 0;
            lp.topMargin = ScreenUtils.dp(6);
            lp.leftMargin = ScreenUtils.dp(4);
            lp.rightMargin = ScreenUtils.dp(6);
        }
        
        {   // LABELS - OPTIONAL
            mLabels = new VRLabelsView(context);
            mLabels.setVisibility(GONE);
            // A width of 1 with weight 1 lets the labels or the web view take the width left over
            // by the icon and the button panel.
            addView(mLabels, 1, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)mLabels.getLayoutParams()).weight = 1;
        }
        {   // Webview displays HTML instead of labels
            mWebView = new VRWebView(context, mListener);
            mWebView.setVisibility(GONE);
            addView(mWebView, 1, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)mWebView.getLayoutParams()).weight = 1;
        }

        {   // BUTTON PANEL - OPTIONAL
            mButtonPanel = new ButtonPanel(context);
            mButtonPanel.setVisibility(GONE);
            addView(mButtonPanel, 1, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mButtonPanel.getLayoutParams();
            lp.leftMargin = lp.rightMargin = ScreenUtils.dp(6);
        }
        
        {   // BUTTON 1 - OPTIONAL
            mButton1 = new VRButtonView(context);
            mButton1.setOnClickListener(this);
            // The panel is a FrameLayout, so this button gets FrameLayout.LayoutParams, which is
            // what configureButtonLayout casts to.
            mButtonPanel.addView(mButton1, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

    }
    
    private VRWebView mWebView = null;
    private VRLabelsView mLabels;
    private VRImageView mImage;
    private VROneStateDrawable mBgNormal;
    private ButtonPanel mButtonPanel;
    private VRButtonView mButton1;
    private VRStoreGenericItemViewListener mListener = null;
    private VRBitmapCache mBitmapCache;
    private int mButtonFixedWidth = 0;
    /**
     * Holds the item from the most recent loadInfo call, which onClick reads to find the
     * executables.
     */
    private VRStoreFieldGenericItem mLoadedItem = null; 

    
    // Positions & sizes button layout - call when visibility of any significant element changes
    private void configureButtonLayout()
    {
        boolean fullWidth = mWebView.getVisibility() == GONE && mLabels.getVisibility() == GONE;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mButtonPanel.getLayoutParams();
        if (fullWidth) {
            lp.width = 0; lp.weight = 1;
            mButtonPanel.mMaxItemWidth = (int)(MiscUtils.getScreenMinWidth(getContext()) * 0.95);
        }
        else {
            lp.weight = 0; lp.width = LayoutParams.WRAP_CONTENT;
            mButtonPanel.mMaxItemWidth = 0;
        }
        
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)mButton1.getLayoutParams();
        if (fullWidth) lp2.width = LayoutParams.MATCH_PARENT;
        else lp2.width = mButtonFixedWidth;
    }
    

    /**
     * The stored background is plain white when the item has no main executable, and white with
     * 0xccf5f5f5 when it has one. A row showing only HTML with no button gets no padding and no
     * minimum height; any other row gets a 64dp minimum and 6dp padding on the top and bottom.
     */
    private void refreshColors(VRStoreFieldGenericItem item)
    {
        if (item == null) return;
        
        {	// Normal state
            if (item.getMainExecutable() == null) mBgNormal.getColors().set(0xffffffff);
			else mBgNormal.getColors().set(0xffffffff, 0xccf5f5f5);
        }
        
        
        // Some items look nicer if no padding exists
        int pad = 0;
        if (mWebView.getVisibility() == VISIBLE && mButtonPanel.getVisibility() == GONE)
        {
            setMinimumHeight(0);
            pad = 0;
        }
        else
        {
            setMinimumHeight(ScreenUtils.dp(64));
            pad = ScreenUtils.dp(6);
        }
        setPadding(0, pad, 0, pad);
        // Changing the padding and the minimum height alters the measured size, so a new layout
        // pass is requested.
        requestLayout();
    }
    
    
    public void loadInfo(VRStoreFieldGenericItem item)
    {
        if (item == null) return;
        mLoadedItem = item;
        
		String imgUrl = item.getIconUrl();
        // Clears any icon left by a previously loaded item before the new one is requested or
        // hidden.
        mImage.setImage(null);
		if (imgUrl == null || imgUrl.length() == 0) {
		    mImage.setVisibility(GONE);
		}
		else {
		    mImage.setVisibility(VISIBLE);
		    mImage.setImageWithUrl(imgUrl, mBitmapCache);
		}
		
		// Only null hides the web view, so an empty HTML string still shows it.
		if (item.getHtml() == null) mWebView.setVisibility(GONE);
		else
		{
	        mWebView.setVisibility(VISIBLE);
            mWebView.setContent(item.getHtml());
		}
		
		// Set labels - webview takes priority over labels, so if there is HTML shown
	    // then make sure our labels are hidden
		if (mWebView.getVisibility() == VISIBLE) {
		    mLabels.setText(null);
	        mLabels.setVisibility(GONE);
		}
		else if (item.getLabels().isEmpty()) {
        	// Passing null hides any lines the labels view has already created.
        	mLabels.setText(null);
		    mLabels.setVisibility(GONE);
		}
		else {
        	mLabels.setText(item.getLabels());
	        mLabels.setVisibility(VISIBLE);
		}
		
		VRStoreFieldGenericItem.Button b0 = item.getButton();
        if (b0 == null) mButtonPanel.setVisibility(GONE);
        else 
        {
            // The title goes on the top line and the caption on the bottom line, and an empty
            // caption leaves only the title visible.
            mButton1.setTexts(b0.getTitle(), false, b0.getCaption(), false);
            mButtonPanel.setVisibility(VISIBLE);
        }
        
        // Both calls read the visibilities set above, so they must run after them.
        configureButtonLayout();
		refreshColors(item);
		invalidate();
    }
    
    @Override
	public void onClick(View v) 
    {
        // Copying the fields into locals keeps the null check and the use below working on the
        // same values.
        final VRStoreGenericItemViewListener listener = mListener;
        final VRStoreFieldGenericItem loadedItem = mLoadedItem;
        // Clicks that arrive before the first loadInfo call, or when there is no listener, are
        // ignored.
        if (listener == null || loadedItem == null) return;
        
        if (v == mButton1) {
            VRStoreFieldGenericItem.Button b1 = loadedItem.getButton();
            if (b1 != null) listener.handleStoreExecutable(b1.getExecutable(), loadedItem);
        }
        else if (v == this) {
            // No button clicked, user clicked the row
            listener.handleStoreExecutable(loadedItem.getMainExecutable(), loadedItem);
        }
        
    }
    
    
    /** A panel holding the button, centred and limited to mMaxItemWidth when that is set */
    private class ButtonPanel extends FrameLayout {
        public ButtonPanel(Context context) {
            super(context);
        }
        
        /**
         * A value of 0 or less means no cap, and onLayout then keeps the normal FrameLayout
         * placement.
         */
        int mMaxItemWidth = 0;

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (mMaxItemWidth <= 0) return;
            View v = getChildAt(0);
            if (v == null) return;
            
            int w = Math.min(getWidth(), mMaxItemWidth);
            left = (getWidth() - w) / 2; 
            top = (getHeight() - v.getHeight()) / 2;
            
            v.layout(left, top, left + w, top + v.getHeight());
        }
    }
}
