/*
 * Holds price information per SKU in two thread-safe maps, one for regular and one for
 * introductory prices.
 */
package com.normetia.viewranger.billing;

import java.util.concurrent.ConcurrentHashMap;

public class Inventory {

    //skuId -> PriceInformation
    ConcurrentHashMap<String, PriceInformation> mPrices;
    ConcurrentHashMap<String, PriceInformation> mIntroPrices;

    public Inventory()
    {
        mPrices = new ConcurrentHashMap<>();
        mIntroPrices = new ConcurrentHashMap<>();
    }
}
