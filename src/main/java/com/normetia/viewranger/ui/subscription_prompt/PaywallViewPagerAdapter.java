/*
 * Supplies a ViewPager with one panel view per panel model of a paywall. Each panel's type comes
 * from which of its sub-panel fields is non-null, and that type selects the view class.
 * instantiateItem builds a fresh view every time, sets its bottom placeholder height from the
 * fragment and gives it both the whole model and its own panel model. Views are cached by position
 * so that placeholder heights and visibility can be pushed to them later.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallComparePanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallCoverPanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallCoverageMapPanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallErrorPanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallFeaturePanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallListPanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallPanelBaseView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallPurchaseOptionsPanelView;
import com.normetia.viewranger.ui.subscription_prompt.views.PaywallVideoPanelView;

import java.util.HashMap;
import java.util.Map;

public class PaywallViewPagerAdapter extends PagerAdapter{
    
    private Context mContext;
    PaywallEmbeddedModel mModel;
    /**
     * getCount reads this array's length, so setData has to run before the pager asks for the
     * count.
     */
    private PaywallEmbeddedModel.PaywallPanelModel[] mPanels;
    private PaywallFragment mFragment;
    
    /**
     * Maps each position to the last view created for it. A new instantiation overwrites the
     * entry, and destroyItem leaves the entry in place.
     */
    private HashMap<Integer, PaywallPanelBaseView> viewCache = new HashMap<Integer, PaywallPanelBaseView>();
    
    public PaywallViewPagerAdapter(Context context, PaywallFragment fragment){
        mContext = context;
        mFragment = fragment;
    }
    
    /**
     * notifyDataSetChanged makes the pager read the new count.
     */
    public void setData(PaywallEmbeddedModel.PaywallPanelModel[] panels, PaywallEmbeddedModel model){
        mPanels = panels;
        mModel = model;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mPanels.length;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself, so identity is enough.
        return view == object;
    }
    
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PaywallPanelBaseView view;

        // With no panels, an error view is shown and is not cached.
        if (mPanels != null && mPanels.length != 0)
        {
            PaywallEmbeddedModel.PaywallPanelModel panelModel = mPanels[position];

            // Video, compare and purchase-options panels also receive the fragment; the others get
            // only the context.
            String panelType = getItemType(position);

            if (panelType.equals("PANEL_COVER")) {
                view = new PaywallCoverPanelView(mContext);
            }
            else if (panelType.equals("PANEL_FEATURE")) {
                view = new PaywallFeaturePanelView(mContext);
            }
            else if (panelType.equals("PANEL_LIST")) {
                view = new PaywallListPanelView(mContext);
            }
            else if (panelType.equals("PANEL_VIDEO")) {
                view = new PaywallVideoPanelView(mContext, mFragment);
            }
            else if (panelType.equals("PANEL_COVERAGE_MAP")) {
                view = new PaywallCoverageMapPanelView(mContext);
            }
            else if (panelType.equals("PANEL_COMPARE")) {
                view = new PaywallComparePanelView(mContext, mFragment);
            }
            else if (panelType.equals("PANEL_PURCHASE_OPTIONS")) {
                view = new PaywallPurchaseOptionsPanelView(mContext, mFragment);
            }
            else
            {
                view = new PaywallErrorPanelView(mContext);
            }
            // The height and both models are set before the view is added to the container.
            view.setBottomPlaceholderHeight(mFragment.getBottomSheetPeekHeight(position));
            view.setModel(mModel);
            view.setPanelModel(panelModel);

            container.addView(view);
            viewCache.put(position, view);
        }
        else
        {
            view = new PaywallErrorPanelView(mContext);
            container.addView(view);
        }

        return view;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // PagerAdapter's default reports every item unchanged, so notifyDataSetChanged does not
        // rebuild pages that already exist.
        return super.getItemPosition(object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Only a cached panel is updated; a position with no cached view is ignored.
     */
    public void setBottomPlaceholderHeight(int position, int height){
        PaywallPanelBaseView panel = viewCache.get(position);
        if(panel != null) panel.setBottomPlaceholderHeight(height);
    }

    /**
     * The first non-null sub-panel wins: a model with both coverPanel and videoPanel gives
     * "PANEL_COVER", and one with none gives "PANEL_ERROR". A negative position or an empty panel
     * array gives null.
     */
    public String getItemType(int position) {
        String panelType = null;
        if (position >= 0 && mPanels != null && mPanels.length > 0)
        {
            PaywallEmbeddedModel.PaywallPanelModel panelModel = mPanels[position];
            if (panelModel.coverPanel != null) {
                panelType = "PANEL_COVER";
            }
            else if (panelModel.featurePanel != null) {
                panelType = "PANEL_FEATURE";
            }
            else if (panelModel.listPanel != null) {
                panelType = "PANEL_LIST";
            }
            else if (panelModel.videoPanel != null) {
                panelType = "PANEL_VIDEO";
            }
            else if (panelModel.coverageMapPanel != null) {
                panelType = "PANEL_COVERAGE_MAP";
            }
            else if (panelModel.comparePanel != null) {
                panelType = "PANEL_COMPARE";
            }
            else if (panelModel.purchaseOptionsPanel != null) {
                panelType = "PANEL_PURCHASE_OPTIONS";
            }
            else {
                panelType = "PANEL_ERROR";
            }
        }

        return panelType;
    }

    /**
     * Tells every cached view whether it is the one at position; for position 2, only the view
     * keyed 2 gets true and all others get false.
     */
    public void notifyVisibility(int position) {
        boolean isVisible;
        for (Map.Entry<Integer, PaywallPanelBaseView> entry : viewCache.entrySet())
        {
           // The Integer key is unboxed, so this compares numbers rather than references.
           isVisible = entry.getKey() == position;
            entry.getValue().onGotVisible(isVisible);
        }
    }
}
