/*
 * Shows a shop section title as a list row: the constructor inflates listitem_shop_title and finds
 * its text view, and update copies the model's title into it.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.models.ShopTitleModel;
import com.normetia.viewranger.android.R;

public class ShopTitleView extends AbstractModelView<ShopTitleModel> {

    private TextView mText;

    public ShopTitleView(Context ctx, ViewGroup parent) {
        super(ctx, parent, LayoutInflater.from(ctx).inflate(com.normetia.viewranger.android.R.layout.listitem_shop_title, parent, false));

        mText = (TextView)itemView.findViewById(R.id.text);
    }

    @Override
    protected void update(ShopTitleModel shopTitleModel, Object handle) {
        // Unlike the product row there is no null check, so a null model throws
        // NullPointerException here.
        mText.setText(shopTitleModel.getTitle());
    }
}
