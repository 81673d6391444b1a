/*
 * Builds a paged list of the users a profile follows (type 0) or of its followers (type 1), shows
 * the list's length in a text view, and opens the list in a dialog when a button is tapped.
 * loadFirstPage fetches page 1, creates the shared Paging state and fills the adapter with page
 * 1's users followed by empty placeholder users for every later page. The adapter asks for further
 * pages through its listener, which calls loadPage, and each fetched page overwrites its
 * placeholders in place. paging is only assigned once a first page with a user list arrives, so
 * loadPage depends on loadFirstPage having succeeded before it.
 */
package com.normetia.viewranger.ui.main.tabs.profile.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.Paging;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.profile.ProfileDetailsPersonsAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FollowHandler {
    private MaterialDialog mDialog;

    private ProgressBarManager mProgress;

    private ProfileDetailsPersonsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private Context mContext;

    private String mUserId;
    /**
     * 0 selects following and 1 followers for the requests; the dialog title treats any non-zero
     * value as followers.
     */
    private int mType;
    private TextView mTextView;

    /**
     * Null until a first-page response with a non-null user list arrives; loadPage dereferences it
     * without a check.
     */
    private Paging paging;

    public FollowHandler(final Context context, View parent, int buttonId, int textViewId, String userId, int type,
                         ProgressBarManager progressBarManager) {
        mType = type;
        mUserId = userId;
        mContext = context;
        mProgress = progressBarManager;

        // The one adapter lives as long as this handler, so pages already loaded stay in place
        // each time the dialog is opened again.
        mAdapter = new ProfileDetailsPersonsAdapter(new ProfileDetailsPersonsAdapter.PersonAdapterListener() {
            @Override
            public void loadPage(int page) {
                FollowHandler.this.loadPage(page);
            }

            @Override
            public void itemClicked(User user) {
                Intent intent = ProfileActivity.createIntent(mContext, user.id, false, user);
                // mDialog is assigned when the dialog is shown, and the dialog is closed before
                // the profile screen starts.
                mDialog.dismiss();
                mContext.startActivity(intent);
            }
        });
        parent.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When showIfNecessary returns true, the tap ends here and no list is opened.
                if (context instanceof Activity && FeatureNeedsNetworkDialog.showIfNecessary((Activity) context)) {
                    return;
                }
                // An empty list, for example a profile with no such users, opens no dialog.
                if (mAdapter.getUsers().size() <= 0) {
                    return;
                }

                // Each tap builds a new RecyclerView and dialog over the same adapter.
                mRecyclerView = new RecyclerView(mContext);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                mRecyclerView.setAdapter(mAdapter);

                MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
                builder.title(mType == 0 ? R.string.MA_FollowingTitle : R.string.MA_FollowersTitle);
                builder.customView(mRecyclerView, false);
                builder.positiveText(R.string.dialog_button_close);
                mDialog = builder.show();
            }
        });

        mTextView = (TextView) parent.findViewById(textViewId);
    }

    public void loadFirstPage() {
        if (mProgress != null) {
            mProgress.addRequest();
        }
        getObservable(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
            @Override
            public void call(EmbeddedResponse embeddedResponse) {
                if (mProgress != null) {
                    mProgress.removeRequest();
                }

                // A null user list leaves the earlier paging and adapter contents unchanged.
                if (getUsers(embeddedResponse) == null) {
                    return;
                }

                paging = new Paging(embeddedResponse.page_count, embeddedResponse.page_size,
                        embeddedResponse.total_items);
                paging.setPageLoaded(1);
                ArrayList<User> items = new ArrayList<>();
                for (User user : getUsers(embeddedResponse)) {
                    user.page = 1;
                    items.add(user);
                }
                // Example: with page_count 3, and Paging reporting 20 for page 2 and 5 for page 3,
                // a first page of 20 users gives 20 + 20 + 5 = 45 entries.
                for (int i = 2; i <= embeddedResponse.page_count; ++i) {
                    // placeholder items for the pages that are not loaded yet
                    for (int j = 0; j < paging.getPageSize(i); ++j) {
                        User u = new User();
                        u.page = i;
                        items.add(u);
                    }
                }
                mAdapter.setPaging(paging);
                mAdapter.setUsers(items);
                // The count shown is the list length including placeholders, so it comes from the
                // page sizes rather than total_items.
                mTextView.setText(items.size() + "");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    public void loadPage(final int page) {
        // The Paging state decides whether a page still needs fetching, so a page that is loading
        // or loaded is not requested twice.
        if (!paging.shouldLoadPage(page)) {
            return;
        }

        // The page is marked as loading before the request starts, so requests for it that arrive
        // while this one is pending are turned away.
        paging.setPageLoading(page);
        getObservable(page).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
            @Override
            public void call(EmbeddedResponse embeddedResponse) {
                // The page is marked loaded even when the response has no user list, so its
                // placeholders remain.
                paging.setPageLoaded(page);
                if (getUsers(embeddedResponse) == null) {
                    return;
                }

                for (int i = 0; i < getUsers(embeddedResponse).size(); ++i) {
                    getUsers(embeddedResponse).get(i).page = page;
                }

                // We cover the dummy entries with real ones.
                for (int i = 0; i < getUsers(embeddedResponse).size(); ++i) {
                    // Assumes every earlier page has the default size. Example: page 3 with a
                    // default size of 20 puts its first user at index 40.
                    int index = (page - 1) * paging.getDefaultPageSize() + i;
                    mAdapter.getUsers().set(index, getUsers(embeddedResponse).get(i));
                    mAdapter.notifyItemChanged(index);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The page can be asked for again when one of its rows is shown next.
                paging.setPageNotLoaded(page);
            }
        });
    }

    /**
     * A page of following (type 0) or followers (type 1) holds its users under my_following or
     * my_followers.
     */
    private ArrayList<User> getUsers(EmbeddedResponse response) {
        return mType == 0 ? response.getFollowing() : response.getFollowers();
    }

    private Observable<EmbeddedResponse> getObservable(int page) {
        // The literal id "me" uses the own-account endpoints; only page 1 may come from the cache,
        // and later pages always go to the network. Any other id goes through Integer.valueOf,
        // which throws NumberFormatException when the id is not numeric.
        if (mUserId.equals("me")) {
            CacheService.CacheMode cacheMode = page == 1 ?
                    CacheService.CacheMode.CACHE_THEN_NETWORK : CacheService.CacheMode.NETWORK_ONLY;
            if (mType == 0) {
                return UserService.getService().myFollowing(page, cacheMode);
            } else if (mType == 1) {
                return UserService.getService().myFollowers(page, cacheMode);
            }
        } else {
            if (mType == 0) {
                return UserService.getService().userFollowing(Integer.valueOf(mUserId), page, CacheService.CacheMode.CACHE_THEN_NETWORK);
            } else if (mType == 1) {
                return UserService.getService().userFollowers(Integer.valueOf(mUserId), page, CacheService.CacheMode.CACHE_THEN_NETWORK);
            }
        }
        // A type other than 0 or 1 gives an observable that emits no item, so neither success
        // callback runs.
        return Observable.empty();
    }

    /**
     * Redraws the current rows, then fetches page 1 again, which replaces paging and the whole
     * list when it arrives.
     */
    public void reload() {
        mAdapter.notifyDataSetChanged();
        loadFirstPage();
    }
}
