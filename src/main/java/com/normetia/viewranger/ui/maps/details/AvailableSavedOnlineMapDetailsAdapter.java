package com.normetia.viewranger.ui.maps.details;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.network.api.SavedOnlineMapsService;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.dialog.maps.DeleteMapDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadSavedOnlineMapDialog;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.EditableTextView;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.TitleView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.CollectionAdapter;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class AvailableSavedOnlineMapDetailsAdapter extends CollectionAdapter {
    /**
     * Created by init; load calls init first so this is set before setLoading.
     */
    ObservableCollectionCollection mCollection = null;
    Activity mActivity;
    long mMapId;


    public AvailableSavedOnlineMapDetailsAdapter(Activity activity, long id) {
        mActivity = activity;
        mMapId = id;

        load();

    }


    /**
     * Filled in stages by load's flatMap steps. savedMap is set only when both lookups succeed,
     * and getModificationObservable relies on it being non-null, which holds because show runs
     * only on that path.
     */
    private class MapDetailsModel implements ObservableModel {
        public SavedOnlineMapApiModel availableSavedMap;
        public SavedOnlineMapInfo savedMap;
        public OnlineMapInfo onlineMap;


        @Override
        public Observable<Object> getModificationObservable() {
            return savedMap.getModificationObservable();
        }
    }

    private void load() {
        init();
        mCollection.setLoading(true);

        final MapDetailsModel mapModel = new MapDetailsModel();

        // A null saved map short-circuits to a null layer, which the next step turns into false.
        SavedOnlineMapsService.getService().getSavedOnlineMap(mMapId).flatMap(new Func1<SavedOnlineMapApiModel, Observable<OnlineMapInfo>>() {
            @Override
            public Observable<OnlineMapInfo> call(SavedOnlineMapApiModel availableSavedMap) {
                if (availableSavedMap == null) {
                    // Emits a single null item rather than completing empty, so the next flatMap
                    // still runs and can report false.
                    return Observable.just(null);
                }

                mapModel.availableSavedMap = availableSavedMap;
                // The layer id from the API model selects which online layer describes this saved
                // map.
                return OnlineMaps.getOnlineMap(availableSavedMap.getMap_layer_id());
            }


          }).flatMap(new Func1<OnlineMapInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(OnlineMapInfo onlineMapInfo) {

                if (onlineMapInfo == null) {
                    return Observable.just(false);
                }

                mapModel.onlineMap = onlineMapInfo;
                // Combines the resolved layer with the API record; the details view reads name,
                // layer id, selection count and min step from this object.
                mapModel.savedMap = new SavedOnlineMapInfo(onlineMapInfo, mapModel.availableSavedMap);

                return Observable.just(true);

            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                UnknownErrorDetailsDialog.show(mActivity, e);
            }

            @Override
            public void onNext(Boolean o) {
                // False means either lookup found nothing, so the screen is closed if it is still
                // alive.
                if (o) {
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
            public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parentView) {
                // Chooses a view by model class: MapDetailsModel gets DetailsView, TitleModel gets
                // a TitleView with the details title layout, and everything else falls back to the
                // default factory.
                if (modelClass == MapDetailsModel.class) {
                    return new DetailsView(context, parentView);
                }

                if (modelClass == TitleModel.class) {
                    return new TitleView(context, parentView, R.layout.listitem_map_details_collection_title, false);
                }

                return super.getModelView(modelClass, context, parentView);
            }
        });

        mCollection = new ObservableCollectionCollection();
        // This row is displayed while setLoading(true) is in effect.
        mCollection.setLoadingModel(new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parentView) {
                return LayoutInflater.from(context).inflate(R.layout.listitem_progresswheel, parentView, false);
            }
        });
        setCollection(mCollection);

    }


    private void show(final MapDetailsModel model) {
        if (model == null) {
            return;
        }

        mCollection.add(new SimpleObservableCollection(model));

        if (model.onlineMap != null) {
            if (model.onlineMap.getCopyright() != null && !model.onlineMap.getCopyright().isEmpty()) {
                mCollection.add(new SimpleObservableCollection(new AbstractModelWithView() {
                    @Override
                    protected View getView(Context context, ViewGroup parentView) {
                        View v = LayoutInflater.from(context).inflate(R.layout.listitem_copyright, parentView, false);
                        TextView text = (TextView) v.findViewById(R.id.text);
                        text.setText(Html.fromHtml(model.onlineMap.getCopyright()));
                        text.setMovementMethod(LinkMovementMethod.getInstance());

                        return v;
                    }
                }));
            }
        }

        // Loading is cleared only after the rows are in, and then the adapter is refreshed.
        mCollection.setLoading(false);
        notifyDataSetChanged();

    }


    private class DetailsView extends AbstractModelView<MapDetailsModel> {
        private MapDetailsModel mModel;

        /**
         * Field initializers run after the super constructor, so itemView is already inflated when
         * these lookups run.
         */
        private UrlImageView mapPreview = (UrlImageView) itemView.findViewById(R.id.map_preview_static);
        private EditableTextView titleText = (EditableTextView) itemView.findViewById(R.id.title_text);
        private TextView detailsText;

        public DetailsView(Context context, ViewGroup parentView) {
            super(
                    context,
                    parentView,
                    LayoutInflater.from(context).inflate(
                            R.layout.fragment_maps_details_available_saved, parentView, false)
            );



            titleText.setOnTitleChangedListener(new EditableTextView.OnTitleChanged() {
                @Override
                public void onChange(String newTitle) {



                }
            });

            detailsText = (TextView) itemView.findViewById(R.id.details_text);

        }

        @Override
        protected void update(MapDetailsModel model, Object extra) {
            // Must come before setShowPremiumIcon, which reads mModel.savedMap.
            mModel = model;

            setShowPremiumIcon(model.savedMap.getLayerId());

            titleText.setText(mModel.savedMap.getName());

            detailsText.setVisibility(View.GONE);

            // Listeners are reset on each update and read mModel at click time, so they act on the
            // most recently bound model.
            itemView.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    canDownloadSOMR(mModel.savedMap.getLayerId());
                }
            });

            itemView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askDelete();
                }
            });


            showPreviewMap();
        }

        private void setShowPremiumIcon(int layerId) {
            // zipWith waits for both results. The icon shows when the layer is not savable or a
            // paywall URL exists: false with a URL gives true, and false with null gives false.
            SOMRUtils.isMapNotSavable(layerId)
                .zipWith(SOMRUtils.getPaywallURLforNonSavableMapLayer(layerId, mModel.savedMap.getSelectionCount(), mModel.savedMap.getMinStep()), new Func2<Boolean, String, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean, String url) {
                        boolean show = aBoolean || url != null;
                        return show;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean show) {
                        if (show) {
                            itemView.findViewById(R.id.button_download_prem_icon).setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.button_download_prem_icon).setVisibility(View.GONE);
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
         * Downloads the saved map through a dialog. A true result opens the saved map, but only
         * when the activity is a MapDetailsActivity; the id is parsed as a long, which throws if
         * it is not numeric. A false result finishes the activity.
         */
        private void downloadMap(boolean overwrite) {

            DownloadSavedOnlineMapDialog savedOnlineLayerDownloader = new DownloadSavedOnlineMapDialog(mActivity);
            savedOnlineLayerDownloader.download(mModel.savedMap, overwrite, true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (aBoolean) {
                            if (mActivity instanceof MapDetailsActivity) {

                                ((MapDetailsActivity) mActivity).showSavedOnlineMap(Long.parseLong(mModel.savedMap.getId()));
                            }
                        } else {
                            mActivity.finish();
                        }

                    }
                }
            });
        }

        private void canDownloadSOMR(int layerId) {
            // A null paywall URL means the download goes ahead without overwriting. Otherwise only
            // the paywall is shown and nothing is downloaded.
            SOMRUtils.getPaywallURLforNonSavableMapLayer(layerId, mModel.savedMap.getSelectionCount(), mModel.savedMap.getMinStep()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String paywallURL) {
                    if (paywallURL == null) {
                        downloadMap(false);
                    } else {
                        SOMRUtils.showPaywall(getContext(), paywallURL);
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

        private void askDelete() {
            // The callback finishes the activity, so the screen closes after the delete completes.
            DeleteMapDialog.show(mActivity, mModel.savedMap, true, new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                        }
                    }
            );
        }

        private void showPreviewMap() {
            ViewGroup.LayoutParams params = mapPreview.getLayoutParams();

            // The preview is square: its side is the smallest screen dimension minus twice
            // large_padding in pixels. For example, 1080 minus 2 × 16 gives 1048.
            int width = ScreenUtils.getSmallestSize();

            int padding =(int) (2 * getContext().getResources().getDimension(R.dimen.large_padding));

            width -= padding;

            params.height = width;
            params.width = width;
            mapPreview.setLayoutParams(params);


            String areaHash = null;
            try {
                // If hashing fails, the exception is swallowed and areaHash stays null, so the URL
                // ends with "null".
                areaHash = VRMD5.getMD5(mModel.availableSavedMap.getArea_tiles());
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }

            // The URL carries the width, height and saved map id. The area hash goes in the query,
            // so a different tile area produces a different URL.
            mapPreview.setImageUrl("localrender://availablesavedmappreview/" + width + "/" + width + "/" + mModel.availableSavedMap.getId() + "?moddate=6.3.29-" + areaHash);
        }
    }
}
