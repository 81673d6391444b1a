/*
 * Holds one error message that the shop list hands to an error row for display. The message is set
 * only in the constructor, and no setter exists.
 */
package com.normetia.viewranger.ui.shop.models;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.utils.ErrorUtils;

import rx.Observable;

public class ShopErrorModel implements ObservableModel {
    private ErrorUtils.ErrorMessage mErrorMessage;

    public ShopErrorModel(ErrorUtils.ErrorMessage errorMessage) {
        mErrorMessage = errorMessage;
    }

    public ErrorUtils.ErrorMessage getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }
}
