/*
 * RecyclerView adapter that lists a RoutesGroup's routes below two fixed header rows. Position 0
 * is the pass-through view from the PassingRecyclerView, or an empty zero-height view when passing
 * is off, and position 1 is a light grey spacer one third of the panel height. Routes start at
 * position 2, so route index equals position minus 2. A route without an id is a placeholder, and
 * binding it asks the group to load the page it belongs to, so scrolling to unloaded rows drives
 * paging.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.PassingRecyclerView;

public class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private PassingRecyclerView mPassingView;
    private RoutesGroup mGroup;
    /**
     * Chooses whether row 0 is the shared pass view or an empty view.
     */
    private boolean hasPassingView;

    public RoutesAdapter(PassingRecyclerView routePanelPassingView, boolean hasPassingView) {
        mPassingView = routePanelPassingView;
        this.hasPassingView = hasPassingView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            RouteView v = new RouteView(parent.getContext(),
                    ScreenUtils.isTablet() ? R.layout.listitem_route2_tablet :
                            R.layout.listitem_route2_phone, 0, 0);
            return new GenericHolder(v);
        } else if (viewType == 2) {
            // The spacer height follows the panel, for example a 900 px panel gives a 300 px
            // spacer.
            View v = EmptyView.withHeight(parent.getContext(), mPassingView.getPanelHeight()/3);
            v.setBackgroundColor(0xFFFAFAFA);
            return new GenericHolder(v);
        }

        // Any other view type, which is only row 0 here, becomes the header view.
        View v = hasPassingView? mPassingView.getPassView() :
                EmptyView.withHeight(parent.getContext(), 0);
        return new GenericHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position == 0) {
            // Touching the header disables the passing view; returning false leaves the event free
            // for other handlers.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mPassingView.setEnabled(false);
                    return false;
                }
            });
        } else if (position > 1) {
            // Rows are shifted by the two header rows, so position 5 shows route 3.
            final RouteInfo info = mGroup.getRoutes().get(position - 2);
            final RouteView view = (RouteView) ((GenericHolder) holder).itemView;
            if (info.getId() != null) {
                // A Show event is logged every time the row is bound, so scrolling back to it logs
                // it again; the row number is zero-based.
                Analytics.logEvent(Analytics.Category.VerticalRouteList, Analytics.Action.Show, "Row " + (position - 2));
                view.bindData(info);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read again at click time before the route is opened.
                        if (info.getId() != null) {
                            Analytics.logEvent(Analytics.Category.VerticalRouteList, Analytics.Action.Press, "Row " + (position - 2),
                                    info.getId(), null);
                            IntentHelper.showRoute(view.getContext(), info.getId());
                        }
                    }
                });
            } else {
                view.loadPlaceholder();
                // The placeholder's page number decides which page the group requests.
                mGroup.loadPage(info.getPage());
            }
        }
    }

    public void setGroup(RoutesGroup group) {
        // Setting the group does not notify the adapter, so the caller must refresh the list.
        mGroup = group;
    }

    @Override
    public int getItemCount() {
        if (mGroup == null || mGroup.getRoutes() == null)
            return 1; //panel top place holder
        // For example 30 routes give 32 rows.
        return mGroup.getRoutes().size() + 2; //+2 - for placeholder and padding
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0; //top placeholder where the collapse panel overlays
        else if (position == 1)
            return 2; //This is for the empty bar
        // Every position from 2 on is a route row, whether loaded or a placeholder.
        return 1; //item route representation
    }
}
