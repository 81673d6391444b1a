/*
 * Builds an error row whose retry text, when tapped, asks the hosting search screen to retry.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.ui.search.SearchActivity;

public class ErrorItemView extends AbstractModelWithView
{
    private TextView mRetry;
    @Override
    protected View getView(Context context, ViewGroup container)
    {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listitem_suggestions_error_view, container, false);

        // The listener is attached on every inflation, so each new row gets its own handler.
        mRetry = (TextView) view.findViewById(R.id.retry);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SearchActivity)context).retry();
            }
        });

        return view;
    }
}
