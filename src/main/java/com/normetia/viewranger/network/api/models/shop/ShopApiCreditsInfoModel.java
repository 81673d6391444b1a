/*
 * Holds the user's credit balance with its text, help text, help link and credits page; its
 * modification observable is null.
 */
package com.normetia.viewranger.network.api.models.shop;

import com.normetia.viewranger.models.ObservableModel;

import rx.Observable;

public class ShopApiCreditsInfoModel implements ObservableModel {

    public String text;
    public String helpText;
    public String helpLink;
    public String creditsPage;
    public double balance;

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
