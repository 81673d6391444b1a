/*
 * Feeds a RecyclerView on the profile's local-routes tab with a banner at the top, one row per
 * route download currently held by TaskRunner, then the stored routes, then a fixed-height spacer
 * at the end. setRouteSearchResults copies the search results, collects the running
 * RouteDownloadTaskQueue tasks and drops routes already shown as downloads, and getItemViewType
 * maps each position onto that layout. Each download row has a progress subscription kept per
 * holder, which is replaced on rebind and released on recycle. The choice between compact and full
 * rows is read from and written back to UserSettings.
 */
package com.normetia.viewranger.ui.main.tabs.profile.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.RoutesPersistenceController.RouteDatabaseSearchResult;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.RouteDownloadTaskQueue;
import com.normetia.viewranger.ui.dialog.CancelDownloadDialog;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.route_details_local.RouteDetailsLocalActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileRoutesLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Selects compact rows (view type 2) over full rows (type 1), starting from the saved user
     * setting.
     */
    boolean mReduced = false;
    private Activity mActivity;
    private List<RouteDatabaseSearchResult> mRoutes = new ArrayList<>();
    private List<RouteDownloadTaskQueue> mTasks = new ArrayList<>();
    /**
     * Holds one live progress subscription per bound download row, keyed by its holder so a rebind
     * or recycle can unsubscribe the old one.
     */
    private final Map<RecyclerView.ViewHolder, Subscription> mProgressSubscriptions = new HashMap<>();

    public ProfileRoutesLocalAdapter(Activity activity) {
        mRoutes = new ArrayList<>();
        mActivity = activity;
        mReduced = UserSettings.getInstance().isProfileRoutesReduced();
    }

    public void setReduced(boolean reduced) {
        mReduced = reduced;
        // Rows are rebound with the new view type and then the choice is saved, so the next
        // adapter created starts in the same mode.
        notifyDataSetChanged();
        UserSettings.getInstance().setProfileRoutesReduced(reduced);
    }

    public boolean getReduced() {
        return mReduced;
    }

    public void setRouteSearchResults(List<RouteDatabaseSearchResult> searchResults) {
        if (searchResults != null) {
            // The results are copied so that removing downloading routes below leaves the caller's
            // list untouched.
            mRoutes = new ArrayList<>(searchResults);
        } else {
            mRoutes = new ArrayList<>();
        }

        if (mTasks == null) {
            mTasks = new ArrayList<>();
        }
        // Download rows are rebuilt from scratch on every call, from the tasks the TaskRunner
        // holds at that moment.
        mTasks.clear();

        List<RouteDatabaseSearchResult> searchResultsForRemove = new ArrayList<>();

        // routes that are currently downloading are shown as download items instead
        for (Task task : TaskRunner.getInstance().getTasks()) {
            if (task instanceof RouteDownloadTaskQueue) {
                // Every route download task gets a row, whether or not it matches one of the
                // search results.
                mTasks.add((RouteDownloadTaskQueue) task);
                for (RouteDatabaseSearchResult searchResult : mRoutes) {
                    // A search result is matched to a download by comparing the task route's id
                    // with the result's serverId.
                    if (((RouteDownloadTaskQueue) task).route.getId().equals(searchResult.serverId)) {
                        searchResultsForRemove.add(searchResult);
                    }
                }
            }
        }

        // Removal happens after the loops so that mRoutes is not changed while it is being
        // iterated.
        mRoutes.removeAll(searchResultsForRemove);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // View types are 1 for a full route row, 2 for a compact route row, 3 for the bottom
        // spacer, 4 for a download row and 5 for the banner, and they must match getItemViewType.
        if (viewType == 3) {
            int height = ScreenUtils.dp(52);
            View emptyView = EmptyView.withHeight(parent.getContext(), height);
            return new GenericHolder(emptyView, viewType);
        } else if (viewType == 1) {
            RouteView view = new RouteView(parent.getContext(), R.layout.listitem_route, 0, 0, false);
            return new GenericHolder(view, viewType);
        } else if (viewType == 4) {
            int viewId = R.layout.listitem_route_downloading;
            // On API level 10 a separate download layout is inflated.
            if (Build.VERSION.SDK_INT == 10) {
                viewId = R.layout.listitem_route_downloading_fixed;
            }
            RouteView routeView = new RouteView(parent.getContext(), viewId, 0, 0, false);
            return new GenericHolder(routeView, viewType);

        } else if (viewType == 2) {
            RouteView view = new RouteView(parent.getContext(), R.layout.listitem_route, 0, 0, true);
            return new GenericHolder(view, viewType);
        } else if (viewType == 5) {
            BannerItemView bannerItemView = new BannerItemView(parent.getContext());
            bannerItemView.setUserBannerModel(Analytics.Screen.MyAdventureProfile, Analytics.SourceAction.Routes, null);
            return new GenericHolder(bannerItemView, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GenericHolder genericHolder = (GenericHolder) holder;
        if (genericHolder.mType == 1 || genericHolder.mType == 2) {
            // Route rows follow the banner and the download rows, so the index subtracts both;
            // with 2 downloads, position 3 maps to mRoutes index 0.
            final RouteDatabaseSearchResult route = mRoutes.get(position - mTasks.size() - 1);
            ((RouteView) genericHolder.itemView).bindData(route.poiId);
            genericHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the stored route's local details by its poiId.
                    Intent intent = RouteDetailsLocalActivity.createIntent(mActivity, route.poiId, true);
                    mActivity.startActivity(intent);
                }
            });

        } else if (genericHolder.mType == 4) {
            // Download rows start right after the banner, so position 1 is mTasks index 0.
            final RouteDownloadTaskQueue taskQueue = mTasks.get(position - 1);
            ((RouteView) genericHolder.itemView).bindData(taskQueue.route);
            // Progress is delivered on the main thread because it updates views. A new
            // subscription is made each time this row is bound, replacing the row's previous one.
            releaseProgressSubscription(genericHolder);
            mProgressSubscriptions.put(genericHolder, taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TaskProgress>() {
                @Override
                public void call(TaskProgress taskProgress) {
                    ((RouteView) genericHolder.itemView).updateProgress(taskProgress.progress, taskProgress.title, taskProgress.subTitle);
                }
            }));

            View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button hands the task queue to CancelDownloadDialog rather than
                    // stopping the download here.
                    CancelDownloadDialog.show(genericHolder.itemView.getContext(), taskQueue);
                }
            };

            genericHolder.itemView.findViewById(R.id.cancel).setOnClickListener(cancelOnClickListener);
        }

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops progress updates from reaching a view that is about to show another row.
        releaseProgressSubscription(holder);
        super.onViewRecycled(holder);
    }

    private void releaseProgressSubscription(RecyclerView.ViewHolder holder) {
        // remove returns null for holders that never had a subscription, such as route, banner and
        // spacer rows.
        Subscription subscription = mProgressSubscriptions.remove(holder);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked before the spacer, so with no downloads and no routes the two
        // items are the banner and then the spacer.
        if (position == 0) {
            return 5;
        }

        if (position == getItemCount() - 1) {
            return 3;
        }

        // Positions 1 to mTasks.size() are download rows; with 2 downloads and 3 routes the count
        // is 7, so positions 1 and 2 are downloads, 3 to 5 are routes and 6 is the spacer.
        if (position <= mTasks.size()) {
            return 4;
        }

        return mReduced ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        // The two extra items are the banner and the spacer.
        return mRoutes.size() + mTasks.size() + 1 + 1;
    }
}
