/*
 * Runs a paged keyword search for routes and shows the results in a two-column grid through
 * RoutesResultsAdapter. The adapter's footer drives loading: whenever a LoadMoreView row attaches
 * to the window and no request is running, the next page is requested. Because a fresh adapter
 * starts with that footer, the first page loads as soon as the list is laid out. Responses arrive
 * on the main thread and set the adapter's models and status flags. The page, loading and
 * noMoreResults fields are shared between the attach listener and the response callbacks to
 * prevent duplicate or needless requests.
 */
package com.normetia.viewranger.ui.search.results;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RoutesResponse;
import com.normetia.viewranger.ui.utils.RecyclerViewMarginDecoration;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RoutesResultsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RoutesResultsAdapter mAdapter;
    private String searchString;
    private int page = 1;
    private int totalResultsCount;
    private boolean noMoreResults;
    private boolean loading;

    public static RoutesResultsFragment newInstance(String searchString) {
        RoutesResultsFragment fragment = new RoutesResultsFragment();
        Bundle args = new Bundle();
        args.putString("searchString", searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the search string stored by newInstance.
        searchString = getArguments().getString("searchString");
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        RecyclerViewMarginDecoration decoration = new RecyclerViewMarginDecoration(getContext(), 0);
        // Route rows take their span from the decoration; footer rows take both columns so status
        // rows run full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mAdapter.getItemViewType(position) == 11) {
                    return decoration.getSpaceSize(position);
                } else {
                    return 2;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(decoration);
        mAdapter = new RoutesResultsAdapter(getContext(), mRecyclerView, searchString);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (!noMoreResults && !loading && view instanceof RoutesResultsAdapter.LoadMoreView) {
                    loadNextResultsPage(page);
                } else if (noMoreResults) {
                    noMoreResults = false;
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });
        return view;
    }

    private void loadNextResultsPage(final int pageCount) {
        if (MiscUtils.isNetworkConnected()) {
            // Clearing the old status flags first leaves load-more as the footer while the request
            // runs.
            mAdapter.setHasConnectionError(false);
            mAdapter.setHasError(false);
            mAdapter.setCanLoadMore(true);
            mAdapter.setHasNoResults(false);
            noMoreResults = false;
            // Set before the request is made, so further footer attachments do not start a second
            // request.
            loading = true;
            // observeOn delivers the callbacks on the main thread, where adapter and view changes
            // belong.
            RoutesService.getService().searchRoutesKeywords(pageCount, searchString).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RoutesResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    loading = false;
                    e.printStackTrace();
                    // hasError outranks canLoadMore in the footer, so the error row replaces the
                    // load-more row even though canLoadMore stays on.
                    mAdapter.setHasError(true);
                }

                @Override
                public void onNext(RoutesResponse routesResponse) {
                    loading = false;
                    // A null or empty page shows the no-results footer and stops paging.
                    if (routesResponse == null || routesResponse.getRoutes() == null || routesResponse.getRoutes().size() == 0) {
                        mAdapter.setHasNoResults(true);
                        mAdapter.setCanLoadMore(false);
                        noMoreResults = true;
                        return;
                    }
                    // page advances only after a non-empty response, so after a failure the same
                    // page number is requested again.
                    page++;
                    if (pageCount == 1) {
                        // The total from the first page is kept for the stop check on later pages.
                        totalResultsCount = routesResponse.total_items;
                        mAdapter.setModels(routesResponse.getRoutes());
                    } else if (pageCount > 1) {
                        mAdapter.addModels(routesResponse.getRoutes());
                    }
                    // Example: with total_items 45, paging stops once the loaded list holds 45 or
                    // more routes; the load-more footer is removed and noMoreResults is set.
                    if (totalResultsCount <= mAdapter.getModels().size()) {
                        mAdapter.setCanLoadMore(false);
                        noMoreResults = true;
                    }
                }
            });
        } else {
            // When offline, the connection-error footer is shown and no request is made;
            // canLoadMore keeps its value.
            mAdapter.setHasConnectionError(true);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the decoration for item offsets again, so the grid spacing follows the new
        // configuration.
        mRecyclerView.invalidateItemDecorations();
    }
}
