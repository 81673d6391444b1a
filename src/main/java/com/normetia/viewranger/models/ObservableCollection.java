/*
 * An indexed, observable list of models that also reports whether it is still loading.
 */
package com.normetia.viewranger.models;

public interface ObservableCollection<T extends ObservableModel> extends ObservableModel {
    int size();
    T get(int i);
    boolean isLoading();
}
