/*
 * Binds a PlacesSearchModel to a search row showing its location string and a location icon.
 * Tapping the row records the place in the search history and, when it has a location string,
 * opens the main screen on the inspiration tab with the map scaled to an area around the place's
 * coordinates.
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
import com.normetia.viewranger.network.api.models.PlacesSearchModel;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.search.SearchHistoryCache;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;

public class PlacesItemView extends BaseSearchItemView<PlacesSearchModel>
{
    public PlacesItemView(Context context, ViewGroup container)
    {
        super(context, container, R.layout.listitem_search_place);

        correctMargins(-1);
    }

    @Override
    protected void update(final PlacesSearchModel place, Object payload)
    {
        // A null model leaves the row with whatever it last showed, including its old click
        // listener.
        if(place == null)
        {
            return;
        }

        setTileText(place.getLocationString());

        setIconResource(R.drawable.ic_locationsearch);

        // The listener is replaced on every update so it captures the model currently bound to
        // this possibly reused row.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The place is added to history even when it has no location string and no
                // navigation follows.
                SearchHistoryCache.getInstance(getContext()).add(new SearchHistoryModel(place));

                if(place.getLocationString() != null)
                {
                    Pair<Double, Double> placeCoordinates = place.getCoordinates();

                    // The radius halves with each zoom step: zoom 0 gives 2.0E7, zoom 10 gives
                    // 2.0E7 / 1024 ≈ 19531.25.
                    double radius = (2.0E7D / Math.pow(2, place.getZoom()));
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
        });

        correctMargins(-1);
    }
}
