/*
 * Builds the sectioned list behind the details screen for one map: either a catalogue map, found
 * in the map tree by file name or name (optionally narrowed to one zip entry by registry id) or by
 * layer id, or a map already on the device, found by file name. Every successful lookup ends in
 * show(), which replaces the adapter's collection with a details row, optional merged-parts,
 * zip-content and coverage sections, and a file-name row. DetailsView draws the details row and
 * picks the preview, stats text and buttons from whether a local copy exists and whether it is
 * licensed. MapDetailsModel resolves the local copy again on every change event and writes the
 * shared mMergableMapPart, then invalidates the activity's options menu. onCreateOptionsMenu and
 * onOptionsItemSelected are plain public methods, and they offer the merge action only while
 * mMergableMapPart is set.
 */
package com.normetia.viewranger.ui.maps.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.utils.MapPreviewUtils;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.account.ActivateMapActivity;
import com.normetia.viewranger.ui.dialog.maps.DeleteMapDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.dialog.maps.LoadMissingVirtualEyeDataDialog;
import com.normetia.viewranger.ui.dialog.maps.MergeMapsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.TitleView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Each constructor calls init() before any path that can reach show(), so the view factory is in
 * place before a collection is set.
 */
public class AvailablePremiumMapDetailsAdapter extends CollectionAdapter {
    /**
     * Host activity, used for toasts, finishing the screen, dialogs and invalidating the options
     * menu.
     */
    private AppCompatActivity mActivity;
    /**
     * When this is false and the map has no local copy, DetailsView.update finishes the activity
     * instead of drawing. Only the local-file constructor sets it to false; the catalogue lookups
     * set it back to true in onNext.
     */
    private boolean mDownloadable = true;
    /**
     * Last map tree model delivered by either subscription.
     */
    PremiumMapApiModel mPremiumMapApiModel;
    /**
     * Map tile part offered for merging; while it is non-null, onCreateOptionsMenu adds menu item
     * 10. MapDetailsModel.updateModels overwrites it on every call, including with null.
     */
    private VRMapPart mMergableMapPart = null;

