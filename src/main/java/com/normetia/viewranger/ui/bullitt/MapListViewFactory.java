/*
 * Tells CollectionAdapter which row view to build for each model class. An exact
 * BullittActivationApiProduct class gets a MapListItemView; any other class, subclasses included,
 * gets null.
 */
package com.normetia.viewranger.ui.bullitt;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class MapListViewFactory implements CollectionAdapter.ViewFactory {
    @Override
    public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parent) {

        if (modelClass == BullittService.BullittActivationApiProduct.class) {
            return new MapListItemView<>(context, parent);
        } else {
            return null;
        }
    }
}
