/*
 * Shows a shop folder row whose tap opens another ShopActivity for the folder's page id, started
 * for result with request code 1. The click listener is installed once in the constructor and
 * reads mModel when the tap happens, so rebinding only has to replace that field.
 */
package com.normetia.viewranger.ui.shop.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.network.api.models.shop.ShopApiFolderModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.android.R;

public class ShopFolderView extends AbstractModelView<ShopApiFolderModel> {
    TextView mText;
    /**
     * Holds the last bound folder. Until the first update it is null, and taps are ignored.
     */
    ShopApiFolderModel mModel;

    public ShopFolderView(final Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context)
                .inflate(com.normetia.viewranger.android.R.layout.listitem_shop_folder, parent, false));

        mText = (TextView) itemView.findViewById(R.id.text);

        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModel != null) {
                    Intent i = ShopActivity.createIntent(context, mModel.pageId);
                    ((Activity) getContext()).startActivityForResult(i, 1);
                }
            }
        });
    }

    @Override
    protected void update(ShopApiFolderModel model, Object extraData) {
        mModel = model;
        mText.setText(model.name);
    }
}
