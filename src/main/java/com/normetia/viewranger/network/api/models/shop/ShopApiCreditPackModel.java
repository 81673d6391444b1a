/*
 * Credit pack shop item. Its price field feeds the base class's fallback price, and unlike the
 * base default it reports that it needs billing.
 */
package com.normetia.viewranger.network.api.models.shop;

import rx.Observable;

public class ShopApiCreditPackModel extends AbstractShopApiItemModel {

    public String title;
    public String subtitle;
    public String image;
    public ShopApiPriceModel price;
    public String buttonText;

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }

    @Override
    public boolean needsBilling() {
        return true;
    }
}
