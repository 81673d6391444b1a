package com.normetia.viewranger.ui.maps.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.dialog.maps.DeleteMapDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadSavedOnlineMapDialog;
import com.normetia.viewranger.ui.dialog.maps.LoadMissingVirtualEyeDataDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.EditableTextView;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Adapter whose rows come from an ObservableCollectionCollection; it stays empty until the
 * asynchronous lookup in load succeeds.
 */
public class SavedOnlineMapDetailsAdapter extends CollectionAdapter {

    /**
     * Activity used to finish the screen, read strings, show dialogs and start intents; the shown
     * code never clears it, although the guards allow it to be null.
     */
    Activity mActivity;
    /**
     * Id of the saved map, passed to SavedOnlineMaps.getById.
     */
    long mMapId;

    public SavedOnlineMapDetailsAdapter(Activity activity, long mapId) {
        super();
        mMapId = mapId;
        mActivity = activity;
        // Loading starts as soon as the adapter is constructed, so the list stays empty until show
        // runs on the main thread.
        load();
    }

    /**
     * Runs the two lookups and fills mapModel.savedMap, then mapModel.onlineMap, before the
     * subscriber decides whether to show or finish.
     */
    private void load() {
        // The view factory must be in place before show sets a collection, so the details model
        // gets a DetailsView instead of a default row.
        init();

        // One model instance is captured by both flatMap steps and the subscriber, so the later
        // steps see the fields that earlier steps set.
        final MapDetailsModel mapModel = new MapDetailsModel();

        SavedOnlineMaps.getInstance().getById(mMapId).flatMap(new Func1<SavedOnlineMapInfo, Observable<OnlineMapInfo>>() {
            @Override
            public Observable<OnlineMapInfo> call(SavedOnlineMapInfo savedMap) {
                // A missing saved map emits null, which the next step treats like a missing online
                // map, so the result is false and the activity finishes.
                if (savedMap == null) {
                    return Observable.just(null);
                }
                mapModel.savedMap = savedMap;

                // The saved map's layer id is the key used to fetch its online layer description.
                return OnlineMaps.getOnlineMap(savedMap.getLayerId());
            }
        }).flatMap(new Func1<OnlineMapInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(OnlineMapInfo onlineMap) {
                // A false result here means the chain ends in finishing the activity instead of
                // showing anything.
                if (onlineMap == null) {
                    return Observable.just(false);
                }
                mapModel.onlineMap = onlineMap;
                return Observable.just(true);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                // success is true only when both lookups returned non-null objects; otherwise the
                // activity is closed unless it is already null or finishing.
                if (success) {
                    show(mapModel);
                } else {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        mActivity.finish();
                    }
                }
            }
        });
    }

    private void init() {
        setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup container) {
                if (modelClass == MapDetailsModel.class) {
                    return new DetailsView(context, container);
                }
                return super.getModelView(modelClass, context, container);
            }
        });
    }

    private void show(final MapDetailsModel model) {
        if (model == null) {
            return;
        }
        ObservableCollectionCollection collectionCollection = new ObservableCollectionCollection();

        collectionCollection.add(new SimpleObservableCollection(model));

        if (model.onlineMap != null && model.onlineMap.getCopyright() != null && !model.onlineMap.getCopyright().isEmpty()) {
            collectionCollection.add(new SimpleObservableCollection(new AbstractModelWithView() {
                @Override
                protected View getView(Context context, ViewGroup container) {
                    // The row is inflated without being attached; the container is only passed so
                    // its layout parameters apply.
                    View result = LayoutInflater.from(context).inflate(R.layout.listitem_copyright, container, false);

                    TextView t = (TextView) result.findViewById(R.id.text);
                    t.setText(Html.fromHtml(model.onlineMap.getCopyright()));
                    // Without LinkMovementMethod, links in the HTML notice would be displayed but
                    // would not respond to taps.
                    t.setMovementMethod(LinkMovementMethod.getInstance());
                    return result;
                }
            }));
        }

        setCollection(collectionCollection);
        // Redraws the list after the new collection replaces any previous one.
        notifyDataSetChanged();
    }

    /**
     * Binds one MapDetailsModel to the saved-map details layout. The mapModel field is set on each
     * update and read later by click handlers and asynchronous callbacks.
     */
    private class DetailsView extends AbstractModelView<MapDetailsModel> {

        private UrlImageView mapPreview;
        private EditableTextView titleText;
        private TextView detailsText;

        /**
         * Stays null until the first update call; the title listener and every button handler
         * dereference it, so they depend on update having run.
         */
        MapDetailsModel mapModel;

        public DetailsView(Context context, ViewGroup container) {
            super(context, container, LayoutInflater.from(context).inflate(R.layout.fragment_maps_details_saved, container, false));

            mapPreview = (UrlImageView) itemView.findViewById(R.id.map_preview_static);
            titleText = (EditableTextView) itemView.findViewById(R.id.title_text);

            // A title edit renames the saved map, saves it, and tells the map controller that
            // server maps changed, so other views can refresh.
            titleText.setOnTitleChangedListener(new EditableTextView.OnTitleChanged() {
                @Override
                public void onChange(String text) {
                    mapModel.savedMap.setName(text);
                    mapModel.savedMap.save(true);

                    VRApplication.getApp().getMapController().notifyServerMapsUpdated();
                }
            });

            detailsText = (TextView) itemView.findViewById(R.id.details_text);
        }

        @Override
        protected void update(final MapDetailsModel model, Object key) {
            // Must be assigned first, because the detail text, premium icons, skyline button and
            // preview below all read mapModel rather than model.
            this.mapModel = model;

            titleText.setText(model.savedMap.getName());
            detailsText.setText(getMapSelectionDetailText());

            setShowPremiumIcon(mapModel.savedMap.getLayerId());

            showVERefreshOption();

            // The download button and completeness bar are hidden once
            // getAreMoreOrLessAllBitmapsDownloaded reports the area as essentially complete, and
            // shown otherwise.
            if (model.savedMap.getAreMoreOrLessAllBitmapsDownloaded()) {
                itemView.findViewById(R.id.button_download).setVisibility(View.GONE);
                itemView.findViewById(R.id.completeness_layout).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.button_download).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.completeness_layout).setVisibility(View.VISIBLE);
            }

            // Listeners are set again on every update and replace the previous ones; they read
            // mapModel at click time, so they act on the most recently bound model.
            itemView.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FeatureNeedsNetworkDialog.showOrRun((Activity) v.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            downloadSOMRorShowPaywall(mapModel.savedMap.getLayerId(), false, false);
                        }
                    });
                }
            });

            String completenessText = mActivity.getResources().getString(R.string.my_maps_details_download_incomplete_percentage);
            // The percentage is substituted by hand. A fraction of 0.437 gives 43.7, which is
            // truncated to 43, and values over 1 are capped at 100. If the resource text is
            // "%d%%", this line and the next produce "43%".
            completenessText = completenessText.replace("%d", "" + (int) (Math.min((mapModel.savedMap.getDownloadedBitmapsFraction() * 100), 100)));
            completenessText = completenessText.replace("%%", "%");
            ((TextView) itemView.findViewById(R.id.completeness_text)).setText(completenessText);

            itemView.findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canViewSOMR(mapModel.savedMap.getLayerId());
                }
            });

            // Refresh differs from download only in passing forceStandardDownload as true, which
            // reaches downloadTiles(true) after the paywall check.
            itemView.findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    FeatureNeedsNetworkDialog.showOrRun((Activity) view.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            downloadSOMRorShowPaywall(mapModel.savedMap.getLayerId(), false, true);
                        }
                    });
                }
            });

            itemView.findViewById(R.id.button_delete_device).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askDelete(false);
                }
            });

            // Deleting from the account first requires a login. A saved map without a server id
            // gets a snackbar message instead of the delete dialog.
            itemView.findViewById(R.id.button_delete_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeatureNeedsLoginDialog.showOrRun(v.getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            if (mapModel.savedMap.getServerId() == null) {

                                SnackBarCompat.Builder sb = new SnackBarCompat.Builder(mActivity);
                                sb.withMessage("Map is not yet stored in account");
                                sb.show();
                            } else {
                                askDelete(true);
                            }
                        }
                    }, null, true);
                }
            });

            // Unlike download and refresh, this path skips the network dialog and goes straight to
            // the paywall check, with isSkyline set to true.
            itemView.findViewById(R.id.button_refresh_virtualeye).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    downloadSOMRorShowPaywall(mapModel.savedMap.getLayerId(), true, false);
                }
            });

            showPreviewMap();
        }

        /**
         * zip waits until all three sources have emitted, then combines them. The download and
         * refresh premium icons show when the layer is not savable or a paywall URL exists for
         * this selection. The open icon shows when the layer is not viewable. The returned TRUE is
         * ignored, and errors are only printed.
         */
        private void setShowPremiumIcon(int mapId) {
            Observable.zip(
                    SOMRUtils.isMapNotSavable(mapId),
                    SOMRUtils.isMapNotViewable(mapId),
                    SOMRUtils.getPaywallURLforNonSavableMapLayer(mapId, mapModel.savedMap.getSelectionCount(), mapModel.savedMap.getMinStep()),
                    (Boolean isMapNotSavable, Boolean isNotViewable, String paywallUrl) -> {
                        if (isMapNotSavable || paywallUrl != null) {
                            // download
                            itemView.findViewById(R.id.button_refresh_prem_icon).setVisibility(View.VISIBLE);
                            itemView.findViewById(R.id.button_download_prem_icon).setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.button_refresh_prem_icon).setVisibility(View.GONE);
                            itemView.findViewById(R.id.button_download_prem_icon).setVisibility(View.GONE);
                        }

                        if (isNotViewable) {
                            // open
                            itemView.findViewById(R.id.button_open_prem_icon).setVisibility(View.VISIBLE);

                        } else {
                            itemView.findViewById(R.id.button_open_prem_icon).setVisibility(View.GONE);
                        }

                        return Boolean.TRUE;
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {

            }, throwable -> throwable.printStackTrace());
        }

        private void showVERefreshOption() {
            // The skyline refresh button is visible only when the device supports it and the
            // subscription check emits true; otherwise it is hidden.
            FeatureNeedsSubscriptionDialog.showPremiumIcon(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean showPrem) {

                    if (VECompatibilityCheck.isVirtualEyeSupported(mActivity) && showPrem) {
                        itemView.findViewById(R.id.button_refresh_virtualeye).setVisibility(View.VISIBLE);
                    } else {
                        itemView.findViewById(R.id.button_refresh_virtualeye).setVisibility(View.GONE);
                    }

                }
            });
        }

        /**
         * A null paywall URL means the selection can be saved, so the request is dispatched.
         * Skyline requests open LoadMissingVirtualEyeDataDialog; other requests call downloadTiles
         * with forceStandardDownload as its argument. Any error is printed and shown in an error
         * dialog.
         */
        private void downloadSOMRorShowPaywall(int mapId, final boolean isSkyline, final boolean forceStandardDownload) {
            SOMRUtils.getPaywallURLforNonSavableMapLayer(mapId, mapModel.savedMap.getSelectionCount(), mapModel.savedMap.getMinStep()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String paywallUrl) {
                    if (paywallUrl == null) {
                        // we have paid for this
                        if (isSkyline) {
                            // outerAdapter().mActivity refers to the same activity field as
                            // mActivity used elsewhere in this class.
                            new LoadMissingVirtualEyeDataDialog(outerAdapter().mActivity, mapModel.savedMap).show(null);
                        } else if (forceStandardDownload) {
                            downloadTiles(true);
                        } else {
                            downloadTiles(false);
                        }
                    } else {
                        //show paywall
                        SOMRUtils.showPaywall(getContext(), paywallUrl);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    UnknownErrorDetailsDialog.show(getContext(), throwable);
                }
            });
        }

        /**
         * Exposes the enclosing adapter instance to code inside the view.
         */
        final SavedOnlineMapDetailsAdapter outerAdapter() {
            return SavedOnlineMapDetailsAdapter.this;
        }

        /**
         * When no paywall URL comes back, builds an intent for MainActivity that switches to the
         * map tab, selects the saved online layer and frames its saved bounds. Otherwise it opens
         * the paywall.
         */
        private void canViewSOMR(int mapId) {
            SOMRUtils.getPaywallURLforNonViewableMapLayer(mapId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String paywallUrl) {
                    if (paywallUrl == null) {
                        // we have paid for this

                        Intent intent = MainActivity.createIntent(mActivity);
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                        MainMap.IntentBuilder.switchToOnline(intent, mapModel.savedMap.getLayerId());
                        MainMap.IntentBuilder.showBounds(intent, mapModel.savedMap.getBounds());
                        mActivity.startActivity(intent);
                    } else {
                        //show paywall
                        SOMRUtils.showPaywall(getContext(), paywallUrl);
                    }
                }
            });
        }

        /**
         * Does nothing if the activity is gone. The dialog's completion callback closes the
         * details screen after checking the activity again, since it may have finished while the
         * dialog was open.
         */
        private void askDelete(boolean linkAccountFlow) {
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            DeleteMapDialog.show(mActivity, mapModel.savedMap, linkAccountFlow, new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }
                    mActivity.finish();
                }
            });
        }

        /**
         * Starts the download through DownloadSavedOnlineMapDialog; the Boolean result is received
         * on the main thread and ignored.
         */
        private void downloadTiles(boolean downloadVE) {
            DownloadSavedOnlineMapDialog mapDownload = new DownloadSavedOnlineMapDialog(mActivity);

            mapDownload.download(mapModel.savedMap, downloadVE, true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean result) {
                }
            });
        }

        /**
         * Estimates download size from the selection. The tile count quadruples with each zoom
         * step above minStep. For example, 10 tiles from step 12 to 14 gives 10 + 40 + 160 = 210
         * tiles, and at an average of 20000 bytes per tile that is 4,200,000 bytes.
         */
        private String getMapSelectionDetailText() {
            int tileCount = mapModel.savedMap.getSelectionCount();
            int minStep = mapModel.savedMap.getMinStep();
            int maxStep = mapModel.savedMap.getMaxStep();

            int tileTotal = 0;

            for (int i = minStep; i <= maxStep; i++) {
                int tilesInThisZoomLevel = (int) Math.pow(4, i - minStep) * tileCount;
                tileTotal += tilesInThisZoomLevel;
            }

            // Multiplies the layer's average tile size by the total tile count in double
            // arithmetic before the value is truncated to long for formatting.
            double sizeEstimate = (double) mapModel.onlineMap.getAvTileSizeBytes().intValue() * tileTotal;

            StringBuffer result = new StringBuffer();

            String tilesNo = mActivity.getString(R.string.mapSave_n_tiles).replaceFirst("%N", Integer.toString(tileCount));

            String size = mActivity.getString(R.string.my_maps_approx_size) + " " + Formatter.formatShortFileSize(VRApplication.getAppContext(), (long) sizeEstimate);

            String label = mActivity.getString(R.string.my_maps_zoom_levels_label);

            String to = mActivity.getString(R.string.my_maps_zoom_levels_to);
            // The zoom string uses %1$@ and %2$@ placeholders, which are replaced with the minimum
            // and maximum steps.
            to = to.replace("%1$@", mapModel.savedMap.getMinStep() + "");
            to = to.replace("%2$@", mapModel.savedMap.getMaxStep() + "");
            String zoom = label + " " + to;

            if (mapModel.onlineMap != null) {
                int labelResId;
                // A layer with no subscription id is described as a free map; any other layer is
                // described as premium.
                if (mapModel.onlineMap.getSubscriptionID() == null) {
                    labelResId = R.string.my_maps_this_is_a_saved_area_of_a_free_online_map;
                } else {
                    labelResId = R.string.my_maps_this_is_a_saved_area_of_a_premium_online_map;
                }
                String premOrFree = mActivity.getString(labelResId);
                result.append(premOrFree + "\n\n");
            }

            // Result order: an optional free-or-premium sentence followed by a blank line, then
            // the size line, a newline, and the zoom range.
            result.append(size);
            result.append("\n");
            result.append(zoom);

            return result.toString();
        }

        private void showPreviewMap() {
            // Selections larger than 100 tiles get no preview; the early return means no preview
            // URL is ever requested for them.
            if (mapModel.savedMap.getSelectionCount() > 100) {
                mapPreview.setVisibility(View.GONE);
                return;
            } else {
                mapPreview.setVisibility(View.VISIBLE);
            }

            ViewGroup.LayoutParams layoutParams;
            layoutParams = mapPreview.getLayoutParams();

            // The preview is a square whose side is the smallest screen dimension minus
            // large_padding on both sides.
            int dim = ScreenUtils.getSmallestSize();
            dim -= (int) (getContext().getResources().getDimension(R.dimen.large_padding) * 2.0);
            layoutParams.height = dim;
            layoutParams.width = dim;
            mapPreview.setLayoutParams(layoutParams);

            // If hashing throws, md5 stays null and the URL below carries the text "null" in its
            // place.
            String md5 = null;
            try {
                md5 = VRMD5.getMD5(mapModel.savedMap.getSelectionString());

            } catch (NoSuchAlgorithmException e) {

            } catch (UnsupportedEncodingException e) {

            }

            // The URL carries the square size, the saved map id and a hash of the selection
            // string, so a changed selection produces a different URL.
            String urlBit = "localrender://savedmappreview/" + dim + "/" + dim + "/" + mapModel.savedMap.getId() + "?moddate=6.3.29-" + md5;

            mapPreview.setImageUrl(urlBit);
        }
    }

    /**
     * Holder filled in by load. Its modification observable comes from savedMap, so savedMap must
     * be set before the observable is requested; changes to onlineMap are not observed.
     */
    private class MapDetailsModel implements ObservableModel {
        public SavedOnlineMapInfo savedMap;
        public OnlineMapInfo onlineMap;

        @Override
        public Observable<Object> getModificationObservable() {
            return savedMap.getModificationObservable();
        }
    }
}
