/*
 * Shows the curated groups of a RouteCollectionPager in the same two-column scrolling list,
 * filling a RoutesAdapterCuratedGroup page by page. setGroup registers a page listener that writes
 * results into the adapter: page 1 replaces the whole list, and later pages go to slots whose
 * offset comes from the default page size. onCreateView creates the adapter and starts the first
 * page load only when a group is set, and it builds the view again whenever the view or the
 * adapter is missing. Items of view type 3 span both columns, and onDestroyView detaches the view
 * so that a later onCreateView can reuse it.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RouteCollectionPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.RecyclerViewMarginDecoration;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.ui.views.PassingRecyclerView;

import java.util.ArrayList;

import rx.functions.Action1;

public class RoutesFragmentCuratedGroup extends Fragment {

    private View mView;
    private PassingRecyclerView mRecyclerView;
    private GridLayoutManager mManager;
    private RoutesAdapterCuratedGroup mAdapter;
    private RoutesGroup mGroup;

    public static RoutesFragmentCuratedGroup newInstance(RoutesGroup group, boolean canReduce) {
        RoutesFragmentCuratedGroup frag = new RoutesFragmentCuratedGroup();
        frag.setGroup(group);
        Bundle bundle = new Bundle();
        bundle.putBoolean("canReduce", canReduce);
        frag.setArguments(bundle);
        return frag;
    }

    public void setGroup(RoutesGroup group) {
        // The cast requires the group's pager to be a RouteCollectionPager; any other pager throws
        // a ClassCastException here.
        final RouteCollectionPager pager = (RouteCollectionPager) group.getPager();
        // The listener is registered before onCreateView calls loadFirstPage, so that the first
        // page's result reaches it and finds the adapter.
        pager.setPageListener(new RouteCollectionPager.PageListener() {
            @Override
            public void pageLoaded(int page, ArrayList<Group> res) {
                // The first page replaces the adapter's whole list rather than filling slots.
                if (page == 1) {
                    mAdapter.setGroups(res);
                    mAdapter.notifyDataSetChanged();
                }

                if (page > 1)
                    for (int i=0 ; i<res.size() ; i++) {
                        // Slots start at (page - 1) * default page size, e.g. with a page size of
                        // 20, page 3 writes res[0..] into slots 40, 41, and so on.
                        int index = (page - 1) * pager.mPaging.getDefaultPageSize();
                        mAdapter.setGroupAtIndex(index + i, res.get(i));
                        mAdapter.notifyItemChanged(index + i);
                    }

                // A full refresh follows the per-item notifications for every page.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void errorLoading() { }
        });

        mGroup = group;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Checking mAdapter as well as mView means a view built while no group was set is built
        // again with an adapter on a later call.
        if (mView == null || mAdapter == null) {
            final boolean canReduce = getArguments().getBoolean("canReduce", false);
            mView = inflater.inflate(R.layout.fragment_inspiration_routes, container, false);
            mRecyclerView = (PassingRecyclerView) mView.findViewById(R.id.passing_recycler);
            mManager = new GridLayoutManager(getActivity(), 2);
            final RecyclerViewMarginDecoration decoration = new RecyclerViewMarginDecoration(getActivity(), 2);
            // A custom lookup is used instead of the decoration's own, so that view type 3 can
            // take both columns while all other items keep the decoration's sizes.
            mManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // items of view type 3 take the full row
                    if (mAdapter.getItemViewType(position) == 3)
                        return 2;
                    else
                        return decoration.getSpaceSize(position);
                }
            });
            mRecyclerView.setLayoutManager(mManager);
            mRecyclerView.addItemDecoration(decoration);

            mRecyclerView.setOnScrollListener(new PassingRecyclerView.OnScrollListener() {
                @Override
                public void onScrollChanged() {
                    if (getActivity()!=null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).getMainMap().setMapOffsetY(mRecyclerView.getPassViewOffset() / 2);
                    }
                }
            });

            // With no group, no adapter is set, and mAdapter stays null until a later onCreateView
            // finds a group.
            if (mGroup != null) {
                mAdapter = new RoutesAdapterCuratedGroup((RouteCollectionPager) mGroup.getPager(), mRecyclerView, canReduce);
                mRecyclerView.setAdapter(mAdapter);
                // The load starts only after mAdapter exists, so the page listener's calls to the
                // adapter reach a real object.
                if (mGroup.getPager().shouldLoadPage(1))
                    mGroup.getPager().loadFirstPage();
            }

            ViewHelper.getOnceTreeObservable(mRecyclerView).subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    if (canReduce)
                        mRecyclerView.anchorImmediate();
                    else
                        mRecyclerView.expandImmediate();
                }
            });
        } else {
            // The reused view may still be attached to an earlier parent, and Android rejects
            // adding a view that already has one.
            if (container != null)
                container.removeView(mView);
            if (mView.getParent() != null)
                ((ViewGroup)mView.getParent()).removeView(mView);
        }

        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mAdapter exists only after onCreateView has run with a group set, hence the check.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public RoutesGroup getGroup() {
        return mGroup;
    }

    @Override
    public void onDestroyView() {
        // Clears every child of the parent, not just mView, so the kept view has no parent when
        // onCreateView returns it again.
        if (mView!=null && mView.getParent()!=null)
        ((ViewGroup)mView.getParent()).removeAllViews();
        super.onDestroyView();
    }

}
