/*
 * Folder shop item that points to a page by id and link; it has no modification observable.
 */
package com.normetia.viewranger.network.api.models.shop;

import rx.Observable;

public class ShopApiFolderModel extends AbstractShopApiItemModel {

    public String name;
    public int pageId;
    public String link;

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
