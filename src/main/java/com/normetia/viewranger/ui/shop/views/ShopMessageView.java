/*
 * Displays a plain text message row in the shop list, with one TextView inflated from the message
 * layout.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.network.api.models.shop.ShopApiMessageModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.android.R;

public class ShopMessageView extends AbstractModelView<ShopApiMessageModel> {
    private TextView mText;

    public ShopMessageView(Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context)
                .inflate(com.normetia.viewranger.android.R.layout.listitem_shop_message, parent, false));

        mText = (TextView) itemView.findViewById(R.id.text);
    }

    @Override
    protected void update(ShopApiMessageModel model, Object extraData) {
        // The model must be non-null, because its text is read directly without a check.
        mText.setText(model.text);
    }
}
