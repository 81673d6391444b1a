/*
 * Builds the gallery row for nearby routes. newInstance inflates the row's layout against the
 * parent without attaching it, and bindData reuses the parent's binding but replaces the heading
 * and hides the expand control.
 */
package com.normetia.viewranger.ui.available_route;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileGallery;

public class NearbyGallerySearch extends TileGallery {
    public static NearbyGallerySearch newInstance(ViewGroup parent) {
        View view = ((Activity) parent
                .getContext()).getLayoutInflater()
                .inflate(R.layout.view_nearby_routes,
                        parent, false);

        return new NearbyGallerySearch(view);
    }

    public NearbyGallerySearch(View itemView) {
        super(itemView, true);
    }

    @Override
    public void bindData(RoutesGroup group, int position) {
        // The row binds with position -1 instead of its own position; the nearby heading is set
        // only when the group holds routes, otherwise the parent's text stays.
        super.bindData(group, -1);
        if (group.getRoutes().size() > 0) {
            mMatchedText.setText(getContext().getString(R.string.available_route_nearby_routes_section_title));
        }
        mExpandText.setVisibility(View.GONE);
    }
}
