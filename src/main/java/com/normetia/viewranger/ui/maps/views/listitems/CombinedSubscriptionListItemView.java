/*
 * Renders a list row for a combined subscription of online maps. Tapping the row opens the details
 * screen by the model's integer id. The open button refetches the online map list and switches the
 * main map to that online map. The download button is hidden because online maps are not
 * downloaded. update stores the model for both listeners and fills in the name, description,
 * preview and divider.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.data.SubscriptionOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.data.SubscriptionOnlineMapsCollection.CombinedSubscriptionModel;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

public class CombinedSubscriptionListItemView extends AbstractModelView<CombinedSubscriptionModel>
{
	private UrlImageView mIconView;
	/**
	 * The model bound last. The row click is ignored while it is null, and the open button passes
	 * it on.
	 */
	private SubscriptionOnlineMapsCollection.CombinedSubscriptionModel mMap = null;

	public CombinedSubscriptionListItemView(Context context, ViewGroup parent)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_online_map, parent, false));
		mNameView = (TextView)itemView.findViewById(R.id.text);
		mSubText = (TextView) itemView.findViewById(R.id.subText);
		// The description line is always visible for this row type.
		mSubText.setVisibility(View.VISIBLE);
		mIconView = (UrlImageView)itemView.findViewById(R.id.map_icon);

		// mustn't download online maps! Hide the download action button.
		View downloadButton = itemView.findViewById(R.id.map_action_button);
		downloadButton.setVisibility(View.INVISIBLE);

		// show and set up custom open button text. Still call it 'Open', but does switching maps
		View openButton = itemView.findViewById(R.id.map_open_button);
		TextView action_text = (TextView) itemView.findViewById(R.id.action_text);
		// The action label is set explicitly from the my_maps_open string, because this button
		// switches maps rather than opening a downloaded file.
		action_text.setText(getContext().getString(R.string.my_maps_open));

		openButton.setVisibility(View.VISIBLE);
		itemView.setClickable(true);
		itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				if(mMap != null)
					showDetails(mMap);
			}
		});
		if (openButton != null) {
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectMap(mMap);
				}
			});
		}
	}

	private TextView mNameView;
	private TextView mSubText;

	@Override
	protected void update(CombinedSubscriptionModel result, Object source) {
		mMap = result;
		mNameView.setText(result.getName());
		mSubText.setText(result.getDesc());
		// The preview URL goes straight to the image view, loaded as a 48 dp square, with no
		// fallback icon.
		mIconView.setImageUrl(mMap.getPreview(), ScreenUtils.dp(48.0f), ScreenUtils.dp(48.0f));

		// The shadow view acts as the row divider, shown only when getDivider is true.
		if (!getDivider()) {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.GONE);
		} else {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
		}
	}

	private void showDetails(CombinedSubscriptionModel map) {
			// Online map details are looked up by the model's integer id.
			mContext.startActivity(MapDetailsActivity.createOnlineIntent(mContext, map.getIdAsInt()));
	}

	private void selectMap(CombinedSubscriptionModel map) {
		// Asks for the online map list to be reloaded from the network, then builds the intent
		// that opens the map tab on this map's integer id.
		OnlineMaps.reloadFromNetwork();
		Intent intent = MainActivity.createIntent(mContext);
        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
		MainMap.IntentBuilder.switchToOnline(intent, map.getIdAsInt());
		mContext.startActivity(intent);
	}
}
