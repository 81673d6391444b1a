/*
 * Fills a RecyclerView with map entries, each shown as a 4:3 preview image with a name, an
 * optional supplier logo, a premium badge and a selection marker. setModels supplies the list,
 * getItemCount sizes the list from it, onCreateViewHolder inflates one row layout per holder, and
 * onBindViewHolder hands each entry to the holder's bindData, which chooses what to show by the
 * entry's runtime type. Tapping a row passes that row's MapInfo to the ItemClickListener given to
 * the constructor. The constructor's boolean flag changes how some online map names are shown.
 */
package com.normetia.viewranger.ui.main.mapoptions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VROnlineMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.utils.MapPreviewUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.TranslationUtils;

import java.util.ArrayList;

public class RecentlyUsedMapsAdapter extends RecyclerView.Adapter<RecentlyUsedMapsAdapter.RecentlyUsedMapsListItemView> implements View.OnClickListener {
    /**
     * Stays null until setModels gets a non-empty list, so getItemCount reports 0 until then.
     */
    private ArrayList<MapInfo> mRecentlyUsedMaps;
    private ItemClickListener mListener;
    /**
     * Passed to every bindData call; when true, online maps keep their own name instead of a
     * translated country name.
     */
    boolean offlineDownload;

    public RecentlyUsedMapsAdapter(Context context, ItemClickListener itemClickListener, boolean check) {
        this.mListener = itemClickListener;
        this.offlineDownload = check;
    }

    public interface ItemClickListener {
        void itemClicked(MapInfo mapInfo);
    }

    @Override
    public void onClick(View v) {

    }

