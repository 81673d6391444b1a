/*
 * A tile gallery row for nearby search results that shows how many routes matched in its header
 * and always hides the expand text.
 */
package com.normetia.viewranger.ui.route_details;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.R;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileGallery;

public class NearbyGallerySearch extends TileGallery {

    public static NearbyGallerySearch newInstance(ViewGroup viewGroup) {
        // The parent's context must be an Activity for this cast to work.
        LayoutInflater layoutInflater = ((Activity) viewGroup.getContext()).getLayoutInflater();
        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view.
        final View parent = layoutInflater.inflate(R.layout.item_feed_nearby_gallery_search, viewGroup, false);
        return new NearbyGallerySearch(parent);
    }

    public NearbyGallerySearch(View view) {
        super(view, true);
    }

    public void bindData(RoutesGroup routesGroup) {
        super.bindData(routesGroup, -1);

        // With no routes the header keeps whatever the superclass set; otherwise "%@" is replaced
        // with the count, e.g. 5 routes give "5".
        if (routesGroup.getRoutes().size() > 0) {
            mMatchedText.setText(mMatchedText.getContext().getString(R.string.tile_gallery_matched_header).replace("%@", "" + routesGroup.getRoutes().size()));
        }

        mExpandText.setVisibility(View.GONE);
    }
}
