/*
 * Assembles a "my maps" screen: a toolbar, a pull-to-refresh list built from nested observable
 * collections (banner, subscription maps, premium maps, saved online maps, saved regions), a
 * license-activation strip and an optional shop button. onCreateView does all the wiring: each
 * list section is added to one root collection, and a CollectionAdapter renders that root.
 * Pull-to-refresh and update() both merge a local map reload, a map tree network update, an online
 * map fetch and a module sync into one stream that is observed on the main thread. A subscription
 * list created in onCreateView holds the saved-regions header watcher, and onDestroy releases it
 * together with the adapter.
 */
package com.normetia.viewranger.ui.maps.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.MapHistory;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.ActivateMapActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.frag_with_header.RecyclerFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.areaselect.AreaSelectActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.maps.data.AvailableSavedOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.data.OnlineMapsCollection;
import com.normetia.viewranger.ui.maps.data.PremiumMapsCollection;
import com.normetia.viewranger.ui.maps.data.SubscriptionOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.BannerListItemView;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.ObservableRecyclerView;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.utils.FeatureDisabledUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

/**
 * Relies on the parent class for mView and mRecyclerView, and registers itself as the recycler's
 * scroll listener. The hosting activity must be a BaseActivity, because the casts to it are
 * unchecked and would throw ClassCastException otherwise.
 */
public class OwnedMapsFragment extends RecyclerFragmentWithPlaceholder {

    /**
     * Renders the root collection built in onCreateView and is destroyed in onDestroy.
     */
    private CollectionAdapter mAdapter;
    /**
     * Wraps the swipe layout; one request is added to it when the view is created.
     */
    private ProgressBarManager progressManager;
    /**
     * Created fresh in each onCreateView, after any previous list is unsubscribed, and
     * unsubscribed again in onDestroy.
     */
    private SubscriptionList mSubscriptions = null;
    /**
     * Wraps the saved-regions collection; the download-button text on its TitleModel header is
     * switched by the modification watcher set up in onCreateView.
     */
    private ObservableCollectionWithHeader savedOnlineHeader;
    /**
     * Supplies the saved-regions rows; its loading state and size decide whether the header shows
     * its add button.
     */
    private AvailableSavedOnlineMapsCollection availableSavedOnlineMapsCollection;

    /**
     * Attaches an empty argument bundle before the fragment is handed out.
     */
    public static OwnedMapsFragment newInstance() {
        OwnedMapsFragment owned = new OwnedMapsFragment();
        Bundle bu = new Bundle();
        owned.setArguments(bu);
        return owned;
    }

