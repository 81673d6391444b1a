package com.normetia.viewranger.ui.maps.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.dialog.DeleteTileDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadTilesMapDialog;
import com.normetia.viewranger.ui.dialog.maps.LoadMissingVirtualEyeDataDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.MapsUtils;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.AvailablePremiumMapListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.TitleView;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MapTilesDetailsAdapter extends CollectionAdapter {
    PremiumMapApiModel mPremiumMapApiModel;
    Activity mActivity;
    int mScale;
    int mCountryId;

    /**
     * Loading starts from the constructor, so the adapter stays empty until the map tree is
     * delivered.
     */
    public MapTilesDetailsAdapter(Activity activity, int countryId, int scale) {
        this.mActivity = activity;
        this.mScale = scale;
        this.mCountryId = countryId;

        load();
    }

    private void load() {
        // The view factory is set before subscribing so that the rows created by show can be
        // mapped to their views.
        init();
        MapTreeProvider.getInstance().get(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PremiumMapApiModel>() {
                    @Override public void onCompleted() {

                    }

                    // Errors are only printed, which leaves the list empty.
                    @Override public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override public void onNext(PremiumMapApiModel premiumMapApiModel) {
                        mPremiumMapApiModel = premiumMapApiModel;

                        // The entry is looked up by the country and scale given to the
                        // constructor; if none matches, show leaves the list as it is.
                        PremiumMapApiModel.MapTilesInfo mapTilesInfo = premiumMapApiModel.findMapTile(mCountryId, mScale);

                        show(mapTilesInfo);
                    }
                });
    }

    private void init() {
        setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup root) {
                if (modelClass == PremiumMapApiModel.MapTilesInfo.class) {
                    return new DetailsView(context, root);
                } else if (modelClass == PremiumMapApiModel.DelayedMapTileItem.class) {
                    return new AvailablePremiumMapListItemView(context, root);
                } else if (modelClass == TitleModel.class) {
                    return new TitleView(context, root, R.layout.listitem_map_details_collection_title, false);
                }
                return super.getModelView(modelClass, context, root);
            }
        });
    }

    private void show(final PremiumMapApiModel.MapTilesInfo mapTilesInfo) {
        // With no matching entry nothing is set, so the list stays empty.
        if (mapTilesInfo == null) return;

        ObservableCollectionCollection collectionCollection = new ObservableCollectionCollection();
        collectionCollection.add(new SimpleObservableCollection(mapTilesInfo));

        // The entry itself supplies the rows of this section. Its title is hidden when the section
        // has no items, so an entry without items shows only the card.
        ObservableCollectionWithHeader itemsCollection = new ObservableCollectionWithHeader(mapTilesInfo);
        itemsCollection.setHeader(new TitleModel(R.string.my_maps_details_map_tiles_collection_title));
        itemsCollection.setShowHeaderIfEmpty(false);

        collectionCollection.add(itemsCollection);

        if(mapTilesInfo.hasLocalFilenames()) {
            collectionCollection.add(new SimpleObservableCollection(new AbstractModelWithView() {
                @Override protected View getView(Context context, ViewGroup parent) {
                    View copyrightView = LayoutInflater.from(context).inflate(R.layout.listitem_copyright, parent, false);
                    TextView text = (TextView) copyrightView.findViewById(R.id.text);

                    String mapName = mapTilesInfo.getNearestLocalFilename(null);
                    if (mapName == null) {
                        return copyrightView;
                    }
                    VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mapName);
                    if (map == null) {
                        return copyrightView;
                    }
                    text.setText(Html.fromHtml(map.getCopyright() != null ? map.getCopyright() : ""));
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                    return copyrightView;
                }
            }));
        }

        // Replacing the collection and notifying rebuilds the whole list from these sections.
        setCollection(collectionCollection);

        notifyDataSetChanged();
    }

    private class DetailsView extends AbstractModelView<PremiumMapApiModel.MapTilesInfo> {

        /**
         * These initializers run after the super constructor has inflated and stored itemView, so
         * the lookups find views in the tiles layout.
         */
        private TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
        private TextView descriptionText = (TextView) itemView.findViewById(R.id.map_description);
        private UrlImageView previewImage = (UrlImageView) itemView.findViewById(R.id.map_preview);
        private UrlImageView logo = (UrlImageView) itemView.findViewById(R.id.logo);
        /**
         * Set in update and read by every click handler, so each button acts on the entry
         * currently bound to this card.
         */
        private PremiumMapApiModel.MapTilesInfo map;

        public DetailsView(Context context, ViewGroup parent) {
            super(context, parent, LayoutInflater.from(context).inflate(R.layout.fragment_maps_details_maptiles, parent, false));

            itemView.findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    VRMapView mapView = VRMapView.getVRMapView();
                    // The current map centre, when a map view exists, picks which local file to
                    // open. Without a map view the coordinate is null, and if no file is found the
                    // tap does nothing.
                    VRCoordinate coordinate = mapView != null ? mapView.getCenterCoordinate() : null;
                    String localFilename = map.getNearestLocalFilename(coordinate);
                    if(localFilename == null) return;

                    // The main screen is opened on its map tab with the chosen premium file to
                    // display.
                    Intent mainIntent =
                            MainActivity.createIntent(mActivity);
                    MainActivity.IntentBuilder.switchTab(mainIntent,
                            MainActivity.Tab.Map);

                    MainMap.IntentBuilder.switchToPremium(mainIntent, localFilename,
                            false, false);

                    mActivity.startActivity(mainIntent);
                }
            });

            itemView.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FeatureNeedsLoginDialog.showOrRun(v.getContext(), 0, new Runnable() {
                        @Override public void run() {
                            // A layer id of zero is treated as unknown, so a message is shown
                            // instead of opening the download dialog.
                            if (map.layerId == 0) {
                                new SnackBarCompat.Builder(mActivity)
                                        .withMessage("Unknown layer id")
                                        .show();
                            } else {
                                downloadMap(map);
                            }
                        }
                    }, null, true);
                }
            });

            itemView.findViewById(R.id.button_delete_device).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    askDelete();
                }
            });

            itemView.findViewById(R.id.button_get_more).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MapsUtils.loadMoreVRCTiles(map, mActivity);
                }
            });

            itemView.findViewById(R.id.button_refresh_virtualeye).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // getMapTilesAdapter reaches the outer adapter, so this is the same activity
                    // the adapter was created with.
                    LoadMissingVirtualEyeDataDialog dialog = new LoadMissingVirtualEyeDataDialog(getMapTilesAdapter().mActivity, map);
                    dialog.show(null);
                }
            });
        }

        @Override protected void update(PremiumMapApiModel.MapTilesInfo item, Object source) {
            this.map = item;

            titleText.setText(map.getName());

            if (map.description != null && !map.description.isEmpty()) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(map.description);
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Open, delete, get more and Virtual Eye refresh apply only to tiles on the device.
            // The refresh button also needs the device to support Virtual Eye.
            if(map.hasLocalFilenames()) {
                itemView.findViewById(R.id.button_open).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.button_delete_device).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.button_get_more).setVisibility(View.VISIBLE);
                if (VECompatibilityCheck.isVirtualEyeSupported(mActivity)) {
                    itemView.findViewById(R.id.button_refresh_virtualeye).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.button_refresh_virtualeye).setVisibility(View.GONE);
                }
            } else {
                itemView.findViewById(R.id.button_open).setVisibility(View.GONE);
                itemView.findViewById(R.id.button_delete_device).setVisibility(View.GONE);
                itemView.findViewById(R.id.button_get_more).setVisibility(View.GONE);
                itemView.findViewById(R.id.button_refresh_virtualeye).setVisibility(View.GONE);
            }

            previewImage.setVisibility(View.GONE);

            if(map.copyrightIcon != null && !map.copyrightIcon.isEmpty()) {
                logo.setVisibility(View.VISIBLE);
                logo.setImageUrl(map.copyrightIcon, true);
            } else {
                logo.setVisibility(View.GONE);
            }
        }

        private void downloadMap(PremiumMapApiModel.MapTilesInfo map) {
            new DownloadTilesMapDialog(itemView.getContext(), map).showDialog();
        }

        private void askDelete() {
            // Delete is offered only when the entry's size is above zero, and the runnable given
            // to the dialog does nothing.
            if(map.size() > 0) {
                DeleteTileDialog.show(mActivity, map, new Runnable() {
                    @Override public void run() {

                    }
                });
            }
        }

        /**
         * Returns the enclosing adapter so that anonymous listeners inside the card can reach its
         * fields.
         */
        final MapTilesDetailsAdapter getMapTilesAdapter() {
            return MapTilesDetailsAdapter.this;
        }
    }
}
