/*
 * One shop row with a field per item type; getItem picks the item to use.
 */
package com.normetia.viewranger.network.api.models.shop;

public class ShopApiRowModel {

    public ShopApiFolderModel Folder = null;
    public ShopApiBannerModel Banner = null;
    public ShopApiProductModel Product = null;
    public ShopApiCreditPackModel CreditPack = null;
    public ShopApiMessageModel Message = null;

    /**
     * Checks folder, banner, product, credit pack, then message, so if several are set the earlier
     * one wins. Returns null when none is set.
     */
    public AbstractShopApiItemModel getItem() {
        if (Folder != null) return Folder;
        if (Banner != null) return Banner;
        if (Product != null) return Product;
        if (CreditPack != null) return CreditPack;
        if (Message != null) return Message;
        return null;
    }

}
