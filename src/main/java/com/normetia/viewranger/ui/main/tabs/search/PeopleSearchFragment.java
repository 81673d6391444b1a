/*
 * Runs paged user searches through UserService and feeds the results to PeopleSearchAdapter.
 * search starts at page 1. Scrolling until the load-more row is the last visible row requests the
 * next page, and the error row's retry repeats lastLoadedPage. isSearching stops scroll events
 * from starting overlapping requests, and each request adds one progress request that its response
 * path removes.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.utils.MiscUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PeopleSearchFragment extends BaseRecyclerSearchFragment {

    private PeopleSearchAdapter mAdapter;
    private String mSearch;
    /**
     * Page of the most recent request, whether it succeeded or not; retry reloads it, and
     * scrolling loads the page after it.
     */
    private int lastLoadedPage;

    public static PeopleSearchFragment newInstance() {
        PeopleSearchFragment f = new PeopleSearchFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Setup runs only on the first view creation, so the listeners are not attached twice.
        if (mAdapter == null) {
            mAdapter = new PeopleSearchAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setRetryListener(new PeopleSearchAdapter.OnRetry() {
                @Override
                public void retry() {
                    loadPage(lastLoadedPage, mSearch);
                }
            });
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // onScrolled fires many times per fling; the isSearching check lets only the
                    // first hit on the load-more row start a request. For example, with 20 users
                    // shown, position 20 is the load-more row.
                    int lastItemVisible = mLayoutManager.findLastVisibleItemPosition();
                    if (mAdapter.getItemViewType(lastItemVisible) == 1 && !isSearching) {
                        loadPage(lastLoadedPage + 1, mSearch);
                    }
                }
            });
        }
        return mView;
    }

    public void search(String search) {
        mSearch = search;
        loadPage(1, search);
        MiscUtils.dismissKeyboard(getActivity());
    }

    private void loadPage(final int page, final String text) {
        mProgress.addRequest();
        isSearching = true;
        // Recorded before the request completes, so a failed page can be retried.
        lastLoadedPage = page;
        UserService.getService().search(page, mSearch)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse response) {
                        // The text captured at call time is compared with the current search; if
                        // the user has searched again since, this result is dropped, though its
                        // progress request is still released.
                        if (!text.equals(mSearch)) {
                            mProgress.removeRequest();
                            return;
                        }
                        mAdapter.setHasError(false);
                        mProgress.removeRequest();
                        hasSearched = true;
                        isSearching = false;
                        // More rows exist while this page comes before the last: page 2 of 5 keeps
                        // the load-more row, and page 5 of 5 removes it.
                        mAdapter.setCanLoad(response.page < response.page_count);
                        if (response.total_items == 0) {
                            mAdapter.setUsers(null);
                        }
                        // Page 1 replaces the list so that a new search does not append to the old
                        // one; later pages append.
                        if (response.page == 1) {
                            mAdapter.setUsers(response.getUsers());
                        } else {
                            mAdapter.addUsers(response.getUsers());
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        mProgress.removeRequest();
                        isSearching = false;
                        hasSearched = true;
                        // Shows the error row; isSearching was cleared above, so retry or
                        // scrolling can request again.
                        mAdapter.setHasError(true);
                    }
                });
    }

    public String getHint(Context context) {
        return context.getString(R.string.SearchTab_Search_People);
    }
}
