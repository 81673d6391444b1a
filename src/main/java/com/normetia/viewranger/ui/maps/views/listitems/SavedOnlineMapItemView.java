/*
 * Binds a saved online map row whose item is either a map stored on the device
 * (SavedOnlineMapInfo) or one known only from the server (SavedOnlineMapApiModel). update chooses
 * which of the download, open and upgrade buttons to show and sets the status text. It then
 * asynchronously asks whether the layer is savable, which may swap in the upgrade button, and
 * loads the layer's OnlineMapInfo for the preview and subtitle. The downloadNotStarted flag set in
 * update decides whether canDownloadSOMR hands the item to downloadMap or to completeDownload.
 * Every async result is observed on the main thread before any view is touched.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.api.SavedOnlineMapsService;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadSavedOnlineMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class SavedOnlineMapItemView extends AbstractModelView<MapInfo> {

    /**
     * Item last bound by update; every click handler reads this field, so each handler acts on the
     * row's current content.
     */
    MapInfo mMap = null;
    TextView mNameView;
    TextView mDownloadStatus;
    UrlImageView mIconView;
    /**
     * Layer info for the most recently loaded layer; it is reused when the row is rebound to a map
     * with the same layer id.
     */
    OnlineMapInfo mOnlineMap = null;
    View mOpenButton;
    View mDownloadButton;
    View mUpgradeButton;
    View mDownloadStatusView;
    /**
     * Set to true when the downloadMap stream completes.
     */
    boolean mapDownloaded;

    /**
     * Written by update; true sends canDownloadSOMR to downloadMap, and false sends it to
     * completeDownload.
     */
    boolean downloadNotStarted = false;

    public SavedOnlineMapItemView(Context context, ViewGroup parent) {
        super(context,
                parent,
                LayoutInflater.from(context).inflate(com.normetia.viewranger.android.R.layout.listitem_maps_savedonline_map, parent, false));

        mNameView = (TextView) itemView.findViewById(com.normetia.viewranger.android.R.id.text);
        mDownloadStatus = (TextView) itemView.findViewById(com.normetia.viewranger.android.R.id.downloadstatus);
        mIconView = (UrlImageView) itemView.findViewById(com.normetia.viewranger.android.R.id.map_icon);
        mDownloadButton = itemView.findViewById(com.normetia.viewranger.android.R.id.map_action_button);
        mOpenButton = itemView.findViewById(com.normetia.viewranger.android.R.id.map_open_button);
        mUpgradeButton = itemView.findViewById(com.normetia.viewranger.android.R.id.map_upgrade_button);
        mDownloadStatusView = itemView.findViewById(com.normetia.viewranger.android.R.id.downloadstatusview);

        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(mMap);
            }
        });

        // Each button listener is attached only if the inflated layout contains that button.
        if(mDownloadButton != null) {
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the two saved map types can be downloaded; the permission check is
                    // handed to FeatureNeedsLoginDialog.showOrRun as its Runnable.
                    if(mMap instanceof SavedOnlineMapInfo || mMap instanceof SavedOnlineMapApiModel) {
                        FeatureNeedsLoginDialog.showOrRun(v.getContext(), 0, new Runnable() {
                            @Override
                            public void run() {
                                // A stored map supplies its layer id through getLayerId, and a
                                // server model supplies it through getMap_layer_id.
                                int mapId = mMap instanceof SavedOnlineMapInfo ? ((SavedOnlineMapInfo) mMap).getLayerId() : ((SavedOnlineMapApiModel) mMap).getMap_layer_id();
                                canDownloadSOMR(mapId);
                            }
                        }, null, true);
                    }
                }
            });
        }

        if(mOpenButton != null){
            mOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a map stored on the device can be opened, and the view permission check
                    // runs first.
                    if(mMap instanceof SavedOnlineMapInfo){
                        canViewSOMR(((SavedOnlineMapInfo)mMap).getLayerId());
                    }
                }
            });
        }

        if(mUpgradeButton != null){
            mUpgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upgrade button reuses the download check, which shows the paywall while
                    // the layer is not savable and continues the download once it is.
                    int mapId = mMap instanceof SavedOnlineMapInfo ? ((SavedOnlineMapInfo) mMap).getLayerId() : ((SavedOnlineMapApiModel) mMap).getMap_layer_id();
                    canDownloadSOMR(mapId);
                }
            });
        }
    }

    @Override
    protected void update(MapInfo item, Object args) {
        MapInfo oldMap = mMap;
        mMap = item;

        // A missing name is shown as a dash.
        if(mMap.getName() != null) {
            mNameView.setText(mMap.getName());
        } else {
            mNameView.setText("-");
        }

        if (mMap instanceof SavedOnlineMapInfo) {
            SavedOnlineMapInfo singledMap = (SavedOnlineMapInfo) mMap;

            // A fully downloaded stored map offers open instead of download. Its status line is
            // cleared until showOnlineMapInfo fills in the layer name.
            if(singledMap.getAreMoreOrLessAllBitmapsDownloaded()) {
                mDownloadButton.setVisibility(View.INVISIBLE);
                mOpenButton.setVisibility(View.VISIBLE);

                showPremiumIcon(((SavedOnlineMapInfo) mMap).getLayerId(), true);

                mDownloadStatusView.setVisibility(View.VISIBLE);
                mDownloadStatus.setText("");

                downloadNotStarted = true;
            } else {
                // After more than two attempts (three or more) the row offers open instead of
                // another download, yet still shows the paused percentage below.
                if(singledMap.getAttemptedDownloads() > 2) {
                    mDownloadButton.setVisibility(View.INVISIBLE);
                    mOpenButton.setVisibility(View.VISIBLE);

                    showPremiumIcon(((SavedOnlineMapInfo) mMap).getLayerId(), true);

                    downloadNotStarted = true;
                } else {
                    mDownloadButton.setVisibility(View.VISIBLE);
                    mOpenButton.setVisibility(View.INVISIBLE);

                    // onDevice false means a layer that cannot be saved gets the upgrade button in
                    // place of download.
                    showPremiumIcon(((SavedOnlineMapInfo) mMap).getLayerId(), false);

                    downloadNotStarted = false;
                }

                mDownloadStatusView.setVisibility(View.VISIBLE);

                String pausedText = mContext.getResources().getString(com.normetia.viewranger.android.R.string.my_maps_saved_online_region_download_paused);

                // The fraction is scaled to a percent, capped at 100 and truncated before it
                // replaces %@ in the paused text: 0.456 gives "45%", and 1.2 gives "100%".
                pausedText = pausedText.replace("%@", ((int) Math.min(singledMap.getDownloadedBitmapsFraction() * 100.0, 100.0)) + "%");
                mDownloadStatus.setText(pausedText);
                mDownloadStatus.setTextColor(mContext.getResources().getColor(com.normetia.viewranger.android.R.color.listitemSecondaryText));
            }

        } else if (mMap instanceof SavedOnlineMapApiModel){
            // A server-only model is treated as not downloaded, so it offers download and leaves
            // the status empty until the layer name arrives.
            mDownloadButton.setVisibility(View.VISIBLE);
            mOpenButton.setVisibility(View.INVISIBLE);

            showPremiumIcon(((SavedOnlineMapApiModel) mMap).getMap_layer_id(), false);

            mDownloadStatusView.setVisibility(View.VISIBLE);
            mDownloadStatus.setText("");

            downloadNotStarted = true;
        }

        // Called for every item; loadOnlineMapInfo returns at once for MapInfo types other than
        // the two saved ones.
        loadOnlineMapInfo(mMap);

        // Rows are recycled, so the shadow is set in both directions.
        if(!getDivider()) {
            itemView.findViewById(com.normetia.viewranger.android.R.id.shadow_view).setVisibility(View.GONE);
        } else {
            itemView.findViewById(com.normetia.viewranger.android.R.id.shadow_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the layer id from the model. It shows the cached mOnlineMap when the ids match and
     * otherwise fetches the layer info asynchronously.
     */
    private void loadOnlineMapInfo(final MapInfo model) {
        int layerId = -1;
        if (model instanceof SavedOnlineMapInfo) {
            layerId = ((SavedOnlineMapInfo) model).getLayerId();
        } else if(model instanceof SavedOnlineMapApiModel) {
            layerId = ((SavedOnlineMapApiModel) model).getMap_layer_id();
        } else {
            return;
        }

        if (mOnlineMap != null
                && mOnlineMap.getIdAsInt() == layerId) {
            showOnlineMapInfo();
        } else {
            // Clears the old icon so a recycled row does not show the previous map's preview while
            // the fetch is pending.
            mIconView.setImageBitmap(null);

            OnlineMaps.getOnlineMap(layerId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<OnlineMapInfo>() {
                @Override
                public void call(OnlineMapInfo onlineMap) {

                    // A null result leaves the row without layer info, and the empty error handler
                    // drops failures.
                    if (onlineMap == null)
                        return;

                    // Cached even if the row has since been rebound, so a later bind to the same
                    // layer skips the fetch.
                    SavedOnlineMapItemView.this.mOnlineMap = onlineMap;

                    // only show it if this view still displays the same map
                    if (mMap != null
                            && mMap == model) {
                        showOnlineMapInfo();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
        }
    }

    /**
     * Writes the layer name into the status line and sets the preview. For a stored map the name
     * replaces the status only once the map is fully downloaded, so the paused percentage
     * otherwise stays.
     */
    private void showOnlineMapInfo() {
        if (mOnlineMap == null)
            return;

        String iconPath = null;
        if (mMap instanceof SavedOnlineMapInfo) {
            if(((SavedOnlineMapInfo) mMap).getAreMoreOrLessAllBitmapsDownloaded()) {
                mDownloadStatus.setText(mOnlineMap.getName());
                mDownloadStatus.setTextColor(mContext.getResources().getColor(com.normetia.viewranger.android.R.color.textSecondary));
            }
            iconPath = mOnlineMap.getPreview();
        } else if (mMap instanceof SavedOnlineMapApiModel){
            mDownloadStatus.setText(mOnlineMap.getName());
            mDownloadStatus.setTextColor(mContext.getResources().getColor(com.normetia.viewranger.android.R.color.textSecondary));
            mIconView.setImageUrl(mOnlineMap.getPreview(),true);
            iconPath = mOnlineMap.getPreview();
        }else {
            return;
        }
        if (iconPath == null) {
            mIconView.setImageBitmap(null);
        } else{
            // The URL is built at 48dp square, and the image is reloaded only when it differs from
            // the one displayed, so rebinding the same map does not reload it.
            String url = UrlImageView.createImageUrl(iconPath, ScreenUtils.dp(48), ScreenUtils.dp(48));
            if (mIconView.getDisplayUrl() == null
                    || !mIconView.getDisplayUrl().equals(url)) {
                mIconView.setImageBitmap(null);
                mIconView.setImageUrl(url);
            }
        }

    }

    /**
     * Prefers the local copy: a server model is looked up by its server id and replaced by the
     * stored map when one exists. In that case the stored map's details screen opens.
     */
    private void showDetails(MapInfo map) {
        Observable<MapInfo> mapInfoObservable;
        if(map instanceof SavedOnlineMapInfo){
            mapInfoObservable = Observable.just(map);
        }else if(map instanceof SavedOnlineMapApiModel) {
            final SavedOnlineMapApiModel finalMap = (SavedOnlineMapApiModel) map;
            mapInfoObservable = SavedOnlineMaps.getInstance().getByServerId(((SavedOnlineMapApiModel) map).getId()).map(new Func1<SavedOnlineMapInfo, MapInfo>() {
                @Override
                public MapInfo call(SavedOnlineMapInfo downloadedMap) {
                    if (downloadedMap != null) {
                        return downloadedMap;
                    }
                    return finalMap;
                }
            });
        }else{
            return;
        }

        mapInfoObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<MapInfo>() {
            @Override
            public void call(final MapInfo map) {
                // A server-only map needs login before its details open, while a stored map opens
                // directly; both parse the id string as a long.
                if (map instanceof SavedOnlineMapApiModel) {
                    FeatureNeedsLoginDialog.showOrRun(mContext, 0, new Runnable() {
                        @Override
                        public void run() {
                            mContext.startActivity(MapDetailsActivity.createAvailableSavedOnlineIntent(mContext, Long.parseLong(map.getId())));
                        }
                    }, null, true);
                }
                if (map instanceof SavedOnlineMapInfo) {
                    mContext.startActivity(MapDetailsActivity.createSavedOnlineIntent(mContext, Long.parseLong(map.getId())));
                }
            }
        });

    }

    /**
     * Requests a paywall URL for the layer, passing zeros for the other two arguments. A null URL
     * lets the download proceed, and any other URL opens the paywall. Errors are printed and shown
     * in a dialog.
     */
    private void canDownloadSOMR(int layerId){
        SOMRUtils.getPaywallURLforNonSavableMapLayer(layerId, 0, 0).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String url) {
                if(url == null) {
                    // downloadMap expects mMap to be a server model, and completeDownload expects
                    // a stored map.
                    if(downloadNotStarted){
                        downloadMap((SavedOnlineMapApiModel) mMap);
                    }else {
                        completeDownload((SavedOnlineMapInfo) mMap, getContext());
                    }
                }else{
                    SOMRUtils.showPaywall(getContext(), url);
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
     * Asks whether the layer cannot be saved. If so, the upgrade button replaces open (onDevice
     * true) or download (onDevice false); otherwise upgrade is hidden. Errors are only printed.
     */
    private void showPremiumIcon(int layerId, final boolean onDevice){
        SOMRUtils.isMapNotSavable(layerId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean notSavable) {
                if (notSavable) {
                    if(onDevice) {
                        mOpenButton.setVisibility(View.INVISIBLE);
                        mUpgradeButton.setVisibility(View.VISIBLE);
                    }else{
                        mDownloadButton.setVisibility(View.INVISIBLE);
                        mUpgradeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mUpgradeButton.setVisibility(View.INVISIBLE);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Requests the view paywall URL: null opens the map on the main screen, and any other URL
     * opens the paywall.
     */
    private void canViewSOMR(int layerId){
        SOMRUtils.getPaywallURLforNonViewableMapLayer(layerId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String url) {
                if(url == null) {
                    selectMap(mMap);
                }else{
                    SOMRUtils.showPaywall(getContext(), url);
                }
            }
        });
    }

    /**
     * Starts the main activity on the map tab, switched to this layer and framed to the saved
     * bounds; other item types are ignored.
     */
    private void selectMap(MapInfo m) {
        if (m instanceof SavedOnlineMapInfo) {
            Intent intent = MainActivity.createIntent(mContext);
            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);

            SavedOnlineMapInfo map = (SavedOnlineMapInfo) m;

            MainMap.IntentBuilder.switchToOnline(intent, map.getLayerId());
            MainMap.IntentBuilder.showBounds(intent, map.getBounds());

            mContext.startActivity(intent);
        }
    }

    /**
     * Fetches the layer info and the server's saved-map record in parallel, then zips them into a
     * new SavedOnlineMapInfo that is passed to the download dialog. If either fetch yields null,
     * no map is built and nothing downloads.
     */
    private void downloadMap(final SavedOnlineMapApiModel apimap) {
        Observable.zip(OnlineMaps.getOnlineMap(apimap.getMap_layer_id()),
                SavedOnlineMapsService.getService().getSavedOnlineMap(Long.parseLong(apimap.getId())), new Func2<OnlineMapInfo, SavedOnlineMapApiModel, SavedOnlineMapInfo>() {
                    @Override
                    public SavedOnlineMapInfo call(OnlineMapInfo onlineMap, SavedOnlineMapApiModel apimap) {
                        if (onlineMap == null || apimap == null) {
                            return null;
                        }
                        return new SavedOnlineMapInfo(onlineMap, apimap);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SavedOnlineMapInfo>() {
            @Override
            public void onCompleted() {
                mapDownloaded = true;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(SavedOnlineMapInfo newMap) {
                if (newMap != null) {
                    // The context is cast to Activity, so the row must be created with an activity
                    // context.
                    new DownloadSavedOnlineMapDialog((Activity) mContext).download(newMap, false, true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            // Constraint errors whose message contains both "2067" and ".serverId"
                            // are reported as the map already being saved, and other constraint
                            // errors as a generic save error. Any other error goes to a detail
                            // dialog.
                            if (throwable instanceof SQLiteConstraintException) {
                                if (throwable.getMessage().contains("2067") && throwable.getMessage().contains(".serverId")) {
                                    SnackBarCompat.Builder builder = new SnackBarCompat.Builder((Activity) itemView.getContext());
                                    builder.withMessage("This map is already saved on this device.");
                                    builder.show();
                                } else {
                                    SnackBarCompat.Builder builder = new SnackBarCompat.Builder((Activity) itemView.getContext());
                                    builder.withMessage("Error saving map");
                                    builder.show();
                                }
                            } else {
                                UnknownErrorDetailsDialog.show((Activity) itemView.getContext(), throwable);
                            }
                        }
                    });
                }
            }
        });
    }

    private void completeDownload(SavedOnlineMapInfo newMap, final Context context){
            // Continues the download of a map already stored on the device through the same
            // dialog; only errors are acted on, as a snackbar.
            new DownloadSavedOnlineMapDialog((Activity) context).download(newMap,false, true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    SnackBarCompat.Builder builder = new SnackBarCompat.Builder((Activity) itemView.getContext());
                    builder.withMessage("Error downloading.");
                    builder.show();
                }

                @Override
                public void onNext(Boolean aBoolean) {
                }
            });
    }

}
