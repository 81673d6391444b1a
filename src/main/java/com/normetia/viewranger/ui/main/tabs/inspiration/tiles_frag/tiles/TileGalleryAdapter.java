/*
 * Adapter for the cards of one gallery strip: each route of the assigned RoutesGroup becomes a
 * RouteView of the precomputed card width. Loaded routes bind their data, log a Show event and
 * open the route when tapped. Entries without an id are placeholders, and binding one asks the
 * group to load that entry's page, so scrolling drives the paging. setGroup and setPosition are
 * called by the owner before it notifies the adapter.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TileGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RoutesGroup mGroup;
    /**
     * The vertical row is used only in analytics labels; -1 leaves the row label null.
     */
    private int vPosition = -1;
    private int mCardWidth;
    
    public TileGalleryAdapter(boolean rowLayout, int calculatedCardSize) {
      mCardWidth = calculatedCardSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int p) {
        // Tablets and phones use different item layouts, both built at mCardWidth.
        View itemView = new RouteView(viewGroup.getContext(),
                ScreenUtils.isTablet() ? R.layout.listitem_route2_tablet : R.layout.listitem_route2_phone,
                mCardWidth, 0, false, true, null);

        GenericHolder genericHolder = new GenericHolder(itemView);

        return genericHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        final RouteInfo info = mGroup.getRoutes().get(p);
        RouteView view = (RouteView) ((GenericHolder) holder).itemView;

        // A null id marks a route that has not been fetched yet.
        if (info.getId() != null) {
            final String groupId = mGroup.getGroup().getContent() != null ? mGroup.getGroup().getContent().id : null;
            final String vrow = vPosition >= 0 ? "vrow: " + (vPosition) : null;
            final String chpos = holder.getAdapterPosition() >= 0 ? "hitem: " + (holder.getAdapterPosition()) : null;
            // Example: vPosition 3 and adapter position 1 give the label "vrow: 3 hitem: 1".
            final String actionGroupInfoLabel = vrow + " " + chpos;
            
            if (groupId != null)
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Show, "Horizontal routes list - Item", groupId, actionGroupInfoLabel);

            view.bindData(info);
            view.setOnClickListener(new View.OnClickListener() {
            
                @Override
                public void onClick(View v) {

                    // The press label adds the group id, but only when content exists; the route
                    // opens regardless.
                    if (mGroup.getGroup().getContent() != null) {
                        String group = "groupId: " + mGroup.getGroup().getContent().id;
                        String actionLabel = vrow + " " + chpos + " " + group;
                        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Horizontal routes list - Item", info.getId(), actionLabel);
                    }

                    IntentHelper.showRoute(view.getContext(), info.getId());
                }
            });
        } else {
            // A placeholder card requests its page from the group on every bind, so the group gets
            // one call for each placeholder shown.
            view.loadPlaceholder();

            // Load paging
            mGroup.loadPage(info.getPage());
        }
    }

    @Override
    public int getItemCount() {
        // With no group assigned the strip is empty, so no bind is attempted before setGroup.
        return mGroup != null ? mGroup.getRoutes().size() : 0;
    }

    public void setGroup(RoutesGroup group) {
        mGroup = group;
    }

    public void setPosition(int position) {
        vPosition = position;
    }

}
