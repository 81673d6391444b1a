/*
 * Shows another user's remote routes in a RecyclerView, fed by a ProfileRoutesPager. While mRoutes
 * is null the list is a single progress-wheel item, and once page 1 arrives it holds one entry per
 * route plus a trailing spacer. Entries without an id are shown as placeholders, and binding one
 * asks the pager for the page stored on it, whose results are written over those positions in
 * mRoutes. update() restarts this from page 1.
 */
package com.normetia.viewranger.ui.main.tabs.profile.routes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GalleryPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileRoutesRemoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    boolean mReduced = false;
    private Activity mActivity;
    private ProgressBarManager mProgressManager;
    private ProfileRoutesPager pager;
    /**
     * Null means nothing has loaded yet and produces the single loading item; getItemCount and
     * getItemViewType both depend on this.
     */
    private List<RouteInfo> mRoutes;
    private String mUserId;

    public ProfileRoutesRemoteAdapter(Activity activity, String userId) {
        mActivity = activity;
        mUserId = userId;

        mProgressManager = new ProgressBarManager(new ProgressBar(activity));
        pager = new ProfileRoutesPager(mUserId, mProgressManager);

        pager.setPageListener(new GalleryPager.PageListener() {
            @Override
            public void pageLoaded(int page, ArrayList<RouteInfo> routes) {
                if (mRoutes == null) {
                    mRoutes = new ArrayList<>();
                }

                // Page 1 replaces the whole list, including any earlier pages, so its size sets
                // how many rows exist.
                if (page == 1) {
                    mRoutes.clear();
                    mRoutes.addAll(routes);
                }

                // later pages replace their placeholder entries
                if (page > 1) {
                    for (int j = 0; j < routes.size(); j++) {
                        // With a page size of 20, route 4 of page 3 lands at index (3 - 1) * 20 +
                        // 4 = 44; that slot must already exist in mRoutes, since set() does not
                        // grow the list.
                        int address = (page - 1) * pager.getPaging().getDefaultPageSize() + j;
                        mRoutes.set(address, routes.get(j));
                    }
                }

                notifyDataSetChanged();
            }

            @Override
            public void errorLoading() {

            }
        });
    }

    public void setReduced(boolean reduced) {
        mReduced = reduced;
        notifyDataSetChanged();
    }

    public boolean getReduced() {
        return mReduced;
    }

    public void update() {
        // Dropping the list first switches the view to the loading item, and the first page
        // arrives later on the main thread and refills it through pageLoaded.
        mRoutes = null;
        pager.loadFirstPage();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // View types are 1 and 2 for full and compact route rows, 3 for the bottom spacer and 4
        // for the loading wheel, and they must match getItemViewType.
        if (viewType == 3) {
            int height = ScreenUtils.dp(52);
            View emptyView = EmptyView.withHeight(parent.getContext(), height);
            return new GenericHolder(emptyView, viewType);
        } else if (viewType == 1) {
            RouteView view = new RouteView(parent.getContext(), R.layout.listitem_route, 0, 0, false);
            return new GenericHolder(view, viewType);

        } else if (viewType == 2) {
            RouteView view = new RouteView(parent.getContext(), R.layout.listitem_route, 0, 0, true);
            return new GenericHolder(view, viewType);

        } else if (viewType == 4) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View round = inflater.inflate(R.layout.listitem_progresswheel, parent, false);
            return new GenericHolder(round, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final GenericHolder genericHolder = (GenericHolder) holder;
        if (genericHolder.mType == 1 || genericHolder.mType == 2) {
            final RouteInfo info = mRoutes.get(position);
            // A null id marks an entry that is not loaded yet.
            if (info.getId() != null) {
                ((RouteView) genericHolder.itemView).bindData(info);

                genericHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.showRoute(mActivity, info.getId());
                    }
                });
            } else {
                ((RouteView) genericHolder.itemView).loadPlaceholder();
                // Binding a placeholder requests its page, and loadPage's shouldLoadPage check
                // decides whether a request is sent, so repeated binds from the same page all pass
                // through that check.
                pager.loadPage(info.getPage());
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // While nothing is loaded the only position is the loading wheel, since getItemCount
        // reports one.
        if (mRoutes == null) return 4;

        if (position == getItemCount() - 1) {
            return 3;
        }

        return mReduced ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        // The extra item is the bottom spacer, so an empty loaded list still shows the spacer
        // alone.
        return mRoutes == null ? 1 : mRoutes.size() + 1;
    }

    public int getRouteCount() {
        // Counts only routes, without the spacer or the loading item.
        return mRoutes == null ? 0 : mRoutes.size();

    }

    public boolean isLoading() {
        // True while the progress manager still counts an unanswered request from the pager.
        return (mProgressManager.getRequestsCount() > 0);
    }
}
