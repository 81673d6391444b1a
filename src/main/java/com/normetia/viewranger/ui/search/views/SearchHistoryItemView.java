/*
 * Shows one recent search, either a keyword or a place, with a matching icon, title and subtitle
 * label, and hides the divider under the last entry counted by SearchHistoryCache. Tapping re-runs
 * the search: a keyword opens RoutesResultsActivity and copies the keyword into the search bar,
 * while a place opens the main screen's inspiration tab framed around its coordinates. Either way
 * the entry is added to the history cache again.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.search.SearchActivity;
import com.normetia.viewranger.ui.search.SearchHistoryCache;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;
import com.normetia.viewranger.ui.search.results.RoutesResultsActivity;

public class SearchHistoryItemView extends BaseSearchItemView<SearchHistoryModel>
{
    public SearchHistoryItemView(Context context, ViewGroup container)
    {
        super(context, container);

        correctMargins(-1);
    }

    @Override
    protected void update(final SearchHistoryModel model, Object payload)
    {
        // type 1 is a keyword search, anything else a place
        if (model.getType() == 1)
        {
            setIconResource(R.drawable.ic_keywordsearch);
            setTileText(model.getKeyword());
            setSubTitleText(getContext().getString(R.string.discovery_search_recent_type_keyword), true);
        }
        else if(model.getPlace() != null)
        {
            setTileText(model.getPlace().getLocationString());
            setIconResource(R.drawable.ic_locationsearch);
            setSubTitleText(getContext().getString(R.string.discovery_search_recent_type_location), true);
        }

        // A non-keyword model without a place sets none of the texts or icon above, so a reused
        // row keeps those of its previous model; the divider below is set in every case.
        int total = SearchHistoryCache.getInstance(getContext()).totalItems();

        // Positions are zero-based against the cache's current total: with 5 items, only position
        // 4 hides its divider.
        if(model.getPosition() == (total - 1))
        {
            setDividerVisibility(false);
        }
        else
        {
            setDividerVisibility(true);
        }

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(model.getType() == 1)
                {
                    // A new history model is built from the keyword rather than re-adding this
                    // one.
                    SearchHistoryCache.getInstance(getContext()).add(new SearchHistoryModel(model.getKeyword()));

                    // The results screen is started before the search bar text is set, and the
                    // hosting context must be a SearchActivity or the cast on that bar update
                    // throws.
                    Intent intent = RoutesResultsActivity.createIntent(getContext(), model.getKeyword());
                    getContext().startActivity(intent);
                    ((SearchActivity)getContext()).setSearchBarText(model.getKeyword());
                }
                else
                {
                    // This runs even when the place is null, passing null to the history model
                    // constructor.
                    SearchHistoryCache.getInstance(getContext()).add(new SearchHistoryModel(model.getPlace()));

                    if(model.getPlace() != null && model.getPlace().getLocationString() != null)
                    {
                        Pair<Double, Double> placeCoordinates = model.getPlace().getCoordinates();

                        // Same zoom-based radius as PlacesItemView: zoom 12 gives 2.0E7 / 4096 ≈
                        // 4882.8.
                        double radius = (2.0E7D / Math.pow(2, model.getPlace().getZoom()));
                        VRCoordinateRect bounds = VRCoordinateRect.fromCenterAndRadius(new VRLatLonCoordinate(placeCoordinates.first, placeCoordinates.second), radius);

                        Intent intent = new Intent(MainActivity.createIntent(getContext()));
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Inspiration);
                        InspirationFragment.IntentBuilder.collapseSheet(intent);
                        InspirationFragment.IntentBuilder.reload(intent);
                        MainMap.IntentBuilder.showBounds(intent, bounds);
                        MainMap.IntentBuilder.autoScaleToBounds(intent, true);
                        getContext().startActivity(intent);
                    }
                }
            }
        });

        // Padding is recomputed on every bind, not only at construction.
        correctMargins(-1);
    }
}
