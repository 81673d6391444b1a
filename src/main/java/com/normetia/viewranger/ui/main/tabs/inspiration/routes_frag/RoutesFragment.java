/*
 * Shows the routes of a RoutesGroup in a two-column PassingRecyclerView grid and shifts the main
 * map as the list scrolls. newInstance passes the group to setGroup, which may start loading page
 * 1 and registers a listener that refreshes the adapter on updates. The canReduce flag travels in
 * the arguments Bundle and picks the list's starting position. onCreateView builds the view
 * hierarchy once, and on later calls returns the same view after detaching it from any old parent.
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
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.RecyclerViewMarginDecoration;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.ui.views.PassingRecyclerView;

import rx.functions.Action1;

public class RoutesFragment extends Fragment {

    private View mView;
    private PassingRecyclerView mRecyclerView;
    private GridLayoutManager mManager;
    private RoutesAdapter mAdapter;
    private RoutesGroup mGroup;

    /**
     * Only canReduce goes into the arguments Bundle; the group is set on the instance directly
     * through setGroup.
     */
    public static RoutesFragment newInstance(RoutesGroup group, boolean canReduce) {
        RoutesFragment frag = new RoutesFragment();
        frag.setGroup(group);
        Bundle bundle = new Bundle();
        bundle.putBoolean("canReduce", canReduce);
        frag.setArguments(bundle);
        return frag;
    }

    public void setGroup(RoutesGroup group) {
        // Loading can start here, before any view exists, so the listener below may fire while
        // mAdapter and mRecyclerView are still null.
        if (group.getPager().shouldLoadPage(1))
            group.getPager().loadFirstPage();
        mGroup = group;
        // The listener is replaced on each setGroup call, and both steps inside it check for null
        // because updates may arrive before onCreateView has run.
        mGroup.setListener(new RoutesGroup.RouteListener() {
            @Override
            public void routesUpdated() {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

                if (mRecyclerView != null)
                    if (mGroup.getPager().shouldLoadPage(2)  ||  mGroup.getPagesCount() <= 1)
                        mRecyclerView.anchorImmediate();


            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built only once and then reused, so returning to this fragment
        // keeps its list and scroll state.
        if (mView == null) {
            final boolean canReduce = getArguments().getBoolean("canReduce", false);
            mView = inflater.inflate(R.layout.fragment_inspiration_routes, container, false);
            mRecyclerView = (PassingRecyclerView) mView.findViewById(R.id.passing_recycler);
            mManager = new GridLayoutManager(getActivity(), 2);
            // The decoration also supplies the span size lookup, so the spacing and the two-column
            // spans follow the same rules.
            RecyclerViewMarginDecoration decoration = new RecyclerViewMarginDecoration(getActivity(), 2);
            mManager.setSpanSizeLookup(decoration.getSpaceSizeLookup());
            mRecyclerView.setLayoutManager(mManager);
            mRecyclerView.addItemDecoration(decoration);
            mAdapter = new RoutesAdapter(mRecyclerView, canReduce);
            mAdapter.setGroup(mGroup);
            mRecyclerView.setOnScrollListener(new PassingRecyclerView.OnScrollListener() {
                @Override
                public void onScrollChanged() {
                    if (getActivity()!=null && getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).getMainMap().setMapOffsetY(mRecyclerView.getPassViewOffset()/2);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);
            // Sets the starting position once, on the event from getOnceTreeObservable: anchored
            // if canReduce, otherwise expanded.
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
            // The reused view may still belong to an earlier parent, and Android rejects adding a
            // view that already has one.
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
        // Rebinds every item so the items pick up resources for the new configuration.
        mAdapter.notifyDataSetChanged();
    }

    public RoutesGroup getGroup() {
        return mGroup;
    }
}
