/*
 * Renders one list row for a premium map zip entry and sends taps to the details screen, the
 * download dialog or the main map. The constructor wires the click listeners once, and update
 * later stores the entry and its parent map in fields those listeners read, so every tap acts on
 * the entry bound last. Whether the entry has a local file name decides which of the download or
 * open buttons is visible. The subtitle shows the on-device file size and scale when the map
 * controller finds a local part with a non-zero size, and otherwise the catalogue note or scale.
 * Both the subtitle and the open button find that local part through the controller's blocking
 * lookup by file name.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.text.DecimalFormat;

public class AvailablePremiumMapZipEntryListItemView extends AbstractModelView<PremiumMapApiModel.MapZipEntry>
{
    TextView mNameView;
    UrlImageView mIconView;
    View mActionButton;
    View mOpenButton;
    TextView mSizeText;

	/**
	 * Parent map of the bound entry. It stays null until update runs, and while it is null the row
	 * click does nothing.
	 */
	PremiumMapApiModel.AvailableMapInfo mMap = null;
	/**
	 * Entry from the last update. The open button reads its local file name and the details screen
	 * reads its registry id.
	 */
	PremiumMapApiModel.MapZipEntry mZipEntry = null;

	public AvailablePremiumMapZipEntryListItemView(Context context, ViewGroup parent)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_available_premiumzip, parent, false));
		
		mNameView = (TextView)itemView.findViewById(R.id.text);
		mIconView = (UrlImageView)itemView.findViewById(R.id.map_icon);

        mActionButton = itemView.findViewById(R.id.map_action_button);
        mOpenButton = itemView.findViewById(R.id.map_open_button);
        mSizeText = (TextView) itemView.findViewById(R.id.size);

        itemView.setClickable(true);
        itemView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignores taps that come before any entry is bound, or after an entry with no
                // parent map was bound.
                if(mMap != null)
                    showDetails();
            }
        });
        if (mActionButton != null) {
            mActionButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    downloadMap(mMap);
                }
            });
        }
        if (mOpenButton != null)
        {
            mOpenButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // This lookup blocks on the click thread. A null part, meaning no local map
                    // has that file name, makes the tap do nothing.
                    VRMapPart part = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mZipEntry.getLocalFileName());
                    if (part != null)
                        selectMap(part);
                }
            });
        }
	}
	
	@Override
	protected void update(PremiumMapApiModel.MapZipEntry modelEntry, Object source) {
		mZipEntry = modelEntry;
		mMap = modelEntry.parentMap;
		// An entry without a parent map returns early, so the buttons, texts, icon and divider
		// keep whatever an earlier bind set.
		if (mMap == null)
			return;
		// Shows the open button when the entry has a local file name, and the download button
		// otherwise.
		mapAvailable(modelEntry);
		mNameView.setText(modelEntry.internalName);
		String iconUrl = mMap.previewUrl;
		if(iconUrl != null && !iconUrl.isEmpty())
			mIconView.setImageUrl(mMap.previewUrl, ScreenUtils.dp(48.0f), ScreenUtils.dp(48.0f));
		else
			mIconView.setImageResource(R.drawable.ic_map_icon_fallback);

        StringBuilder text = new StringBuilder();
        VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(modelEntry.getLocalFileName());
        // A zero file size counts the same as no local map, so the row falls through to the
        // catalogue note or scale.
        if (map != null && map.getFileSize() != 0){ //is map exist on device
            //show file size
            text.append(Formatter.formatShortFileSize(mContext, map.getFileSize()));
            if (map.getScaleLabel() != null){
                text.append(" \u00b7 "+map.getScaleLabel());
            } else { // MB \u00b7 1:100000
                // The part's scale is multiplied by 1000 before formatting. For example, a scale
                // of 25 becomes "1:25,000" in an English locale.
                text.append(" \u00b7 1:"+new DecimalFormat("#,###").format(map.getScale() * 1000));
            }
        } else { //map is not exist on device

            // A note takes precedence. Without one, the scale is added only when mixedScale is
            // null or false, so a mixed-scale map with no note leaves the text empty and the line
            // hidden.
            if(mMap.note != null) //mixed scale note - it is important string
                text.append(mMap.note);
            else if (mMap.mixedScale == null || mMap.mixedScale == false)
                text.append("1:"+new DecimalFormat("#,###").format(mMap.scale));
        }
        // GONE rather than INVISIBLE, so an empty subtitle takes no space in the row.
        if (text.length() == 0){
            mSizeText.setVisibility(View.GONE);
        } else {
            mSizeText.setVisibility(View.VISIBLE);
            mSizeText.setTextColor(mContext.getResources().getColor(R.color.textSecondary));
            mSizeText.setText(text.toString());
        }

		// The shadow view acts as the row divider, shown or removed according to getDivider.
		if (!getDivider() ) {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.GONE);
		} else {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
		}
	}
	
	private void showDetails() {
		// With a registry id, the details screen gets the entry's own id and local file name.
		// Without one, it uses the parent map's file name instead.
		if (mZipEntry.registryId!=null) {
			mContext.startActivity(MapDetailsActivity.createPremiumZipEntryIntent(mContext, mMap.getBestId(), mZipEntry.registryId, mZipEntry.getLocalFileName()));
		} else {
			mContext.startActivity(MapDetailsActivity.createPremiumIntent(mContext, mMap.getBestId(), mMap.getLocalFileName()));
		}
	}
	
	private void downloadMap(PremiumMapApiModel.AvailableMapInfo map) {
		DownloadPremiumMapDialog dlg = new DownloadPremiumMapDialog(itemView.getContext(), map);
		// If the dialog reports that the map cannot be downloaded, a short toast with the map's
		// name and country id is shown instead.
		if (dlg.canDownload()) {
			dlg.showDetailsAndAllowDownloading();
		} else {
			Toast toast = Toast.makeText(mContext, "Map is not downloadable: "+map.getNameToDisplay()+ " (country id: "+map.countryId+")", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

    private boolean mapAvailable(PremiumMapApiModel.MapZipEntry map)
    {
        // A null or empty local file name means there is nothing on the device to open, so only
        // the download action is offered.
        if (map.getLocalFileName()==null || map.getLocalFileName().isEmpty())
        {
            mActionButton.setVisibility(View.VISIBLE);
            mOpenButton.setVisibility(View.INVISIBLE);
            return false;
        }
        else
        {
            mOpenButton.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.INVISIBLE);
            return true;
        }

    }

    private void selectMap(VRMapPart map)
    {
        // Builds one MainActivity intent that switches to the map tab and then to the premium map
        // with the part's file name, passing both boolean flags as false.
        Intent intent = MainActivity.createIntent(mContext);
        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
        MainMap.IntentBuilder.switchToPremium(intent, map.getFilename(), false, false);
        mContext.startActivity(intent);
    }
}
