/*
 * Base for shop items read from the API that works out a price to show and puts it into text.
 * getPrice prefers the price in the attached sku details and otherwise builds one from the API
 * price model. Only credit-pack and product subclasses carry that model. replacePricePlaceholder
 * uses the result. Subclasses supply the modification observable and may override needsBilling.
 */
package com.normetia.viewranger.network.api.models.shop;

import com.normetia.viewranger.billing.PriceInformation;
import com.normetia.viewranger.billing.VRSkuDetails;
import com.normetia.viewranger.models.ObservableModel;

import rx.Observable;

public abstract class AbstractShopApiItemModel implements ObservableModel {

    public String appstoreProductId;

    public VRSkuDetails mSkuDetails;

    public PriceInformation getPrice() {
        // Sku details are optional; without them the price sent by the API is used, if any.
        PriceInformation priceInformation = null;

        if (mSkuDetails != null)
            priceInformation = mSkuDetails.getPriceInformation();

        if (priceInformation == null)
            priceInformation = getFallbackPrice();

        return priceInformation;
    }

    /**
     * Only credit packs and products have a price field. For any other subclass, or when that
     * field is null, this returns null. The formatted string becomes the display text and the
     * numeric price becomes the value.
     */
    private PriceInformation getFallbackPrice() {
        ShopApiPriceModel priceModel = null;

        if (this instanceof ShopApiCreditPackModel)
            priceModel = ((ShopApiCreditPackModel)this).price;
        else if (this instanceof ShopApiProductModel)
            priceModel = ((ShopApiProductModel)this).price;

        PriceInformation priceInformation = null;

        if (priceModel != null) {
            priceInformation = new PriceInformation();
            priceInformation.display = priceModel.formatted;
            priceInformation.currency = priceModel.currency;
            priceInformation.value = priceModel.price;
        }
        return priceInformation;
    }


    public String replacePricePlaceholder(String text) {
        PriceInformation priceInformation = getPrice();

        if (priceInformation == null || priceInformation.display == null) {
            // With nothing to show, both placeholders are removed so no format token is left in
            // the text.
            return text.replace("%1s", "").replace("%2s", "");
        }

        // %2s is always removed. For example, "Buy %1s%2s" with display "£4.99" gives "Buy £4.99".
        return text.replace("%1s", priceInformation.display).replace("%2s", "");
    }

    /**
     * Base default; credit packs override it to return true.
     */
    public boolean needsBilling() {
        return false;
    }

    @Override
    public abstract Observable<Object> getModificationObservable();

}
