/*
 * Fills a list panel of the subscription prompt with a title and one inflated row per list item,
 * each row with an optional image and text. Rows are added to the featureList layout in item
 * order, and the scroll view is offset below the toolbar using the height from the base class.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.android.R;

public class PaywallListPanelView extends PaywallPanelBaseView {

    private TextView title;
    private LinearLayout list;
    private NestedScrollView mScrollView;

    public PaywallListPanelView(Context context) {
        super(context, com.normetia.viewranger.android.R.layout.paywall_panel_list, "PANEL_LIST");
        title = (TextView) findViewById(R.id.title);
        list = (LinearLayout) findViewById(com.normetia.viewranger.android.R.id.featureList);

        // This requires the scroll view's parent to be a FrameLayout; the top margin leaves room
        // for the status bar and the action bar.
        mScrollView = (NestedScrollView)findViewById(R.id.scrollView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        mScrollView.setLayoutParams(params);
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel newModel) {

        // A null model or a missing list panel leaves every view untouched.
        if (newModel == null || newModel.listPanel == null)
            return;

        if (title != null && newModel.listPanel.title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(newModel.listPanel.title);
        }

        // The list is shown only when it has at least one item; rows are appended, so binding
        // again adds to the earlier rows.
        if (list != null && newModel.listPanel.items != null && newModel.listPanel.items.length > 0){
            list.setVisibility(View.VISIBLE);

            int index = 1;
            PaywallEmbeddedModel.PaywallListPanelModel.PaywallListItemModel[] itemModels = newModel.listPanel.items;
            for (PaywallEmbeddedModel.PaywallListPanelModel.PaywallListItemModel item : itemModels){
                addPoints(item,index);
                index++;
            }
        }
    }

    /**
     * Builds a row from one item and skips null items. The image and the text are each shown only
     * when the item carries them, so a row can end up with neither.
     */
    private void addPoints(PaywallEmbeddedModel.PaywallListPanelModel.PaywallListItemModel model, int index){
        if (model == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a null root and attachToRoot false, layout attributes on the row's root are ignored
        // and the list gives the row default params.
        View view = inflater.inflate(com.normetia.viewranger.android.R.layout.paywall_panel_points, null, false);

        UrlImageView imageView = (UrlImageView)view.findViewById(R.id.image);
        if (imageView != null && model.bullet != null && model.bullet.image != null){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(model.bullet.image);
        }

        TextView textView = (TextView)view.findViewById(R.id.text);
        if (textView != null && model.text != null){
            textView.setVisibility(View.VISIBLE);
            textView.setText(model.text);
        }
        list.addView(view);
    }
}
