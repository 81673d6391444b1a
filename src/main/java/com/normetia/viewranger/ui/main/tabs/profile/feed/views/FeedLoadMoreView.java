/*
 * Full-width feed row that inflates the load-more list item layout, sized by staggered-grid layout
 * params so it spans the RecyclerView grid; it has no binding or behaviour of its own.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.normetia.viewranger.android.R;

public class FeedLoadMoreView extends LinearLayout
{

    public FeedLoadMoreView(Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.listitem_feeds_load_more, this, true);
        setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }


}
