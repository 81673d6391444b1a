/*
 * Inflates the listitem_store_credits layout and shows an item's HTML in the VRWebView it
 * contains. The listener is passed to that web view so that links clicked in the HTML reach the
 * store handler, and loadInfo does nothing for a null item.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;

/**
 * View displaying credits as HTML.
 */
public class VRStoreCreditsView extends LinearLayout {
    public VRStoreCreditsView(Context context, VRStoreItemView.VRStoreGenericItemViewListener listener) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.listitem_store_credits, this);
        // Inflation builds the VRWebView through its AttributeSet constructor, which leaves its
        // listener null, so setListener on the next line supplies it.
        mWebView = (VRWebView)findViewById(R.id.webView);
        mWebView.setListener(listener);
    }
    
    private VRWebView mWebView = null;
    
    public void loadInfo(VRStoreFieldGenericItem item)
    {
        if (item == null) return;
        mWebView.setContent(item.getHtml());
        invalidate();
    }
    
}