    /**
     * Catalogue constructor: forceUpdateFromServer is passed straight to MapTreeProvider.get, and
     * results are handled on the main thread, where show() touches views.
     */
    public AvailablePremiumMapDetailsAdapter(AppCompatActivity activity, String mapName, Integer registryId, String localFileName, boolean forceUpdateFromServer) {
        this.mActivity = activity;
        init();

        MapTreeProvider.getInstance()
                .get(forceUpdateFromServer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PremiumMapApiModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed, so the list stays empty and no message is
                        // shown.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PremiumMapApiModel premiumMapApiModel) {
                        mPremiumMapApiModel = premiumMapApiModel;

                        // The local file name lookup is tried first and the name lookup is the
                        // fallback. For example, a localFileName that the catalogue does not know
                        // still finds the map through findMap(mapName).
                        PremiumMapApiModel.AvailableMapInfo mapByName = null;
                        if (localFileName != null) {
                            mapByName = premiumMapApiModel.findMapByFileName(localFileName);
                        }

                        if (mapByName == null) {
                            mapByName = premiumMapApiModel.findMap(mapName);
                        }

                        PremiumMapApiModel.MapZipEntry mapZipEntry = null;
                        // A registry id selects a single zip entry. The loop does not stop at a
                        // match, so with duplicate registry ids the last one wins. equals compares
                        // the Integer values rather than the object identities.
                        if (mapByName != null && registryId != null && mapByName.zipContent != null) {
                            for (PremiumMapApiModel.MapZipEntry mapZipContent : mapByName.zipContent) {
                                if (mapZipContent.registryId != null && mapZipContent.registryId.equals(registryId)) {
                                    mapZipEntry = mapZipContent;
                                }
                            }
                        }

                        mDownloadable = true;

                        // show() handles a null mapByName itself by showing a toast.
                        show(mapByName, mapZipEntry);
                    }
                });
    }

    /**
     * Local-file constructor: it shows only what is on the device, so mDownloadable is false and
     * is set before init().
     */
    public AvailablePremiumMapDetailsAdapter(AppCompatActivity activity, String localFileName) {
        this.mActivity = activity;
        mDownloadable = false;
        init();

        final VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(localFileName);

        // When the file is unknown, a snackbar's close action finishes the activity, and the
        // return leaves no collection set.
        if (map == null) {
            SnackBarCompat.Builder snackbar = new SnackBarCompat.Builder(activity);
            snackbar.withMessage("Map not found");
            snackbar.withActionMessageId(R.string.dialog_button_close);
            snackbar.withOnClickListener(new SnackBarCompat.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable token) {
                    if (mActivity != null && !mActivity.isFinishing())
                        mActivity.finish();
                }
            });
            snackbar.show();
            return;
        } else if (map.isMapTile()) {
            // show() builds a MapDetailsModel whose updateModels() assigns mMergableMapPart again
            // from its own lookup, so this value holds only until then.
            mMergableMapPart = map;
        }

        // Wraps the local part in catalogue-shaped info; no zip entry is selected.
        PremiumMapApiModel.AvailableMapInfo availableMapInfo = new PremiumMapApiModel.AvailableMapInfo(map);
        show(availableMapInfo, null);
    }

    /**
     * Layer id constructor: it tries the cached tree first and goes to the network only if the
     * layer is missing.
     */
    public AvailablePremiumMapDetailsAdapter(AppCompatActivity activity, int layerId) {
        this.mActivity = activity;
        mDownloadable = true;
        init();
        loadByLayerId(layerId, false);
    }

    /**
     * Maps model classes to row views: the details row, section titles with the collection title
     * layout, and the file-name row. Any other class, such as the zip entries and map infos in the
     * extra sections, is left to the default factory.
     */
    private void init() {
        setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class clazz, Context context, ViewGroup parent) {
                if (clazz == MapDetailsModel.class) {
                    return new DetailsView(context, parent);
                } else if (clazz == TitleModel.class) {
                    return new TitleView(context, parent, R.layout.listitem_map_details_collection_title, false);
                } else if (clazz == MapFileNameModel.class) {
                    return new MapFileNameView(context, parent);
                }
                return super.getModelView(clazz, context, parent);
            }
        });
    }

    /**
     * forceNetwork chooses between updateFromNetwork and get(true). A miss on the first pass
     * starts one network retry, and a miss on the retry toasts and finishes the activity, so the
     * recursion is never more than one level deep.
     */
    private void loadByLayerId(final int layerId, final boolean forceNetwork) {
        MapTreeProvider provider = MapTreeProvider.getInstance();
        (forceNetwork ? provider.updateFromNetwork() : provider.get(true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PremiumMapApiModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PremiumMapApiModel premiumMapApiModel) {
                        mPremiumMapApiModel = premiumMapApiModel;

                        // mPremiumMapApiModel is stored before the lookup, so it holds the model
                        // from the most recent emission even when the layer is missing.
                        PremiumMapApiModel.AvailableMapInfo mapByLayerId = premiumMapApiModel.findMapByLayerId(layerId);

                        if (mapByLayerId == null) {
                            if (forceNetwork) {
                                Toast.makeText(mActivity, "ERROR: map not found for layerId: " + layerId, Toast.LENGTH_SHORT).show();
                                mActivity.finish();
                                return;
                            } else {
                                loadByLayerId(layerId, true);
                            }
                        }

                        mDownloadable = true;

                        show(mapByLayerId, null);
                    }
                });
    }

    /**
     * Rebuilds every section from scratch in a fixed order: details, merged parts, zip contents,
     * coverage, file name. For example, a map with three zip entries, no selected entry and no
     * coverage URL gets the details row, a three-row zip section and the file-name row.
     */
    private void show(PremiumMapApiModel.AvailableMapInfo map, PremiumMapApiModel.MapZipEntry mapZipEntry) {
        // A null map keeps whatever collection was set before and only shows a toast.
        if (map == null) {
            Toast.makeText(mActivity, "Error: couldn't find map", Toast.LENGTH_SHORT).show();
            return;
        }

        ObservableCollectionCollection<ObservableModel> allCollections = new ObservableCollectionCollection<ObservableModel>();
        MapDetailsModel detailsModel = new MapDetailsModel(map, mapZipEntry);
        SimpleObservableCollection detailsCollection = new SimpleObservableCollection();
        detailsCollection.add(detailsModel);
        allCollections.add(detailsCollection);

        // Merged-parts section: a title row, then for each non-null part either its zip entries
        // (when they are stored locally) or the part itself.
        if (map.multiParts != null && !map.multiParts.isEmpty()) {
            SimpleObservableCollection mergedMapsCollection = new SimpleObservableCollection();
            mergedMapsCollection.add(new TitleModel(R.string.my_map_details_multi_maps_in_collection_section_header_title));
            for (PremiumMapApiModel.AvailableMapInfo ami : map.multiParts) {
                if (ami == null) {
                    continue;
                }
                if (ami.hasLocallyStoredZipEntries()) {
                    for (PremiumMapApiModel.MapZipEntry mapZipEntry1 : ami.zipContent) {
                        mergedMapsCollection.add(mapZipEntry1);
                    }
                } else {
                    mergedMapsCollection.add(ami);
                }
            }
            allCollections.add(mergedMapsCollection);
        }

        // The zip contents are listed only when no single entry was selected and there is more
        // than one; a single entry is already covered by the details row.
        if (mapZipEntry == null && map.zipContent != null && map.zipContent.size() > 1) {
            SimpleObservableCollection zipContentCollection = new SimpleObservableCollection();
            for (PremiumMapApiModel.MapZipEntry mapZipEntry1 : map.zipContent) {
                zipContentCollection.add(mapZipEntry1);
            }
            allCollections.add(zipContentCollection);
        }

        // The coverage image appears only for the whole map, not for a selected zip entry.
        if (map != null && mapZipEntry == null && map.coverageUrl != null && !map.coverageUrl.isEmpty()) {
            SimpleObservableCollection coverageUrlCollection = new SimpleObservableCollection();
            // The view is inflated lazily when the row is bound. Its side is min(dp(360), smallest
            // screen size minus two large paddings), and it is square. For example, with dp(360) =
            // 1080, a smallest size of 1080 and a padding of 48, the width is min(1080, 984) = 984
            // and the height is 984.
            coverageUrlCollection.add(new AbstractModelWithView() {
                @Override
                protected View getView(Context context, ViewGroup parent) {
                    View view = LayoutInflater.from(context).inflate(R.layout.listitem_simple_image, parent, false);
                    UrlImageView image = (UrlImageView) view.findViewById(R.id.image);

                    image.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                    layoutParams.width = Math.min(ScreenUtils.dp(360), ScreenUtils.getSmallestSize() - (int) (context.getResources().getDimension(R.dimen.large_padding) * 2));
                    layoutParams.height = layoutParams.width;
                    image.setLayoutParams(layoutParams);

                    image.setImageUrl(map.coverageUrl, layoutParams.width, layoutParams.height);
                    return view;
                }
            });
            // The header wrapper puts the coverage title above the image collection.
            ObservableCollectionWithHeader header = new ObservableCollectionWithHeader(coverageUrlCollection);
            header.setHeader(new TitleModel(R.string.my_map_details_multi_map_coverage_section_header_title));
            allCollections.add(header);
        }

        // Shares the details model so the file-name row refreshes whenever the details do.
        MapFileNameModel mapFileNameModel = new MapFileNameModel(detailsModel);

        SimpleObservableCollection singleCollection = new SimpleObservableCollection();
        singleCollection.add(mapFileNameModel);
        allCollections.add(singleCollection);

        // Replaces the whole collection, and notifyDataSetChanged redraws all rows.
        setCollection(allCollections);
        notifyDataSetChanged();
    }

    private class MapFileNameView extends AbstractModelView<MapFileNameModel> {
        private TextView mText;

        public MapFileNameView(Context context, ViewGroup parent) {
            super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_copyright, parent, false));
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        protected void update(MapFileNameModel model, Object modificationObject) {
            // Null means no local copy was resolved when the row was bound.
            String fileName = model.getFileName();
            if (fileName == null) {
                mText.setText("");
                mText.setVisibility(View.GONE);
            } else {
                mText.setText(fileName);
                mText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards the details model's change stream, so a change that refreshes the details row also
     * refreshes this row, and getFileName reads the local map current at that moment.
     */
    private class MapFileNameModel implements ObservableModel {
        MapDetailsModel mDetailsModel;

        public MapFileNameModel(MapDetailsModel detailsModel) {
            mDetailsModel = detailsModel;
        }

        public String getFileName() {
            VRMapPart localMap = mDetailsModel.getLocalMap();
            if (localMap == null) {
                return null;
            }
            return localMap.getFilename();
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return mDetailsModel.getModificationObservable();
        }
    }

    /**
     * Holds the catalogue info, an optional selected zip entry and the local copy resolved from
     * them.
     */
    private class MapDetailsModel implements ObservableModel {
        private PremiumMapApiModel.MapZipEntry mMapZipEntry;
        private PremiumMapApiModel.AvailableMapInfo mMap;
        private VRMapPart mLocalMap;

        public MapDetailsModel(PremiumMapApiModel.AvailableMapInfo map, PremiumMapApiModel.MapZipEntry mapZipEntry) {
            mMap = map;
            mMapZipEntry = mapZipEntry;
            updateModels();
        }

        /**
         * A selected zip entry's local file name takes precedence over the map's. mMap must be
         * non-null when no entry is selected, which show() guarantees. Besides mLocalMap, each
         * call replaces mMergableMapPart (null unless the local copy is a map tile) and
         * invalidates the options menu so onCreateOptionsMenu runs again. It is called from the
         * constructor and on every change event.
         */
        private void updateModels() {
            if (mMapZipEntry != null) {
                if (mMapZipEntry.getLocalFileName() != null) {
                    mLocalMap = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mMapZipEntry.getLocalFileName());
                } else {
                    mLocalMap = null;
                }
            } else {
                if (mMap.getLocalFileName() != null) {
                    mLocalMap = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mMap.getLocalFileName());
                } else {
                    mLocalMap = null;
                }
            }

            if (mLocalMap != null && mLocalMap.isMapTile()) {
                mMergableMapPart = mLocalMap;
            } else {
                mMergableMapPart = null;
            }
            mActivity.supportInvalidateOptionsMenu();
        }

        public PremiumMapApiModel.AvailableMapInfo getMap() {
            return mMap;
        }

        public VRMapPart getLocalMap() {
            return mLocalMap;
        }

        public PremiumMapApiModel.MapZipEntry getMapZipEntry() {
            return mMapZipEntry;
        }

        /**
         * Merges only the sources that are non-null when this method is called. A local map
         * resolved later is not watched until the stream is requested again, and with no sources
         * the merged stream emits nothing.
         */
        @Override
        public Observable<Object> getModificationObservable() {
            List<Observable<Object>> observables = new LinkedList<>();
            if (mMap != null) {
                observables.add(mMap.getModificationObservable());
            }
            if (mMapZipEntry != null) {
                observables.add(mMapZipEntry.getModificationObservable());
            }
            if (mLocalMap != null) {
                observables.add(mLocalMap.getModificationObservable());
            }
            // updateModels runs before each event is passed on, so the view's update sees the
            // freshly resolved local map.
            return Observable.merge(observables)
                    .map(new Func1<Object, Object>() {
                        @Override
                        public Object call(Object o) {
                            updateModels();
                            return o;
                        }
                    });
        }
    }

    /**
     * These field initializers run after the superclass constructor returns, so itemView is
     * already the inflated premium details layout.
     */
    private class DetailsView extends AbstractModelView<MapDetailsModel> {
        TextView mTitleText = (TextView) itemView.findViewById(R.id.title_text);
        TextView mTitleUnlicensedText = (TextView) itemView.findViewById(R.id.title_unlicensed);
        HtmlTextView mDescriptionText = (HtmlTextView) itemView.findViewById(R.id.map_description);
        TextView mCopyrightText = (TextView) itemView.findViewById(R.id.copyright_text);
        UrlImageView mMapPreview = (UrlImageView) itemView.findViewById(R.id.map_preview);
        View mOpenButton = itemView.findViewById(R.id.button_open);
        View mGetMoreButton = itemView.findViewById(R.id.button_get_more);
        View mDeleteButton = itemView.findViewById(R.id.button_delete_device);
        View mDownloadButton = itemView.findViewById(R.id.button_download);
        View mActivateButton = itemView.findViewById(R.id.button_activate);
        /**
         * Null-checked in update, so the layout may omit it.
         */
        View mRefreshVirtualEyeButton = itemView.findViewById(R.id.button_refresh_virtualeye);
        UrlImageView mLogoView = (UrlImageView) itemView.findViewById(R.id.logo);

        public DetailsView(Context context, ViewGroup parent) {
            super(context, parent, LayoutInflater.from(context).inflate(R.layout.fragment_maps_details_premium, parent, false));
        }

        /**
         * Two early exits finish the activity before anything is drawn: no local copy on a screen
         * that cannot download, and an isIllegalImmigrant map with no local file name.
         */
        @Override
        protected void update(MapDetailsModel model, Object modificationObject) {
            final PremiumMapApiModel.AvailableMapInfo map = model.getMap();
            final PremiumMapApiModel.MapZipEntry mapZipEntry = model.getMapZipEntry();
            final VRMapPart localMap = model.getLocalMap();

            if (localMap == null && !mDownloadable) {
                //No local map and nothing to download, so there is nothing to show
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.finish();
                }
                return;
            }

            // The check reads the catalogue's local file name, not the resolved local map.
            if (map.isIllegalImmigrant && map.getLocalFileName() == null) {
                //Don't show it at all
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.finish();
                }
                return;
            }

            // A selected zip entry shows its internal name; otherwise the map's display name is
            // used.
            mTitleText.setText(mapZipEntry != null ? mapZipEntry.internalName : map.getNameToDisplay());

            // The description is HTML: the catalogue text, two line breaks, then the stats lines.
            StringBuilder description = new StringBuilder();
            if (map.description != null && !map.description.isEmpty()) {
                description.append(map.description);
                description.append("<br><br>");
            }
            description.append(getMapStatsText(map, mapZipEntry, localMap));

            mDescriptionText.setHtmlFromString(description.toString(), true);

            if (localMap != null && localMap.getCopyright() != null) {
                mCopyrightText.setVisibility(View.VISIBLE);
                mCopyrightText.setText(Html.fromHtml(localMap.getCopyright()));
                mCopyrightText.setMovementMethod(LinkMovementMethod.getInstance()); // Links onClick to work
            } else {
                mCopyrightText.setVisibility(View.GONE);
            }

            // With an empty icon URL the logo keeps whatever visibility it already had.
            if (map.copyrightIcon != null && !map.copyrightIcon.isEmpty()) {
                mLogoView.setVisibility(View.VISIBLE);
                mLogoView.setImageUrl(map.copyrightIcon, ScreenUtils.dp(40), ScreenUtils.dp(40));
            }

            // Preview choice: none for MULTI maps; a generated preview for a licensed local copy;
            // none for an unlicensed one; and the catalogue previewUrl when there is no local
            // copy. Unlike the coverage image, this width is not capped at 360dp.
            if (map.dataType != null && map.dataType.equals("MULTI")) {
                //No preview for multi maps
                mMapPreview.setVisibility(View.GONE);
            } else {
                if (localMap != null) {
                    if (localMap.isLicensed()) {
                        mMapPreview.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams layoutParams = mMapPreview.getLayoutParams();
                        layoutParams.width = ScreenUtils.getSmallestSize() - (int) (getContext().getResources().getDimension(R.dimen.large_padding) * 2);
                        layoutParams.height = layoutParams.width;
                        mMapPreview.setLayoutParams(layoutParams);

                        String url = MapPreviewUtils.getPreviewImageUrl(localMap, layoutParams.width, layoutParams.height, null);
                        mMapPreview.setImageUrl(url);
                    } else {
                        mMapPreview.setVisibility(View.GONE);
                    }
                } else {
                    if (map.previewUrl != null) {
                        mMapPreview.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams layoutParams = mMapPreview.getLayoutParams();
                        layoutParams.width = ScreenUtils.getSmallestSize() - (int) (getContext().getResources().getDimension(R.dimen.large_padding) * 2);
                        layoutParams.height = layoutParams.width;
                        mMapPreview.setLayoutParams(layoutParams);
                        mMapPreview.setImageUrl(map.previewUrl, layoutParams.width, layoutParams.height);
                    } else {
                        mMapPreview.setVisibility(View.GONE);
                    }
                }
            }

            // Not downloaded: only the download button can appear, and MULTI maps (any letter
            // case) get none.
            if (localMap == null) {
                //Not downloaded
                // ***** NOT DOWNLOADED ***** //

                mOpenButton.setVisibility(View.GONE);
                mDeleteButton.setVisibility(View.GONE);
                mGetMoreButton.setVisibility(View.GONE);
                if ("MULTI".equalsIgnoreCase(map.dataType)) {
                    mDownloadButton.setVisibility(View.GONE);
                } else {
                    mDownloadButton.setVisibility(View.VISIBLE);
                    mDownloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(map);
                        }
                    });
                }

                // With no local copy there is nothing to refresh, so this button stays hidden.
                if (mRefreshVirtualEyeButton != null) {
                    mRefreshVirtualEyeButton.setVisibility(View.GONE);
                }
            } else {
                //Downloaded
                // ***** DOWNLOADED ***** //

                mDownloadButton.setVisibility(View.GONE);
                if (localMap.isLicensed()) {
                    mOpenButton.setVisibility(View.VISIBLE);
                    // The same listener serves the open button and the preview. It opens the main
                    // screen on this premium file in the map tab without auto-scaling to its
                    // bounds.
                    View.OnClickListener openOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = MainActivity.createIntent(mOpenButton.getContext());
                            MainMap.IntentBuilder.switchToPremium(intent, localMap.getFilename(), false, false);
                            MainMap.IntentBuilder.autoScaleToBounds(intent, false);
                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                            mOpenButton.getContext().startActivity(intent);
                        }
                    };
                    mOpenButton.setOnClickListener(openOnClickListener);
                    mMapPreview.setOnClickListener(openOnClickListener);
                } else {
                    mOpenButton.setVisibility(View.GONE);
                }

                // The Get more button is shown right away and may be hidden later once the country
                // search answers. Its bounds are the map's bounds grown to at least 0.2 by 0.2,
                // then cropped to a 30000 radius around their centre.
                if (!localMap.isOverviewMap()) {
                    mGetMoreButton.setVisibility(View.VISIBLE);
                    mGetMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = MainActivity.createIntent(mOpenButton.getContext());
                            MainMap.IntentBuilder.switchToPremium(intent, localMap.getFilename(), false, false);
                            VRCoordinateRect localMapBounds = localMap.getCoordinateBounds().expandToMinSize(0.2, 0.2);
                            VRCoordinateRect result = localMapBounds.cropTo(VRCoordinateRect.fromCenterAndRadius(localMap.getCoordinateBounds().center(), 30000));
                            MainMap.IntentBuilder.showBounds(intent, result);
                            // Open the map tiles wizard at the same scale as this map
                            MapTabFragment.IntentBuilder.showMapTilesWizard(intent,  localMap.getScale());
                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                            mOpenButton.getContext().startActivity(intent);
                        }
                    });

                    // The answer arrives on the main thread and can only hide the button, never
                    // show it again.
                    VRMapSearchController.getAvailableMapListForCountry(localMap.getCountry())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Vector<VRMapSearchItem>>() {
                                @Override
                                public void call(Vector<VRMapSearchItem> mapsInCountry) {
                                    boolean higherZoom = false;
                                    if (mapsInCountry != null) {
                                        if (!mapsInCountry.isEmpty()) {
                                            for (VRMapSearchItem map : mapsInCountry) {
                                                if (map.getLayerId() != null) {
                                                    // A search item matches when it has a layer id and
                                                    // its scale equals the local scale times 1000; for
                                                    // example, a local scale of 25 matches an item at
                                                    // 25000.
                                                    if (map.getScale() == localMap.getScale() * 1000) {
                                                        higherZoom = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!higherZoom) {
                                        mGetMoreButton.setVisibility(View.GONE);
                                    }
                                }
                            });
                } else {
                    mGetMoreButton.setVisibility(View.GONE);
                }

                // Delete is always offered for a local copy. After deletion the screen closes only
                // for isIllegalImmigrant maps, since those are not shown without a local file.
                mDeleteButton.setVisibility(View.VISIBLE);
                mDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteMapDialog.show((Activity) mDeleteButton.getContext(), localMap, false, new Runnable() {
                            @Override
                            public void run() {
                                if (map.isIllegalImmigrant) { //Map is no longer available, close the details
                                    if (mActivity != null && !mActivity.isFinishing()) {
                                        mActivity.finish();
                                    }
                                }
                            }
                        });
                    }
                });

                // An unlicensed copy shows the unlicensed label and an activate button that opens
                // the activation screen.
                if (localMap.isLicensed()) {
                    mTitleUnlicensedText.setVisibility(View.GONE);
                    mActivateButton.setVisibility(View.GONE);
                } else {
                    mTitleUnlicensedText.setVisibility(View.VISIBLE);
                    mActivateButton.setVisibility(View.VISIBLE);

                    mActivateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivateMapActivity.createIntent(v.getContext());
                            v.getContext().startActivity(intent);
                        }
                    });
                }

                // Offered only on devices where VirtualEye is supported, and never for overview
                // maps.
                if (mRefreshVirtualEyeButton != null) {
                    if (VECompatibilityCheck.isVirtualEyeSupported(mActivity)) {
                        if (localMap.isOverviewMap()) {
                            mRefreshVirtualEyeButton.setVisibility(View.GONE);
                        } else {
                            mRefreshVirtualEyeButton.setVisibility(View.VISIBLE);
                            mRefreshVirtualEyeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new LoadMissingVirtualEyeDataDialog(mActivity, localMap).show(null);
                                }
                            });
                        }
                    } else {
                        mRefreshVirtualEyeButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Returns null when map is null; otherwise it returns HTML lines, each ending in a break.
         */
        private String getMapStatsText(PremiumMapApiModel.AvailableMapInfo map, PremiumMapApiModel.MapZipEntry mapZipEntry, VRMapPart localMap) {
            String mapStatsText = null;

            if (map != null) {
                StringBuffer statsBuffer = new StringBuffer();

                // The local file size wins over the catalogue string. An unparsable catalogue size
                // drops the size line instead of failing.
                if (map.filesize != null) {
                    try {
                        long filesize = localMap != null ? localMap.getFileSize() : Long.parseLong(map.filesize);
                        statsBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_detail_size) + " ");
                        statsBuffer.append(Formatter.formatShortFileSize(VRApplication.getAppContext(), filesize));
                        statsBuffer.append("<br>");
                    } catch (NumberFormatException e) {
                    }
                }
                // A scale line needs either a catalogue scale on a map without mixed scale, or a
                // local scale label. Priority: local label, then local scale times 1000 (50 gives
                // "1:50,000"), then the catalogue note, then the catalogue scale.
                if ((map.scale != null && !(map.mixedScale != null && map.mixedScale)) || localMap != null && localMap.getScaleLabel() != null) {
                    StringBuilder scaleBuffer = new StringBuilder();

                    if (localMap != null && localMap.getScaleLabel() != null) {
                        scaleBuffer.append(localMap.getScaleLabel());
                    } else if (localMap != null) {
                        DecimalFormat formatter = new DecimalFormat("#,###");
                        scaleBuffer.append("1:");
                        scaleBuffer.append(formatter.format(localMap.getScale() * 1000));
                    } else {
                        if (map.note != null && !(map.mixedScale != null && map.mixedScale)) {
                            scaleBuffer.append(map.note);
                        } else if (map.scale != null && !(map.mixedScale != null && map.mixedScale)) {
                            DecimalFormat formatter = new DecimalFormat("#,###");
                            scaleBuffer.append("1:");
                            scaleBuffer.append(formatter.format(map.scale));
                        }
                    }
                    // An empty scale leaves out the whole line, including its label.
                    if (scaleBuffer.length() > 0) {
                        statsBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_detail_scale) + " ");
                        statsBuffer.append(scaleBuffer);
                        statsBuffer.append("<br>");
                    }
                }
                // When the length type is non-zero, the area in km² is divided by 1.6² = 2.56 to
                // get square miles; 256 becomes 100. The int cast truncates any fraction.
                if (localMap != null) {
                    statsBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_detail_area) + " ");
                    double mapArea = localMap.getMapArea();
                    if (UserSettings.getInstance().getLengthType() != 0) {
                        mapArea /= 1.6 * 1.6;
                    }
                    statsBuffer.append("" + new DecimalFormat("#,###").format((int) mapArea));
                    statsBuffer.append(' ');
                    statsBuffer.append(UserSettings.getInstance().getLengthType() != 0 ?
                            VRApplication.getAppContext().getString(R.string.units_squareMile) :
                            VRApplication.getAppContext().getString(R.string.units_squareKm));
                    statsBuffer.append("<br>");
                }
                // The map id is the tied IMEI if present, else a non-zero serial prefix, else "0".
                if (localMap != null) {
                    statsBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_details_map_id) + " ");
                    if (localMap.my_tied_imei != null && localMap.my_tied_imei.length() > 0) {
                        statsBuffer.append(localMap.my_tied_imei);
                        statsBuffer.append("<br>");
                    } else if (localMap.mSerialNumberPrefix != 0) {
                        statsBuffer.append(localMap.mSerialNumberPrefix);
                        statsBuffer.append("<br>");
                    } else {
                        statsBuffer.append("0");
                        statsBuffer.append("<br>");
                    }
                }
                if (localMap != null) {
                    statsBuffer.append(VRApplication.getAppContext().getString(R.string.my_maps_detail_license_status) + " ");
                    if (localMap.isLicensed()) {
                        statsBuffer.append(VRApplication.getAppContext().getString(R.string.notification_licensed));
                        statsBuffer.append("<br>");
                    } else {
                        statsBuffer.append(VRApplication.getAppContext().getString(R.string.notification_unlicensed));
                        statsBuffer.append("<br>");
                    }
                }
                mapStatsText = statsBuffer.toString();
            }

            return mapStatsText;
        }

        /**
         * The dialog decides whether the map can be downloaded. Otherwise a toast names the map
         * and its country id, and is skipped when there is no context.
         */
        private void download(PremiumMapApiModel.AvailableMapInfo map) {
            DownloadPremiumMapDialog downloadDialog = new DownloadPremiumMapDialog(getContext(), map);
            if (downloadDialog.canDownload()) {
                downloadDialog.showDetailsAndAllowDownloading();
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Map is not downloadable: " + map.getNameToDisplay() + " (country id: " + map.countryId + ")", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Adds the merge item (group 1, id 10, order 1) only while a mergeable tile is set; it always
     * returns true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMergableMapPart != null) {
            menu.add(1, 10, 1, R.string.mapmerger_open_button);
        }
        return true;
    }

    /**
     * Id 10 opens the merge dialog for the current tile and finishes the activity when the
     * dialog's callback runs; other ids return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 10) {
            MergeMapsDialog mapsDialog = new MergeMapsDialog(mActivity, mMergableMapPart);
            mapsDialog.show(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && !mActivity.isFinishing())
                        mActivity.finish();
                }
            });
            return true;
        }
        return false;
    }
}
