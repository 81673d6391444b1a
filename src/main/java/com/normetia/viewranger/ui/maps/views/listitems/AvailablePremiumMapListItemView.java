/*
 * Draws one premium map in the maps list and handles its actions. update stores the bound map in
 * mMap, which the click handlers read later, and fills in the name, a subtitle, the preview and
 * supplier icons, a collection overlay for multipart maps and the action buttons. Tapping the row
 * loads the map tree and opens either the API details or the local-file details. The download
 * button starts a download, and the open button selects the stored map or, for a multipart map,
 * the part chosen by MapsUtils.multipartMapNearest.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.maps.MapsUtils;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.text.DecimalFormat;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AvailablePremiumMapListItemView extends AbstractModelView<PremiumMapApiModel.AvailableMapInfo> {

    TextView mNameView;
    TextView mSizeLabel;
    UrlImageView mIconView;
    UrlImageView mIconSupplierView;
    ImageView mIconCollectionOverlayView;
    View mDownloadButton;
    View mOpenButton;
    View mDetailsButton;

    /**
     * Set on every update and null while no map is bound; all three click handlers act on it.
     */
    PremiumMapApiModel.AvailableMapInfo mMap = null;
    PremiumMapApiModel mPremiumMapApiModel;

    public AvailablePremiumMapListItemView(final Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_available_premium, parent, false));
        mNameView = (TextView) itemView.findViewById(R.id.text);
        mSizeLabel = (TextView) itemView.findViewById(R.id.size);
        mIconView = (UrlImageView) itemView.findViewById(R.id.map_icon);
        mIconSupplierView = (UrlImageView) itemView.findViewById(R.id.map_icon_supplier);
        mIconCollectionOverlayView = (ImageView) itemView.findViewById(R.id.map_icon_collectionoverlay);
        mDownloadButton = itemView.findViewById(R.id.map_action_button);
        mOpenButton = itemView.findViewById(R.id.map_open_button);
        mDetailsButton = itemView.findViewById(R.id.map_details_button);


        mIconCollectionOverlayView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the space the buttons take, so the row layout does not
        // shift when update shows one of them.
        mDownloadButton.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);
        mDetailsButton.setVisibility(View.INVISIBLE);

        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap != null) {
                    showDetails();
                }
            }
        });

        if (mDownloadButton != null) {
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMap != null) {
                        MapsUtils.downloadMap(mMap, mContext);
                    } else {
                        // With no bound map a snackbar is shown instead, which needs the row's
                        // context to be an Activity.
                        SnackBarCompat.Builder builder = new SnackBarCompat.Builder((Activity) itemView.getContext());
                        builder.withMessage("Error: map not found");
                        builder.show();
                    }
                }
            });
        }

        if (mOpenButton != null) {
            mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Multipart maps select the file named by MapsUtils.multipartMapNearest, and
                    // all other maps select their own local file name.
                    if (!"MULTI".equalsIgnoreCase(mMap.dataType)) {
                        MapsUtils.selectMap(VRApplication.getApp().getMapController().getMapByFilenameBlocking(mMap.getLocalFileName()), mContext);
                    } else {
                        MapsUtils.selectMap(VRApplication.getApp().getMapController().getMapByFilenameBlocking(MapsUtils.multipartMapNearest(mMap)), mContext);
                    }

                }
            });
        }
    }

    protected void update(PremiumMapApiModel.AvailableMapInfo model, Object modification) {
        mMap = model;
        // An unbound row shows a dash and hides the size label and the open and download buttons.
        // The early return also skips the divider update at the end.
        if (mMap == null) {
            mNameView.setText("-");
            mSizeLabel.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.INVISIBLE);
            mDownloadButton.setVisibility(View.INVISIBLE);
            return;
        } else {
            mNameView.setText(mMap.getNameToDisplay());
            showOrHideActionButtons(mMap);

            VRMapPart localPart = null;
            // The local map part is looked up only for a single-file map that has a local file
            // name. It supplies the licence check and a fallback file size.
            if (mMap.getLocalFileName() != null && !"MULTI".equalsIgnoreCase(mMap.dataType)) {
                localPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mMap.getLocalFileName());
            }
            boolean showingUnlicensed = false;
            // A local part without a licence replaces the whole subtitle with the unlicensed
            // title; otherwise the subtitle is built below.
            if (localPart != null && !localPart.isLicensed()) {
                mSizeLabel.setVisibility(View.VISIBLE);

                mSizeLabel.setText(mContext.getResources().getString(R.string.my_maps_details_map_unlicensed_title));
                mSizeLabel.setTextColor(mContext.getResources().getColor(R.color.listitemSecondaryText));
                showingUnlicensed = true;
            } else {
                mSizeLabel.setTextColor(mContext.getResources().getColor(R.color.textSecondary));
            }

            if (!showingUnlicensed) {
                StringBuilder sb = new StringBuilder();
                boolean haveSize = false;
                // The API filesize string takes precedence over the local part's size. A note,
                // when present, replaces the scale, and the middle-dot separator is added only
                // after a size. For example, filesize 2500000 and scale 25000 with no note give
                // about "2.5 MB · 1:25,000", using the device locale's formats.
                if ((mMap.filesize != null && !mMap.filesize.isEmpty()) || localPart != null) {
                    haveSize = true;
                    long fileSize = (mMap.filesize != null && !mMap.filesize.isEmpty()) ? Long.parseLong(mMap.filesize) : localPart.getFileSize();
                    sb.append(Formatter.formatShortFileSize(mContext, fileSize));
                }

                if (mMap.note != null && !mMap.note.isEmpty()) {
                    if (haveSize) {
                        sb.append(" \u00b7 ");
                    }
                    sb.append(mMap.note);
                } else {
                    if (mMap.scale != null) {
                        if (haveSize) {
                            sb.append(" \u00b7 ");
                        }

                        DecimalFormat myFormatter = new DecimalFormat("#,###");
                        String output = myFormatter.format(mMap.scale);

                        sb.append("1:" + output);
                    }
                }

                // With no size, note or scale, the label is hidden rather than shown empty.
                if (sb.length() == 0) {
                    mSizeLabel.setVisibility(View.GONE);
                } else {
                    mSizeLabel.setVisibility(View.VISIBLE);
                    mSizeLabel.setText(sb.toString());
                }
            }


            // The preview is requested at 48 dp and the supplier mark at 20 dp. When there is no
            // preview URL, a bundled fallback icon is used instead.
            if (mMap.previewUrl != null && !mMap.previewUrl.isEmpty()) {
                mIconView.setImageUrl(mMap.previewUrl, ScreenUtils.dp(48), ScreenUtils.dp(48));
            } else {
                mIconView.setImageResource(R.drawable.ic_map_icon_fallback);
            }

            if ("MULTI".equalsIgnoreCase(mMap.dataType)) {
                mIconCollectionOverlayView.setVisibility(View.VISIBLE);
            } else {
                mIconCollectionOverlayView.setVisibility(View.GONE);
            }

            if (mMap.copyrightIcon != null && !mMap.copyrightIcon.isEmpty()) {
                mIconSupplierView.setVisibility(View.VISIBLE);
                mIconSupplierView.setImageUrl(mMap.copyrightIcon, ScreenUtils.dp(20), ScreenUtils.dp(20));
            } else {
                mIconSupplierView.setVisibility(View.GONE);
            }
        }

        // This is set on every bind because holders are recycled, and the flag comes from
        // setDivider on the base class.
        if(!getDivider()) {
            itemView.findViewById(R.id.shadow_view).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the map tree from MapTreeProvider and, on the main thread, opens the full API details
     * when the tree knows the map's best id. It opens the local-file details when only a local
     * file exists. If neither applies, or if loading fails, nothing happens.
     */
    private void showDetails() {
        MapTreeProvider.getInstance().get(false).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<PremiumMapApiModel>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(PremiumMapApiModel premiumMapApiModel) {
                    mPremiumMapApiModel = premiumMapApiModel;
                    if (mPremiumMapApiModel.findMap(mMap.getBestId()) != null) {
                        //We're able to find this on the API, display the full details
                        mContext.startActivity(MapDetailsActivity.createPremiumIntent(mContext, mMap.getBestId(), mMap.getLocalFileName()));
                    } else if (mMap.getLocalFileName() != null) {
                        //No API found, we have a local file though, so just display the local file details
                        mContext.startActivity(MapDetailsActivity.createPremiumLocalIntent(mContext, mMap.getLocalFileName()));
                    }
                }
            });
    }

    /**
     * A map counts as downloaded when it has a local file or stored multipart child maps, and then
     * only Open is shown. Otherwise a MULTI map shows Details and any other map shows Download.
     */
    private void showOrHideActionButtons(PremiumMapApiModel.AvailableMapInfo mapData) {
        boolean downloaded = mapData.getLocalFileName() != null || mapData.hasLocallyStoredMultipartChildMaps();
        if (downloaded) {
            mOpenButton.setVisibility(View.VISIBLE);
            mDownloadButton.setVisibility(View.INVISIBLE);
            mDetailsButton.setVisibility(View.INVISIBLE);
        } else {
            mOpenButton.setVisibility(View.INVISIBLE);

            boolean hideDownloadButton = mapData.dataType != null && mapData.dataType.equalsIgnoreCase("MULTI");
            mDownloadButton.setVisibility(hideDownloadButton ? View.INVISIBLE : View.VISIBLE);
            mDetailsButton.setVisibility(hideDownloadButton ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
