/*
 * Plain text message row in the shop, with no modification observable.
 */
package com.normetia.viewranger.network.api.models.shop;

import rx.Observable;

public class ShopApiMessageModel extends AbstractShopApiItemModel {

    public String text;

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
