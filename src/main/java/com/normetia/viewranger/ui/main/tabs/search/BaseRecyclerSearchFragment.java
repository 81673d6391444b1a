package com.normetia.viewranger.ui.main.tabs.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;

/**
 * Base of the search tab's result pages: one list of results under the search tab's shared
 * progress bar. The view is built once and handed back again when the fragment's view is
 * recreated, so the results survive switching between the pages.
 */
public abstract class BaseRecyclerSearchFragment extends Fragment {

    protected View mView;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected ProgressBarManager mProgress;

    /**
     * True while a search request is pending.
     */
    protected boolean isSearching = false;

    /**
     * True once a search has answered, so an empty list shows "no results" instead of the hint.
     */
    protected boolean hasSearched = false;

    /**
     * The search tab's progress bar; set before the page is shown.
     */
    public void setProgress(ProgressBarManager progress) {
        mProgress = progress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mRecyclerView = new RecyclerView(inflater.getContext());
            mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mLayoutManager = new LinearLayoutManager(inflater.getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mView = mRecyclerView;
        } else if (mView.getParent() != null) {
            // a view can have one parent only
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }
}
