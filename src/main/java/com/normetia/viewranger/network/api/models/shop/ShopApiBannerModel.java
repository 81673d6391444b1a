/*
 * Banner shop item with a title, button text, background and deeplink; it returns no modification
 * observable and keeps the base billing default.
 */
package com.normetia.viewranger.network.api.models.shop;

import rx.Observable;

public class ShopApiBannerModel extends AbstractShopApiItemModel {

    public String title;
    public String buttonText;
    public String background;
    public String deeplink;

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
