/*
 * Renders a list row for a premium map tile set: name, preview, scale and supplier icon. Rows with
 * local files show an open button, and rows without them show a details button. The download
 * button stays hidden, because update never makes it visible. Open picks the local file nearest
 * the current map centre and switches the main map to it, while tapping the row opens the details
 * screen for the set's country and scale. The constructor's listeners read the tile set that
 * update stores.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel.MapTilesInfo;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.text.DecimalFormat;

public class MapTilesListItemView extends AbstractModelView<PremiumMapApiModel.MapTilesInfo>
{
    TextView mNameView;
    UrlImageView mIconView;
	UrlImageView mIconSupplierView;
    TextView mSizeLabel;
    View mDownloadButton;
    View mOpenButton;
    View mDetailsButton;

	/**
	 * Tile set from the last update. The row click is ignored while it is null.
	 */
	MapTilesInfo mMap = null;

	public MapTilesListItemView(Context context, ViewGroup parent)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_available_premium, parent, false));
		mNameView = (TextView)itemView.findViewById(R.id.text);
        mSizeLabel = (TextView)itemView.findViewById(R.id.size);
        mSizeLabel.setVisibility(View.VISIBLE);
		mIconView = (UrlImageView)itemView.findViewById(R.id.map_icon);
		mIconSupplierView = (UrlImageView)itemView.findViewById(R.id.map_icon_supplier);

        mDownloadButton = itemView.findViewById(R.id.map_action_button);
        mOpenButton = itemView.findViewById(R.id.map_open_button);
        mDetailsButton = itemView.findViewById(R.id.map_details_button);
		
		// All three buttons start hidden, and update then shows either open or details depending
		// on whether local files exist.
		mDownloadButton.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);
        mDetailsButton.setVisibility(View.INVISIBLE);
        
		itemView.setClickable(true);
		itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mMap != null)
					showDetails();
			}
		});
        if (mOpenButton != null)
        {
            mOpenButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    VRMapView mapView = VRMapView.getVRMapView();
                    // When there is no map view, a null coordinate is passed to
                    // getNearestLocalFilename.
                    VRCoordinate coord = (mapView != null) ? mapView.getCenterCoordinate() : null;
                    String localFilename = mMap.getNearestLocalFilename(coord);
                    // If no local file name is found, the tap does nothing.
                    if (localFilename != null) {
                        Intent intent = MainActivity.createIntent(mContext);
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                        MainMap.IntentBuilder.switchToPremium(intent, localFilename, false, false);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
	}
	
	@Override
	protected void update(MapTilesInfo map, Object source) {
		mMap = map;
		mNameView.setText(map.getName());
		String iconUrl = mMap.previewUrl;
		if(iconUrl != null && !iconUrl.isEmpty())
			mIconView.setImageUrl(mMap.previewUrl, ScreenUtils.dp(48.0f), ScreenUtils.dp(48.0f));
		else
			mIconView.setImageResource(R.drawable.ic_map_icon_fallback);
		//set map scale and copyright icon
        DecimalFormat formatter = new DecimalFormat("#,###");
		// Grouping pattern, so a scale of 50000 is shown as "1:50,000" in an English locale.
		mSizeLabel.setText("1:"+formatter.format(map.scale));
		String supplierUrl = mMap.copyrightIcon;
		if (supplierUrl != null && !supplierUrl.isEmpty()) {
			mIconSupplierView.setVisibility(View.VISIBLE);
			mIconSupplierView.setImageUrl(mMap.copyrightIcon, ScreenUtils.dp(20.0f), ScreenUtils.dp(20.0f));
		} else {
			mIconSupplierView.setVisibility(View.GONE);
		}
		
		// Local files exist, so the map can be opened directly. Otherwise the details button is
		// offered.
		if(map.hasLocalFilenames())
		{
			mOpenButton.setVisibility(View.VISIBLE);
			mDetailsButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			mOpenButton.setVisibility(View.INVISIBLE);
			mDetailsButton.setVisibility(View.VISIBLE);
		}
		// The shadow view acts as the divider, shown only when getDivider is true.
		if(!getDivider() ) 
			itemView.findViewById(R.id.shadow_view).setVisibility(View.GONE);
		else
			itemView.findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
	}
	
	private void showDetails() 
    {
        // Details are requested by country id and scale rather than by a map id.
        itemView.getContext().startActivity(MapDetailsActivity.createMapTilesIntent(itemView.getContext(), mMap.countryId, mMap.scale));
	}
}
