/*
 * Root of a shop page response: a titled page with an id, the user's credits and its sections of
 * rows.
 */
package com.normetia.viewranger.network.api.models.shop;

public class ShopApiModel {

    public ShopPageApiModel ShopPage;

    public static class ShopPageApiModel {

        public String title;
        public Integer pageId;

        public ShopApiCreditsInfoModel userCredits;
        public ShopApiSectionsModel[] sections;
    }

}
