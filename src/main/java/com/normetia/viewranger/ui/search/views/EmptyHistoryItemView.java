/*
 * Supplies a fixed row with no data bound and no click handling, inflated fresh from the empty
 * history layout each time getView is called.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.AbstractModelWithView;

public class EmptyHistoryItemView extends AbstractModelWithView
{
    @Override
    protected View getView(Context context, ViewGroup container)
    {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_search_empty_history, container, false);

        return view;
    }
}
