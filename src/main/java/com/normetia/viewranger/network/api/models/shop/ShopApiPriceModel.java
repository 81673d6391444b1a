package com.normetia.viewranger.network.api.models.shop;

/**
 * Price as sent by the shop API. getFallbackPrice copies it into PriceInformation.
 */
public class ShopApiPriceModel {

    public String currency;
    public double price;
    public String formatted; // formatted price, displayed until the formatted price from the
    // sku details is available

}
