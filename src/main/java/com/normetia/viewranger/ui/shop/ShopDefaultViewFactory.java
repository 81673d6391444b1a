/*
 * Maps each shop model class to the list item view that renders it, for use by a
 * CollectionAdapter. Classes are compared by exact identity, so a subclass of a listed model gets
 * no view. Only the credit pack view receives the owning fragment.
 */
package com.normetia.viewranger.ui.shop;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.network.api.models.shop.ShopApiBannerModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiCreditPackModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiCreditsInfoModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiFolderModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiMessageModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiProductModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.models.ShopErrorModel;
import com.normetia.viewranger.ui.shop.models.ShopTitleModel;
import com.normetia.viewranger.ui.shop.views.ShopBannerView;
import com.normetia.viewranger.ui.shop.views.ShopCreditPackView;
import com.normetia.viewranger.ui.shop.views.ShopCreditsInfoView;
import com.normetia.viewranger.ui.shop.views.ShopErrorView;
import com.normetia.viewranger.ui.shop.views.ShopFolderView;
import com.normetia.viewranger.ui.shop.views.ShopMessageView;
import com.normetia.viewranger.ui.shop.views.ShopProductView;
import com.normetia.viewranger.ui.shop.views.ShopTitleView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class ShopDefaultViewFactory implements CollectionAdapter.ViewFactory
{

    /**
     * Handed only to credit pack views.
     */
    AbstractShopFragment mFragment;

    public ShopDefaultViewFactory(AbstractShopFragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    public AbstractModelView getModelView( Class modelClass, Context context, ViewGroup parent ) {
        // Uses == on Class objects, so only the exact model class matches and subclasses fall
        // through to null.
        if( modelClass == ShopApiFolderModel.class )
            return new ShopFolderView(context, parent);
        else if( modelClass == ShopApiBannerModel.class )
            return new ShopBannerView( context, parent ) ;
        else if( modelClass == ShopApiCreditsInfoModel.class )
            return new ShopCreditsInfoView( context, parent );
        else if( modelClass == ShopApiProductModel.class )
            return new ShopProductView( context, parent );
        else if( modelClass == ShopApiCreditPackModel.class )
            return new ShopCreditPackView( context, parent, mFragment );
        else if( modelClass == ShopTitleModel.class )
            return new ShopTitleView( context, parent );
        else if( modelClass == ShopApiMessageModel.class)
            return new  ShopMessageView( context,parent );
        else if( modelClass == ShopErrorModel.class)
            return new ShopErrorView(context, parent);

        // Reached for any class not listed above.
        return null;
    }
}