    @NonNull
    @Override
    public RecentlyUsedMapsListItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.listitem_mapoptions_recentmap, parent, false);
        return new RecentlyUsedMapsListItemView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentlyUsedMapsListItemView holder, final int position) {

        // The first entry (index 0) is the only one drawn with the selection marker.
        int pos = holder.getAdapterPosition();

        holder.bindData(mRecentlyUsedMaps.get(pos), pos == 0, offlineDownload);
        // The click handler captures the index at bind time, so a row reports the entry it was
        // last bound to; rebinding a reused row replaces the listener.
        final int finalPos = pos;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.itemClicked(mRecentlyUsedMaps.get(finalPos));
            }
        });

    }

    public void setModels(ArrayList<MapInfo> models) {
        // A null or empty list is ignored, leaving the current entries and display as they were.
        if (models != null && !models.isEmpty()) {
            if (mRecentlyUsedMaps != null) {
                mRecentlyUsedMaps.clear();
            }
            // The caller's list is kept by reference, not copied.
            mRecentlyUsedMaps = models;
            // Full refresh: every visible row is bound again through onBindViewHolder.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (mRecentlyUsedMaps != null)
            return mRecentlyUsedMaps.size();
        else
            return 0;
    }


    /**
     * Holds one row's views and a preview size computed once from the screen width.
     */
    public static class RecentlyUsedMapsListItemView extends RecyclerView.ViewHolder {
        TextView mMapName;
        UrlImageView mMapView;
        View mSelected;
        TextView mPremiumIndicator;
        UrlImageView mMapLogo;

        int width;
        int height;

        public RecentlyUsedMapsListItemView(@NonNull View itemView) {
            super(itemView);
            itemView.findViewById(R.id.recentMap_container);
            mMapName = (TextView) itemView.findViewById(R.id.recentMap_name);
            mMapView = (UrlImageView) itemView.findViewById(R.id.recentMap);
            // 4 / 3f is float division giving about 1.333; with integer division 4 / 3 would be 1.
            mMapView.setAspectRatio(4 / 3f);
            mSelected = itemView.findViewById(R.id.selected);
            mPremiumIndicator = itemView.findViewById(R.id.premium_indicator);
            mMapLogo = itemView.findViewById(R.id.map_logo);

            int screenWidth = ScreenUtils.getScreenWidthInPx(itemView.getContext());
            width = screenWidth;
            // Height is three quarters of the width to match the 4:3 view, e.g. a 1080 px screen
            // gives 1080 * 3 / 4 = 810 px; multiplying before dividing keeps integer precision.
            height = (screenWidth * 3) / 4;

        }

        /**
         * The three instanceof checks are independent rather than else-if, so an entry matching
         * more than one type runs each matching block, and later blocks overwrite earlier text and
         * images. The selection marker is set last for every entry.
         */
        public void bindData(MapInfo mapInfo, boolean isSelected, boolean offlineDownload) {
            if (mapInfo instanceof VRMapPart) {
                VRMapPart mapPart = (VRMapPart) mapInfo;
                Short countryCode = ((VRMapPart) mapInfo).getCountry();
                // Country code 17 shows the map part's own name; any other code shows the
                // translated country name.
                mMapName.setText(countryCode == 17 ? mapPart.getName() : TranslationUtils.getNameOfCountry(countryCode));
                if (mapPart.getPreviewUrl() != null) {
                    // Clearing the bitmap first removes any image left from the entry this
                    // recycled row last showed.
                    mMapView.setImageBitmap(null);
                    mMapView.setImageUrl((((VROnlineMapPart) mapInfo).getPreviewUrl()));
                } else {
                    mMapView.setImageBitmap(null);
                    // Without a stored preview URL, one is built from the map part and the
                    // holder's width and height.
                    mMapView.setImageUrl(MapPreviewUtils.getPreviewImageUrl(mapPart, width, height, 0.3));
                }
                if (mapPart.getSupplierLogo() != null) {
                    mMapLogo.setImageBitmap(null);
                    mMapLogo.setImageUrl(((VROnlineMapPart) mapInfo).getSupplierLogo());
                    mMapLogo.setVisibility(View.VISIBLE);
                } else {
                    mMapLogo.setVisibility(View.GONE);
                }
                // For these map parts the premium badge marks every map that is not an overview
                // map.
                if (!mapPart.isOverviewMap()) {
                    mPremiumIndicator.setVisibility(View.VISIBLE);
                } else {
                    mPremiumIndicator.setVisibility(View.GONE);
                }

            }
            if (mapInfo instanceof OnlineMapInfo) {
                OnlineMapInfo onlineMapInfo = (OnlineMapInfo) mapInfo;
                String name = onlineMapInfo.getName();
                // For country codes 1 and 18 the name is replaced by the translated country name,
                // unless the adapter was built with the offline-download flag set.
                if (onlineMapInfo.getCountry() == 1 || onlineMapInfo.getCountry() == 18) {
                    if (!offlineDownload) {
                        name = TranslationUtils.getNameOfCountry(onlineMapInfo.getCountry());
                    }
                }
                
                mMapName.setText(name);

                mMapView.setImageBitmap(null);
                mMapView.setImageUrl(onlineMapInfo.getPreview());
                // The badge shows when the map has any subscription type or cannot be drawn.
                if (onlineMapInfo.getSubscriptionType() != null || !onlineMapInfo.getCanDrawMap()) {
                    mPremiumIndicator.setVisibility(View.VISIBLE);
                } else {
                    mPremiumIndicator.setVisibility(View.GONE);
                }

                // The logo needs both an icon URL and a subscription type; otherwise it is hidden.
                if (onlineMapInfo.getIconURL() != null && onlineMapInfo.getSubscriptionType() != null) {
                    mMapLogo.setImageBitmap(null);
                    mMapLogo.setImageUrl((onlineMapInfo.getIconURL()));
                    mMapLogo.setVisibility(View.VISIBLE);
                } else {
                    mMapLogo.setVisibility(View.GONE);
                }
            }
            // Promotional entries always show both the badge and the supplier logo.
            if (mapInfo instanceof MapOptionsActivity.MapPromoInfo) {
                mMapName.setText(mapInfo.getName());
                mMapView.setImageBitmap(null);
                mMapView.setImageUrl(((MapOptionsActivity.MapPromoInfo) mapInfo).getPreviewUrl());
                mPremiumIndicator.setVisibility(View.VISIBLE);
                mMapLogo.setImageUrl((((MapOptionsActivity.MapPromoInfo) mapInfo).getSupplierUrl()));
                mMapLogo.setVisibility(View.VISIBLE);
            }
            // Visibility is set both ways because holders are reused; without the else branch a
            // recycled row could keep a stale marker.
            if (isSelected)
                mSelected.setVisibility(View.VISIBLE);
            else
                mSelected.setVisibility(View.GONE);


        }

    }
}
