/*
 * Holds one store product's details as plain strings, plus the raw Google Play JSON when one was
 * stored, and getPriceInformation builds a PriceInformation from them.
 */
package com.normetia.viewranger.billing;

import org.json.JSONObject;

public class VRSkuDetails {
    String mItemType;
    String mSku;
    String mTitle;
    String mPrice;
    String mDescription;
    String mJson;
    
    public VRSkuDetails(String itemType, String sku, String title, String price, String description) {
        mItemType = itemType;
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }
    
    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getJson() {
        return mJson;
    }
    
    @Override
    public String toString() {
        return String.format("SkuDetails: type = %s, SKU = %s, title = %s, price = %s, description = %s", mItemType, mSku, mTitle, mPrice, mDescription);
    }

    /**
     * Only keys that are present set fields. Value and currency need both the micros amount and
     * the currency code, so price_amount_micros 4990000 with EUR gives value 4.99 and currency
     * EUR.
     */
    public PriceInformation getPriceInformation() {
        PriceInformation priceInformation = new PriceInformation();
        try {
            JSONObject json = new JSONObject(getJson());
            if (json.has("introductoryPriceAmountMicros")) {
                priceInformation.introductoryPrice = json.getDouble("introductoryPriceAmountMicros");
            }
            if (json.has("introductoryPrice")) {
                priceInformation.displayIntroductoryPrice = json.getString("introductoryPrice");
            }

            if (json.has("price")) {
                priceInformation.display = json.getString("price");
            }
            if (json.has("price_amount_micros") && json.has("price_currency_code")) {
                priceInformation.value = json.getDouble("price_amount_micros") / 1E06;
                priceInformation.currency = json.getString("price_currency_code");
            }
        } catch (Exception ignored) {
            // bad structure for google play, use default amazon price
        }

        // Without usable JSON, as for AmazonBilling products, nothing is read from it, so display
        // falls back to the plain price string and the result stays incomplete.
        if (priceInformation.display == null) {
            priceInformation.display = getPrice();
        }

        return priceInformation;
    }

}
