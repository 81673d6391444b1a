/*
 * A titled section of a shop page, holding its rows as an array.
 */
package com.normetia.viewranger.network.api.models.shop;

public class ShopApiSectionsModel {
    public String title;
    public ShopApiRowModel[] rows;
}
