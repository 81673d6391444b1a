/*
 * Carries one title string for a shop list entry. The title is set only in the constructor.
 */
package com.normetia.viewranger.ui.shop.models;

import com.normetia.viewranger.models.ObservableModel;

import rx.Observable;

public class ShopTitleModel implements ObservableModel {

    private String mTitle;

    public ShopTitleModel(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
