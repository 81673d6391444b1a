/*
 * Binds one online map to a list row. update stores the map, shows its name and a 48dp preview,
 * toggles the divider shadow, and styles the action button as either an upgrade or an open button.
 * One test, that the map cannot be drawn but has a purchase URL, decides both the button's look in
 * update and its action on click. On click the button either opens the paywall or starts the main
 * activity on the map tab, switched to this online map. Clicking the row itself opens the map
 * details screen, and both listeners read whichever map update stored last.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.android.R;

/**
 * List item to display a  {@link OnlineMapInfo}.
 * Updates text, preview image, and the open / upgrade button.
 * If the list item is clicked the map details are shown.
 */
public class OnlineMapListItemView extends AbstractModelView<OnlineMapInfo> {

	/**
	 * Map last passed to update; it stays null until the first bind, so the row click ignores taps
	 * before then.
	 */
	private OnlineMapInfo mMap = null;
	private TextView mNameView;
	private TextView mOpenBtnText;
	private View mDownloadBtn;
	private View mOpenBtn;
	private UrlImageView mIconView;

	public OnlineMapListItemView(Context context, ViewGroup parent) {
		super(context,
				parent,
				LayoutInflater.from(context).inflate(com.normetia.viewranger.android.R.layout.listitem_maps_online_map, parent, false));

		mNameView = (TextView) itemView.findViewById(R.id.text);
		mIconView = (UrlImageView) itemView.findViewById(com.normetia.viewranger.android.R.id.map_icon);
		mDownloadBtn = itemView.findViewById(com.normetia.viewranger.android.R.id.map_action_button);
		// INVISIBLE keeps the download button's layout space while this row offers only the open
		// button.
		mDownloadBtn.setVisibility(View.INVISIBLE);


		mOpenBtnText = (TextView) itemView.findViewById(android.support.wearable.R.id.action_text);
		mOpenBtn = itemView.findViewById(com.normetia.viewranger.android.R.id.map_open_button);
		mOpenBtn.setVisibility(View.VISIBLE);

		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMap != null)
					showDetails(mMap);
			}
		});

		if(mOpenBtn != null){
			mOpenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeats the test from update so the action matches the label: an upgrade
					// label leads to the paywall with the purchase URL, and an open label selects
					// the map.
					if(!mMap.getCanDrawMap() && mMap.getCanDrawPurchaseURL() != null) {
						SOMRUtils.showPaywall(getContext(),mMap.getCanDrawPurchaseURL());
					}else {
						selectMap(mMap);
					}
				}
			});
		}
	}

	@Override
	protected void update(OnlineMapInfo item, Object args) {
		mMap = item;

		mNameView.setText(mMap.getName());
		// The preview is requested at 48dp square, converted to pixels for the current screen.
		mIconView.setImageUrl(mMap.getPreview(), ScreenUtils.dp(48), ScreenUtils.dp(48));

		// Rows are recycled, so the shadow is set in both directions rather than only hidden.
		if(!getDivider()) {
			itemView.findViewById(com.normetia.viewranger.android.R.id.shadow_view).setVisibility(View.GONE);
		} else {
			itemView.findViewById(com.normetia.viewranger.android.R.id.shadow_view).setVisibility(View.VISIBLE);
		}

		// Both branches set text, color, background and padding, so a recycled row does not keep
		// the previous item's style.
		if (!mMap.getCanDrawMap() && mMap.getCanDrawPurchaseURL() != null){
			mOpenBtnText.setText(getContext().getString(com.normetia.viewranger.android.R.string.my_maps_upgrade));
			mOpenBtnText.setTextColor(ContextCompat.getColor(getContext(), com.normetia.viewranger.android.R.color.accentPink));
			mOpenBtnText.setBackground(ContextCompat.getDrawable(getContext(),com.normetia.viewranger.android.R.drawable.bg_thin_line_pink_button));
			mOpenBtnText.setPadding(ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6));

		}else{
			mOpenBtnText.setText(getContext().getString(com.normetia.viewranger.android.R.string.my_maps_open));
			mOpenBtnText.setTextColor(ContextCompat.getColor(getContext(), com.normetia.viewranger.android.R.color.accent));
			mOpenBtnText.setBackground(ContextCompat.getDrawable(getContext(),com.normetia.viewranger.android.R.drawable.bg_thin_line_button));
			mOpenBtnText.setPadding(ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6));
		}
	}

	/**
	 * Opens the details screen for the map's integer id.
	 */
	private void showDetails(OnlineMapInfo map) {
		mContext.startActivity(MapDetailsActivity.createOnlineIntent(mContext, map.getIdAsInt()));
	}

	/**
	 * Builds a main-activity intent that switches to the map tab and tells the main map to show
	 * this online layer by its integer id.
	 */
	private void selectMap(OnlineMapInfo map) {
		Intent intent = MainActivity.createIntent(mContext);
		MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
		MainMap.IntentBuilder.switchToOnline(intent, map.getIdAsInt());
		mContext.startActivity(intent);
	}
}