    @Override
    public View onCreateView(LayoutInflater iInflater, ViewGroup iContainer,
                             Bundle iSavedInstanceState) {
        // Gives the parent class the placeholder and header-image heights before the layout is
        // inflated.
        setHeaderSizeResources(R.dimen.mymaps_header_placeholder_height, R.dimen.mymaps_header_image_height);
        mView = iInflater.inflate(R.layout.fragment_my_maps_device, iContainer, false);
        // Installs the toolbar as the activity's action bar with the title hidden there, so the
        // title text is set on the toolbar itself.
        final Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(getString(R.string.my_maps_title));

        // Runs asynchronously and its callback looks views up through mView, so it must stay after
        // the inflation that assigns mView.
        shouldShowMapShopButton();


        mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new CollectionAdapter();
        mAdapter.setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class iClass, Context iContext, ViewGroup iParent) {
                return super.getModelView(iClass,iContext,iParent);
            }
        });
        //MY MAPS ROOT LEVEL. This can start off with "loading", then show map list
        ObservableCollectionCollection collectionRoot =  new ObservableCollectionCollection();
        // While the root collection reports that it is loading, it shows this row, which inflates
        // a progress wheel.
        collectionRoot.setLoadingModel(new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.listitem_progresswheel,parent,false);
                return v;
            }
        });

        //=========================================================
        // banner
        SimpleObservableCollection simpleObservableCollectionBanner = new SimpleObservableCollection();
        // The instance is not stored, so only what its constructor does with the banner collection
        // has any effect.
        new BannerListItemView(simpleObservableCollectionBanner);
        collectionRoot.add(simpleObservableCollectionBanner);
        //=========================================================

        SubscriptionOnlineMapsCollection subscriptionCollection = new SubscriptionOnlineMapsCollection();
        collectionRoot.add(subscriptionCollection);


        // Premium maps section: both header and footer are hidden when it is empty, so the whole
        // section disappears when there is nothing to show.
        PremiumMapsCollection bundledContent = new PremiumMapsCollection(null, false);
        ObservableCollectionWithHeader collectionWithHeadersBundledMaps = new ObservableCollectionWithHeader(bundledContent);
        collectionWithHeadersBundledMaps.setHeader(new TitleModel(R.string.my_maps_my_premium_maps_section_heading));
        collectionWithHeadersBundledMaps.setShowHeaderIfEmpty(false);
        collectionWithHeadersBundledMaps.setShowFooterIfEmpty(false);
        collectionRoot.add(collectionWithHeadersBundledMaps);


        OnlineMapsCollection savedOnlineMaps = new OnlineMapsCollection(true);
        ObservableCollectionWithHeader collectionWithHeaders = new ObservableCollectionWithHeader(savedOnlineMaps);
        collectionWithHeaders.setHeader(new TitleModel(R.string.my_maps_online_maps_section_heading));
        // Unlike the premium section, only the footer is hidden when this section is empty; header
        // visibility keeps its default.
        collectionWithHeaders.setShowFooterIfEmpty(false);
        collectionRoot.add(collectionWithHeaders);

        // The adapter is bound here, but the saved-regions section is only added to collectionRoot
        // later, as the last section of the list.
        mAdapter.setCollection(collectionRoot);



        availableSavedOnlineMapsCollection = new AvailableSavedOnlineMapsCollection(getActivity());
        savedOnlineHeader = new ObservableCollectionWithHeader(availableSavedOnlineMapsCollection);
        // Starts with an empty download-button text; the modification subscription below fills it
        // in once regions have loaded.
        TitleModel header = new TitleModel(getString(R.string.my_maps_my_saved_regions_section_heading), "");
        savedOnlineHeader.setHeader(header);
        // Row shown when there are no saved regions; its link opens area selection for the map the
        // user last viewed online.
        AbstractModelWithView emptyModel = new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.listitem_maps_saved_empty, parent, false);
                final TextView downloadOffline = v.findViewById(R.id.downloadOffline);
                downloadOffline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fetches the most recent online map and switches to the main thread
                        // before building the intent.
                        MapHistory.getMostRecentOnlineMap(true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<OnlineMapInfo>() {
                            @Override
                            public void call(OnlineMapInfo onlineMapInfo) {
                                // The lookup may finish after the fragment is detached or the
                                // activity is closing, and returning here keeps a null activity
                                // out of createIntent.
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                String onlineMapId;
                                // With no recent map, the default source id is turned into a
                                // string by concatenation, since the intent takes a string id.
                                if (onlineMapInfo == null) {
                                    //no recent online map, use the default source
                                    onlineMapId = VRConfigure.getOnlineMapDefaultSourceId() + "";
                                } else {
                                    onlineMapId = onlineMapInfo.getId();
                                }
                                // Opens area selection for the chosen map id, centred on the map
                                // bounds currently stored in MapSettings.
                                final Intent intent = AreaSelectActivity.createIntent(getActivity(), onlineMapId, MapSettings.getInstance().getVisibleMapBounds(),true);
                                startActivity(intent);
                            }
                        });
                    }
                });
                return v;
            }
        };
        savedOnlineHeader.setEmptyModel(emptyModel);
        savedOnlineHeader.setShowFooterIfEmpty(false);
        collectionRoot.add(savedOnlineHeader);

        // If the view is created again on the same fragment instance, the old watcher is cancelled
        // before its list is replaced, so it stops updating a header that is no longer in use.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        mSubscriptions = new SubscriptionList();

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(
                R.color.colorPrimaryGreen,
                R.color.colorPrimaryDarkGreen,
                R.color.colorPrimaryGreen
        );
        refreshLayout.setEnabled(true);
        getResources().getDimensionPixelOffset(R.dimen.mymaps_header_placeholder_height);
        // Pull-to-refresh: the spinner is cleared when the merged stream completes or fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                //local maps, map tree, online maps (incl. saved ones) and sync run in parallel
                VRApplication.getApp().getMapController().reloadMaps().cast(Object.class)
                        .mergeWith(MapTreeProvider.getInstance().updateFromNetwork().cast(Object.class))
                        .mergeWith(OnlineMaps.getOnlineMaps(true).cast(Object.class))
                        .mergeWith(SyncManager.syncModules(1).cast(Object.class))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Subscriber<Object>() {
                                    @Override
                                    public void onCompleted() {
                                        refreshLayout.setRefreshing(false);
                                    }

                                    @Override
                                    public void onError(Throwable iThrowable) {
                                        // The snackbar needs a live activity, so both the spinner
                                        // reset and the message are skipped when the fragment is
                                        // detached or the activity is finishing.
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            refreshLayout.setRefreshing(false);
                                            SnackBarCompat.Builder b = new SnackBarCompat.Builder(getActivity());
                                            b.withMessageId(R.string.errorcontent_VRDataResponseErrorCode_ServerError);
                                            b.show();
                                        }
                                    }

                                    @Override
                                    public void onNext(Object iT) {
                                    }
                                }
                        );
            }

        });
        progressManager = new ProgressBarManager(refreshLayout);
        progressManager.addRequest();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnScrollListener(this);

        // Opens license activation through BaseActivity's result handler. Any result, whatever its
        // codes, triggers update(), and returning true marks the result as handled.
        Button licenseActivate = (Button) mView.findViewById(R.id.licenseActivate);
        licenseActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivateMapActivity.class);
                ((BaseActivity) getActivity()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {

                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        update();
                        return true;
                    }
                });
            }
        });

        // The license strip and its shadow are shown only when at least one unlicensed map is
        // reported. This is checked once, when the view is created.
        if(VRApplication.getApp().getMapController().getUnlicensedMapCount() > 0){
            mView.findViewById(R.id.licenseActivateView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.licenseShadow).setVisibility(View.VISIBLE);
        } else{
            mView.findViewById(R.id.licenseActivateView).setVisibility(View.GONE);
            mView.findViewById(R.id.licenseShadow).setVisibility(View.GONE);
        }




        // Runs on every change to the saved regions. For example, with 3 regions still loading the
        // button text is empty; once loading ends with 3 regions it shows the add label; with 0
        // regions it stays empty and the empty row offers the download link instead.
        Subscription subscription = availableSavedOnlineMapsCollection.getModificationObservable().
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<Object>() {
                @Override
                public void call(Object object) {
                    if (!availableSavedOnlineMapsCollection.isLoading() && availableSavedOnlineMapsCollection.size() > 0) {
                        ((TitleModel) savedOnlineHeader.getHeader()).setDownloadButton(getString(R.string.my_maps_my_saved_regions_section_add_button));
                    } else {
                        ((TitleModel) savedOnlineHeader.getHeader()).setDownloadButton("");
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // After an error the subscription ends, so the header button is not updated
                    // again.
                    throwable.printStackTrace();
                }
            });
        // Tracked so that onDestroy, or a later onCreateView, unsubscribes it.
        mSubscriptions.add(subscription);


        return mView;
    }

    /**
     * Shows the get-more-maps button, wired to the shop, only when the feature check reports the
     * shop as enabled, and hides it otherwise; the result is delivered on the main thread.
     */
    private void shouldShowMapShopButton() {
        FeatureDisabledUtils.checkMapShopFeatureDisabled().
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean mapShopDisabled) {
                    if (!mapShopDisabled) {
                        mView.findViewById(R.id.get_more_maps_button).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.get_more_maps_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the shop and then finishes the hosting activity, removing
                                // it from the back stack; the activity check covers a click that
                                // is handled after the activity has gone.
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity a = getActivity();
                                        if (a != null && !a.isFinishing()) {
                                            a.startActivity(ShopActivity.createIntent(a));
                                            a.finish();
                                        }
                                    }
                                };
                                // The shop launch is passed to FeatureNeedsNetworkDialog.showOrRun
                                // instead of being started directly.
                                FeatureNeedsNetworkDialog.showOrRun(getActivity(), runnable);
                            }
                        });
                    } else {
                        mView.findViewById(R.id.get_more_maps_button).setVisibility(View.GONE);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                }
            });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover destruction before onCreateView has ever run.
        if(mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        if(mAdapter != null) {
            mAdapter.destroy();
        }
    }

    /**
     * Re-fetches the same four sources as pull-to-refresh, in a different merge order and with
     * reloadMaps not cast. It does not touch the refresh spinner, and its items and completion are
     * ignored. It is called after license activation returns a result.
     */
    public void update(){
        MapTreeProvider.getInstance().
                updateFromNetwork().cast(Object.class).
                mergeWith(OnlineMaps.getOnlineMaps(true).cast(Object.class)).
                mergeWith(SyncManager.syncModules(1).cast(Object.class)).
                mergeWith(VRApplication.getApp().getMapController().reloadMaps()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if(getActivity() == null || getActivity().isFinishing()){
                            return;
                        }
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

}
