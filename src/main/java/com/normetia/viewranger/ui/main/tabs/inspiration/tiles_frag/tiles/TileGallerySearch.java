/*
 * Gallery variant for a user's search results, inflated from its own layout. After the normal
 * gallery binding, it replaces the expand click with one that opens the results with a true flag
 * and logs nothing. When there are no routes, it hides the card strip and spacer and shows a hint
 * whose wording depends on whether a filter is available. setFilterAvailable must be called before
 * bindData for the hint to match.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TileGallerySearch extends TileGallery {

    private View mSpacer;
    private boolean filterAvailable;


    public static TileGallerySearch newInstance(ViewGroup viewGroup) {
        View view = ((Activity) viewGroup.getContext()).getLayoutInflater().inflate(R.layout.inspiration_tile_search, viewGroup, false);

        return new TileGallerySearch(view);
    }

    private TileGallerySearch(View view) {
        super(view, false);
        // Looked up after the superclass constructor runs, which does not use this field.
        mSpacer = view.findViewById(R.id.space_spacer);
    }

    @Override
    public void bindData(final RoutesGroup routesGroup, int position) {
        super.bindData(routesGroup, position);
        // Replaces the listener set by the superclass, so search Show All presses log no analytics
        // and call showRoutes with true.
        mExpandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InspirationFragment.showRoutes(getContext(), routesGroup, true);
            }
        });

        // A failed search keeps the spacer and list visible, alongside the error panel the
        // superclass has already shown.
        if (routesGroup.getRoutes().size() > 0 || routesGroup.isFailed()) {
            mSpacer.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mSpacer.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLocationAreaText.getLayoutParams();
            // Replaces the area text that loadTitleSubtitle set, giving it a dp(4) top margin and
            // the list margins on both sides.
            params.setMargins(ScreenUtils.getListMargins(getContext()), ScreenUtils.dp(4), ScreenUtils.getListMargins(getContext()), 0);
            if (filterAvailable) {
                mLocationAreaText.setText(getContext().getString(R.string.discovery_no_matching_results_subtitle2));
            } else {
                mLocationAreaText.setText(getContext().getString(R.string.discovery_no_matching_results_subtitle1));
            }
        }
    }

    public void setFilterAvailable(boolean filterAvailable) {
        this.filterAvailable = filterAvailable;
    }

}
