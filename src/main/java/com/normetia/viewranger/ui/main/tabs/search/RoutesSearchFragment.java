/*
 * Shows route search results in a two-column grid fed page by page from a RoutesSearchPager.
 * search() marks a search in progress and asks the pager for page 1. The pager's page listener
 * then either replaces the result list with page 1 or writes a later page into its slots, and the
 * adapter redraws. Entries without an id are placeholders: binding one asks the pager for that
 * entry's page. When the list is empty and no search is running, the grid shows one row instead: a
 * search hint before the first search, or a no-results message after it.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GalleryPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.RecyclerViewSpacesDecoration;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

public class RoutesSearchFragment extends BaseRecyclerSearchFragment {

    private RoutesSearchPager mPager;
    private RoutesListAdapter mAdapter;
    /**
     * Shared by the page listener, the adapter and the item decoration; its order and size define
     * the grid positions.
     */
    private ArrayList<RouteInfo> mResult = new ArrayList<>();

    public static RoutesSearchFragment newInstance() {
        RoutesSearchFragment fragment = new RoutesSearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Runs only on the first onCreateView for this instance; later calls keep the existing
        // pager, adapter and results.
        if (mAdapter == null) {
            mPager = new RoutesSearchPager(mProgress);
            mPager.setPageListener(new GalleryPager.PageListener() {

                @Override
                public void pageLoaded(int page, final ArrayList<RouteInfo> routeInfos) {
                    // A later page arriving before page 1 of a new search belongs to the
                    // previous search and is dropped.
                    if (page > 1 && isSearching) {
                        return;
                    }
                    isSearching = false;
                    hasSearched = true;
                    if (page == 1) {
                        mResult.clear();
                        mResult.addAll(routeInfos);
                        // Re-attaching the adapter makes the RecyclerView discard the views it
                        // holds for the previous results and rebuild them.
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    // set only replaces existing entries, so the page-1 list must already hold an
                    // entry at every index a later page covers. With a page size of 20, the first
                    // route of page 3 goes to index (3-1)*20+0 = 40.
                    if (page > 1) {
                        for (int i = 0; i < routeInfos.size(); i++) {
                            int index = (page-1) * mPager.getPaging().getDefaultPageSize() + i;
                            mResult.set(index, routeInfos.get(i));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void errorLoading() {

                }
            });

            mAdapter = new RoutesListAdapter();

            // The third spacing value grows from small to large padding on tablets.
            RecyclerViewSpacesDecoration decoration = new RecyclerViewSpacesDecoration(getActivity(),
                    (int) getResources().getDimension(R.dimen.small_padding),
                    (int) getResources().getDimension(R.dimen.small_padding),
                    (int) getResources().getDimension(
                            ScreenUtils.isTablet() ? R.dimen.large_padding : R.dimen.small_padding), 0) {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // With no results, the single hint or no-results row gets no spacing.
                    if (mResult == null || mResult.size() == 0) {
                        return;
                    }
                    super.getItemOffsets(outRect, view, parent, state);
                }
            };

            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            // The decoration's span lookup decides how many of the two columns each item takes.
            gridLayoutManager.setSpanSizeLookup(decoration.getSpaceSizeLookup());
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mRecyclerView.addItemDecoration(decoration);
            mRecyclerView.setAdapter(mAdapter);
        }
        return mView;
    }

    public void search(String searchString) {
        // Setting isSearching first does two things: pageLoaded ignores later pages still arriving
        // for the old search, and the adapter reports the real, possibly empty, list instead of
        // the hint row.
        isSearching = true;
        mPager.setSearchString(searchString);
        mPager.loadFirstPage();
    }

    /**
     * Text for the shared search input while route search is selected.
     */
    public String getHint(Context context) {
        return context.getString(R.string.SearchTab_Search_Routes);
    }

    /**
     * View type 0 is a route, 1 is the hint shown before any search, and 2 is the no-results
     * message.
     */
    class RoutesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_hint, parent, false);
                ((TextView)v.findViewById(R.id.text)).setText(
                        getString(R.string.R_Q_SEARCH_FOR_PLACES) + "\n" +
                        getString(R.string.R_Q_SEARCH_FOR_PEOPLE) + "\n" +
                        getString(R.string.R_Q_SEARCH_FOR_COORDINATES)
                );
                return new GenericHolder(v);
            } else if (viewType == 2) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_no_results, parent, false);
                return new GenericHolder(v);
            } else {
                RouteView view = new RouteView(parent.getContext(), R.layout.listitem_route, 0, 0);
                return new GenericHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 0) {
                RouteView view = (RouteView) holder.itemView;
                final RouteInfo info = mResult.get(position);
                // A null id marks a placeholder whose page has not arrived, so the item shows a
                // loading placeholder and asks the pager for the page recorded on the entry.
                if (info.getId() != null) {
                    view.bindData(mResult.get(position));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (info.getId() != null) {
                                IntentHelper.showRoute(view.getContext(), info.getId());
                            }
                        }
                    });
                } else {
                    view.loadPlaceholder();
                    mPager.loadPage(info.getPage());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns one row for the hint or no-results message when there is nothing to show and
            // no search is running. While a search runs, an empty list gives zero rows.
            if ((mResult == null || mResult.size() == 0) && !isSearching) {
                return 1;
            }
            return mResult.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Mirrors getItemCount: the single row becomes no-results once any search has
            // finished, and is the hint before that.
            if ((mResult == null || mResult.size() == 0) && !isSearching) {
                if (hasSearched) {
                    return 2;
                }
                return 1;
            }
            return 0;
        }
    }
}
