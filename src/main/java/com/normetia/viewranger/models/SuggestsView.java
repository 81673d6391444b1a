/*
 * Lets a model offer a factory that builds the list-item view used to display it, from a context
 * and a parent ViewGroup.
 */
package com.normetia.viewranger.models;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;

public interface SuggestsView {
    public interface Factory {
        AbstractModelView getView(final Context context, final ViewGroup parent);
    }
    Factory getViewSuggestion();
}
