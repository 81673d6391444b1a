/*
 * Displays a shop error row by creating an ErrorView in code rather than inflating a layout.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.models.ShopErrorModel;
import com.normetia.viewranger.ui.views.ErrorView;

public class ShopErrorView extends AbstractModelView<ShopErrorModel>
{
    public ShopErrorView(Context context, ViewGroup parent) {
        super(context, parent, new ErrorView(context));
    }

    /**
     * itemView is cast back to the ErrorView built in the constructor, which then receives the
     * model's message.
     */
    @Override
    protected void update(ShopErrorModel modelObject, Object extraData) {
        ((ErrorView) itemView).setError(modelObject.getErrorMessage());
    }
}
