package com.normetia.viewranger.ui.maps.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.data.MapModel;
import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.areaselect.AreaSelectActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.data.AvailableSavedOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.TitleView;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.CollectionAdapter;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * List adapter whose content appears only after the online map info for mLayerId has loaded; until
 * then it has no collection set.
 */
public class OnlineMapDetailsAdapter extends CollectionAdapter {
    /**
     * Id of the online map layer to show, also used to list saved copies of that map.
     */
    int mLayerId;
    Activity mActivity;

    /**
     * Fields are assigned before load() because load reads mLayerId and show later passes
     * mActivity to the saved-maps collection.
     */
    public OnlineMapDetailsAdapter(Activity activity, int id) {
        mLayerId = id;
        mActivity = activity;
        load();
    }

    /**
     * The view factory is installed before subscribing so it is in place by the time show hands
     * the adapter its collection.
     */
    private void load() {
        init();
        // The fetch is asynchronous and its result is delivered on the main thread, so show may
        // touch adapter state directly; no error handler is given here.
        OnlineMaps.getOnlineMap(mLayerId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OnlineMapInfo>() {
                    @Override
                    public void call(OnlineMapInfo downloadedInfo) {
                        show(downloadedInfo);
                    }
                });
    }

    /**
     * Maps each model class in the collection to its row view: map info gets the details card,
     * title models get the section header layout, and anything else falls back to the default
     * factory.
     */
    private void init() {
        setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class modelClass, final Context context, final ViewGroup parent) {
                if (modelClass == OnlineMapInfo.class) {
                    return new DetailsView(context, parent);
                } else if (modelClass == TitleModel.class) {
                    return new TitleView(context, parent, R.layout.listitem_map_details_collection_title, false);
                } else {
                    return super.getModelView(modelClass, context, parent);
                }
            }
        });
    }

    /**
     * A null result leaves the adapter as it was, with nothing shown.
     */
    private void show(final OnlineMapInfo map) {
        if (map == null) {
            return;
        }
        ObservableCollectionCollection collection = new ObservableCollectionCollection();
        collection.add(new SimpleObservableCollection(map));

        // Lists saved copies of this map by its integer id; with setShowHeaderIfEmpty(false) the
        // header row is hidden when there are none, so the section disappears entirely.
        AvailableSavedOnlineMapsCollection availableSavedOnlineMapsCollection = new AvailableSavedOnlineMapsCollection(mActivity, map.getIdAsInt());
        ObservableCollectionWithHeader preservedMapsCollection = new ObservableCollectionWithHeader(availableSavedOnlineMapsCollection);
        preservedMapsCollection.setShowHeaderIfEmpty(false);
        preservedMapsCollection.setHeader(new TitleModel(R.string.my_map_details_online_saved_maps_header));
        collection.add(preservedMapsCollection);

        // Anonymous model that carries its own view, so the factory is not consulted for it.
        AbstractModelWithView abstractModelWithView = new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.listitem_copyright, parent, false);
                final TextView copyrightTextView = (TextView) view.findViewById(R.id.text);
                copyrightTextView.setText(Html.fromHtml(StringUtils.defaultString(map.getCopyright())));
                copyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());
                return view;
            }

        };
        collection.add(new SimpleObservableCollection(abstractModelWithView));

        // Replacing the collection and then notifying redraws the whole list with the new rows.
        setCollection(collection);

        notifyDataSetChanged();
    }

    /**
     * Card for one OnlineMapInfo; the map field is set in update, and every click handler reads it
     * at click time, so the buttons assume update has run.
     */
    private class DetailsView extends AbstractModelView<OnlineMapInfo> {
        private TextView titleText;
        private TextView subscriptionText;
        private TextView expiryText;
        private HtmlTextView descriptionText;
        private UrlImageView logoView;
        private OnlineMapInfo map;
        private InteractiveMapView mapView;
        private UrlImageView mapPreview;

        public DetailsView(final Context context, ViewGroup parent) {
            // The card layout is inflated with the parent for layout params but not attached,
            // leaving attachment to the list.
            super(context, parent, LayoutInflater.from(context).inflate(R.layout.fragment_maps_details_online, parent, false));

            mapView = (InteractiveMapView) itemView.findViewById(R.id.map_preview_interactive);

            // Opens the main activity on the Map tab switched to this online map, using the id
            // current when the button is tapped.
            View.OnClickListener onMapMapListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MainActivity.createIntent(context);
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    MainMap.IntentBuilder.switchToOnline(intent, map.getIdAsInt());
                    context.startActivity(intent);
                }
            };
            itemView.findViewById(R.id.button_open).setOnClickListener(onMapMapListener);
            mapView.setOnClickListener(onMapMapListener);
            itemView.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveMap(context);
                }
            });
            itemView.findViewById(R.id.button_renew).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    renewSubscription(context);
                }
            });
            itemView.findViewById(R.id.button_manage_subscription).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the Play Store subscriptions page; any failure, such as no app
                        // able to handle the link, is reported in an error dialog instead of
                        // propagating.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        UnknownErrorDetailsDialog.show(context, e);
                    }
                }
            });

            // Tapping the interactive preview starts area selection for saving, the same action as
            // the download button.
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveMap(context);
                }
            });

            itemView.findViewById(R.id.button_upgrade).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the user to the paywall with the map's purchase URL, which update only
                    // exposes when the map cannot be drawn and that URL exists.
                    SOMRUtils.showPaywall(getContext(), map.getCanDrawPurchaseURL());
                }
            });

            mapPreview = (UrlImageView) itemView.findViewById(R.id.map_preview_static);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            subscriptionText = (TextView) itemView.findViewById(R.id.subscription_text);
            expiryText = (TextView) itemView.findViewById(R.id.expiry_text);
            descriptionText = (HtmlTextView) itemView.findViewById(R.id.map_description);
            logoView = (UrlImageView) itemView.findViewById(R.id.logo);
        }

        @Override
        protected void update(final OnlineMapInfo data, Object cookie) {
            map = data;

            // For country 1 the title comes from the map options list, filled later on the main
            // thread; each option with a matching country overwrites the title, so the last match
            // wins, and no match leaves it unset.
            if (map.getCountry() == 1) {
                MapOptions
                        .getMapOptions(false, false)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<MapsModel>() {
                            @Override
                            public void call(MapsModel mapsModel) {
                                for (MapModel anotherMap : mapsModel.getMaps()) {
                                    if (anotherMap.getCountry().intValue() == map.getCountry()) {
                                        titleText.setText(anotherMap.getName());
                                    }
                                }
                            }
                        });
            } else
                titleText.setText(map.getName());

            // The subscription line is hidden when there is no subscription name.
            if (map.getSubscriptionName() != null) {
                subscriptionText.setVisibility(View.VISIBLE);
                subscriptionText.setText(map.getSubscriptionName());
            } else {
                subscriptionText.setVisibility(View.GONE);
            }

            // The manage button appears only for maps whose subscription is managed by
            // "playStore", when the app store flag is 3, and when both subscription name and type
            // are present.
            if (map.getSubscriptionManagement() != null && map.getSubscriptionManagement().equals("playStore") && VRConfigure.getAppStoreFlag() == 3

                    && map.getSubscriptionName() != null && map.getSubscriptionType() != null) {
                itemView.findViewById(R.id.button_manage_subscription).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.button_manage_subscription).setVisibility(View.GONE);
            }

            // Expiry handling with no management source: a positive expiry (in seconds since the
            // epoch) is formatted with the device's locale date format into the "%@" slot of the
            // expires string.
            if ((map.getExpires() != null && map.getExpires() > 0)
                    && (map.getSubscriptionManagement() == null || map.getSubscriptionManagement().length() == 0)) {
                Date date = new Date(map.getExpires() * 1000L);
                DateFormat df = android.text.format.DateFormat.getDateFormat(itemView.getContext());

                ((TextView) itemView.findViewById(R.id.expiry_text)).setText(VRApplication.getAppContext().getString(R.string.my_maps_subscription_expires).replace("%@", df.format(date)));

                // Milliseconds left until expiry, negative once it has passed; e.g. 3 days left
                // gives 259,200,000.
                long expiryWarningDateInMS = map.getExpires().intValue() * 1000L - System.currentTimeMillis();

                // Warning window in milliseconds; e.g. 7 warn days gives 604,800,000, so with 3
                // days left the expiry text and renew button are made visible.
                long expiryWarningInMS = (long) map.getExpiryWarnDays() * 1000 * 60 * 60 * 24;

                if (expiryWarningDateInMS < expiryWarningInMS) {
                    expiryText.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.button_renew).setVisibility(View.VISIBLE);
                }
            } else if (map.getSubscriptionManagement() != null && (map.getSubscriptionManagement().length() != 0)) {
                StringBuffer stringBuffer = new StringBuffer();

                String str = map.getSubscriptionManagement();
                // "playStore" and "amazon" add an optional expiry line then a managed-by line;
                // "lifetime" adds only the lifetime text; other values add nothing.
                switch (str) {
                    case "playStore": {
                        if (map.getExpires() != null && map.getExpires() > 0) {
                            Date date = new Date(map.getExpires() * 1000L);
                            DateFormat df = android.text.format.DateFormat.getDateFormat(itemView.getContext());
                            stringBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_expires).replace("%@", df.format(date)));
                            stringBuffer.append("\n");
                        }

                        stringBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_managed_by_play_store));
                        break;
                    }
                    case "amazon": {
                        if (map.getExpires() != null && map.getExpires() > 0) {
                            Date date = new Date(map.getExpires() * 1000L);
                            DateFormat df = android.text.format.DateFormat.getDateFormat(itemView.getContext());
                            stringBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_expires).replace("%@", df.format(date)));
                            stringBuffer.append("\n");
                        }
                        stringBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_managed_by_amazon));
                        break;
                    }
                    case "lifetime": {
                        stringBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_subscription_lifetime_subscription));
                        break;
                    }
                }
                // The expiry view shows the assembled text even when it holds a single line.
                expiryText.setVisibility(View.VISIBLE);
                expiryText.setText(stringBuffer);
                itemView.findViewById(R.id.button_renew).setVisibility(View.GONE);
            } else {
                expiryText.setVisibility(View.GONE);
                itemView.findViewById(R.id.button_renew).setVisibility(View.GONE);
            }

            // Prefers the long description and falls back to the short one; HTML is rendered only
            // when one of them is non-empty, otherwise the view is hidden.
            String description = map.getLongDescription();
            if (description == null || description.isEmpty()) description = map.getDesc();
            if (description != null && !description.isEmpty()) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setHtmlFromString(description, true);
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Download is offered only when there are preset areas to pre-cache and the map may be
            // drawn, either because drawing is allowed or because no purchase URL gates it.
            if (map.getPresetPreCacheList() != null && map.getPresetPreCacheList().size() > 0
                    // Can draw map check
                    && (map.getCanDrawMap() || map.getCanDrawPurchaseURL() == null)) {
                itemView.findViewById(R.id.button_download).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.button_download).setVisibility(View.GONE);
            }

            // The logo is loaded as a 40dp square when an icon URL exists.
            if (map.getIconURL() != null && !map.getIconURL().isEmpty()) {
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageUrl(map.getIconURL(), ScreenUtils.dp(40), ScreenUtils.dp(40));
            }

            // Non-subscription maps get a live tile preview; subscription maps get a static image
            // if a preview URL exists, else no preview.
            if (map.getSubscriptionType() == null) {
                //Online map is not subscription based, show interactive preview

                mapView.setVisibility(View.VISIBLE);
                mapPreview.setVisibility(View.GONE);

                VRCoordinate coordinateToCenter = null;
                // The preview centres on the main map's current centre when a map view exists,
                // otherwise on the centre of this map's bounds.
                VRMapView vrMapView = VRMapView.getVRMapView();
                if (vrMapView == null || map.getSubscriptionType() != null) {
                    coordinateToCenter = map.getCoordinateBounds().center();
                } else {
                    coordinateToCenter = vrMapView.getCenterCoordinate();
                }
                double size = 0.2;
                // Builds a 0.4 degree square around the centre; e.g. centre 51.5, -0.1 gives 51.3,
                // -0.3 to 51.7, 0.1.
                VRCoordinateRect vrCoordinateRect = new VRCoordinateRect(coordinateToCenter.getLatitude() - size, coordinateToCenter.getLongitude() - size, coordinateToCenter.getLatitude() + size, coordinateToCenter.getLongitude() + size);

                ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                // The preview is a square as wide as the screen's smaller side less padding on
                // both sides; e.g. 1080 px minus 2 × 48 px gives 984 px.
                layoutParams.width = layoutParams.height = ScreenUtils.getSmallestSize() - (int) (2 * getContext().getResources().getDimension(R.dimen.large_padding));
                mapView.setLayoutParams(layoutParams);

                mapView.setLegendEnabled(true);
                if (getContext() != null && map.getCopyright() != null && StringUtils.containsIgnoreCase(map.getCopyright(), "mapbox")) {
                    mapView.setAttributionEnabled(true);
                    mapView.setAttributionDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mapbox_logo_icon_png));
                }

                // Tiles come from this map's online provider, shown within the computed rectangle.
                OnlineTileProvider tileProvider = new OnlineTileProvider(map.getIdAsInt());
                MapShowObjectsUtils.showMapWithBounds(mapView, tileProvider, vrCoordinateRect, false);
            } else if (map.getPreview() != null && !map.getPreview().isEmpty()) {

                //Show download preview image
                mapView.setVisibility(View.GONE);
                mapPreview.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = mapPreview.getLayoutParams();
                // The static preview uses the same square size, and the image is requested at
                // exactly that size.
                layoutParams.width = layoutParams.height = ScreenUtils.getSmallestSize() - (int) (2 * getContext().getResources().getDimension(R.dimen.large_padding));
                mapPreview.setLayoutParams(layoutParams);
                mapPreview.setImageUrl(map.getPreview(), layoutParams.width, layoutParams.height);
            } else {
                mapView.setVisibility(View.GONE);
                mapPreview.setVisibility(View.GONE);
            }

            // A map that cannot be drawn but has a purchase URL swaps the open button for the
            // upgrade button.
            if(!map.getCanDrawMap() && map.getCanDrawPurchaseURL() != null){
                itemView.findViewById(R.id.button_upgrade).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.button_open).setVisibility(View.GONE);
            }
        }

        /**
         * Starts area selection for this map id, seeded with the bounds currently visible on the
         * main map.
         */
        private void saveMap(Context context) {
            context.startActivity(AreaSelectActivity.createIntent(context,
                    map.getId(),
                    MapSettings.getInstance().getVisibleMapBounds(),
                    true));
        }

        /**
         * Does nothing when the map has no renewal deep link; otherwise the link is resolved
         * asynchronously into an intent.
         */
        private void renewSubscription(final Context context) {
            if (map.getRenewalDeeplink() != null) {
                IntentHelper.getDeepLinkIntent(context, map.getRenewalDeeplink(), true, Analytics.SourceAction.MyMapsRenewal, false)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                // A null intent means the link resolved to nothing to start, so no
                                // activity is launched.
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Resolution failures are only printed, leaving the card
                                // unchanged.
                                throwable.printStackTrace();
                            }
                        });
            }
        }
    }

}
