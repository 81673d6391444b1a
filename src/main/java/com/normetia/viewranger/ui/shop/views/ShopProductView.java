/*
 * Binds a shop product model into a list row built from the listitem_shop_product layout: the
 * constructor inflates the row and caches its five child views, and update fills in the text with
 * price placeholders replaced, loads the two images and then picks two click actions. The row's
 * action and the price button's action depend on whether the product is owned, on its type, and on
 * whether a matching map is found on the device. The price label is switched to an open, download
 * or details string to match. Most actions resolve their target through Rx observables and report
 * failures through UnknownErrorDetailsDialog.
 */
package com.normetia.viewranger.ui.shop.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.models.shop.ShopApiProductModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.MapsUtils;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.normetia.viewranger.android.R;

import java.util.ArrayList;

import rx.functions.Action1;

public class ShopProductView extends AbstractModelView<ShopApiProductModel> {

    UrlImageView mImage;
    TextView mTitle;
    TextView mSubTitle;
    UrlImageView mSupplierImage;
    TextView mPrice;

    public ShopProductView(Context ctx, ViewGroup parent) {
        // Inflating with attachToRoot set to false takes layout parameters from the parent without
        // adding the row to it.
        super(ctx, parent, LayoutInflater.from(ctx).inflate(com.normetia.viewranger.android.R.layout.listitem_shop_product, parent, false));

        mImage = (UrlImageView)itemView.findViewById(R.id.image);
        mTitle = (TextView)itemView.findViewById(R.id.title);
        mSubTitle = (TextView)itemView.findViewById(com.normetia.viewranger.android.R.id.subtitle);
        mSupplierImage = (UrlImageView)itemView.findViewById(com.normetia.viewranger.android.R.id.supplier_image);
        mPrice = (TextView)itemView.findViewById(com.normetia.viewranger.android.R.id.price);
    }

    @Override
    protected void update(final ShopApiProductModel model, Object handle) {
        // A null model returns without touching the views, so they keep whatever text, images and
        // click listeners an earlier bind set.
        if (model != null) {
            // The name, subtitle and buyButtonText all pass through replacePricePlaceholder before
            // display; the price label set here stays unless an owned branch below overrides it.
            mTitle.setText(model.replacePricePlaceholder(model.name));
            mSubTitle.setText(model.replacePricePlaceholder(model.subtitle));
            // The product image is requested at 64 and the supplier image at 48, each passed
            // through ScreenUtils.dp first.
            mImage.setImageUrl(model.image, ScreenUtils.dp(64f), ScreenUtils.dp(64f));
            mSupplierImage.setImageUrl(model.supplierImage, ScreenUtils.dp(48f), ScreenUtils.dp(48f));
            mPrice.setText(model.replacePricePlaceholder(model.buyButtonText));
            //if its already owned, set click links and update text
            Runnable mainClickAction;
            // Every branch below assigns both actions exactly once; where a case has no separate
            // price behaviour, the price button reuses mainClickAction.
            Runnable priceClickAction;
            if (model.owned) {
                mainClickAction = new Runnable() {
                    @Override
                    public void run() {
                        // For an owned subscription the row click looks up the online maps for
                        // model.id and opens the details screen of the first; a null or empty list
                        // opens nothing.
                        if ("subscription".equalsIgnoreCase(model.type)) {
                            OnlineMaps.getOnlineMapsForSubscriptionType(model.id)
                                    .subscribe(new Action1<ArrayList<OnlineMapInfo>>() {
                                        @Override
                                        public void call(ArrayList<OnlineMapInfo> onlineMapInfos) {
                                            if (onlineMapInfos != null && !onlineMapInfos.isEmpty()) {
                                                Intent intent = MapDetailsActivity.createOnlineIntent(getContext(), onlineMapInfos.get(0).getIdAsInt());
                                                getContext().startActivity(intent);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            UnknownErrorDetailsDialog.show(getContext(), throwable);
                                        }
                                    });
                        } else {
                            // Other owned products open premium details keyed by registry id, e.g.
                            // a mapRegistryId of 42 gives the key registry:42.
                            Intent intent = MapDetailsActivity.createPremiumIntent(itemView.getContext(), "registry:" + model.mapRegistryId, null);
                            itemView.getContext().startActivity(intent);
                        }
                    }
                };
                //if its a WMS subscription then make the text for on press 'open maps on map' screen
                if ("subscription".equalsIgnoreCase(model.type)) {
                    // The price button becomes an open button that takes the same first online map
                    // but launches the main activity on its Map tab switched to that online layer,
                    // rather than the details screen used by the row click.
                    mPrice.setText(com.normetia.viewranger.android.R.string.my_maps_open);
                    priceClickAction = new Runnable() {
                        @Override
                        public void run() {
                            OnlineMaps.getOnlineMapsForSubscriptionType(model.id)
                                    .subscribe(new Action1<ArrayList<OnlineMapInfo>>() {
                                        @Override
                                        public void call(ArrayList<OnlineMapInfo> onlineMapInfos) {
                                            if (onlineMapInfos != null && !onlineMapInfos.isEmpty()) {
                                                Intent intent = MainActivity.createIntent(getContext());
                                                MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                                                MainMap.IntentBuilder.switchToOnline(intent, onlineMapInfos.get(0).getIdAsInt());
                                                getContext().startActivity(intent);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            UnknownErrorDetailsDialog.show(getContext(), throwable);
                                        }
                                    });
                        }
                    };
                } else if (model.availableMap != null
                        && ("VRC".equals(model.type)
                        || "ZIP".equals(model.type)
                        || "MULTI".equals(model.type))){
                    // Only VRC, ZIP and MULTI products with an availableMap reach here; the local
                    // map lookup then decides between open, download and details.
                    VRMapPart part;
                    //if this is available locally & is a purchased VRC or multipart, then make click links to open map
                    if (!model.availableMap.dataType.equalsIgnoreCase("MULTI")) {
                        // Single-file maps are looked up by their own local file name, MULTI maps
                        // by the filename that MapsUtils.multipartMapNearest picks, so for MULTI
                        // only that one part decides whether the map counts as present.
                        part = VRApplication.getApp().getMapController().getMapByFilenameBlocking(model.availableMap.getLocalFileName());
                    } else {
                        part = VRApplication.getApp().getMapController().getMapByFilenameBlocking(MapsUtils.multipartMapNearest(model.availableMap));
                    }
                    // A found part means the map is on the device, so the price button opens it
                    // through MapsUtils.selectMap.
                    if (part != null) {
                        mPrice.setText(com.normetia.viewranger.android.R.string.my_maps_open);
                        final VRMapPart finalPart = part;
                        priceClickAction = new Runnable() {
                            @Override
                            public void run() {
                                MapsUtils.selectMap(finalPart, getContext());
                            }
                        };
                        //if its available for download, make link to download
                    } else {
                        // With no local part, a single-file map can still be fetched, so the
                        // button starts MapsUtils.downloadMap for availableMap.
                        if (!model.availableMap.dataType.equalsIgnoreCase("MULTI")) {
                            mPrice.setText(com.normetia.viewranger.android.R.string.my_maps_download);
                            priceClickAction = new Runnable() {
                                @Override
                                public void run() {
                                    MapsUtils.downloadMap(model.availableMap, getContext());
                                }
                            };
                        } else {
                            //its a multipart not available for download
                            mPrice.setText(com.normetia.viewranger.android.R.string.my_maps_details);
                            // A missing MULTI map gets no download action; the button reads
                            // details and behaves like the row click, which opens the registry
                            // details screen.
                            priceClickAction = mainClickAction;
                        }
                    }
                } else {
                    //any other owned product uses the main click action
                    priceClickAction = mainClickAction;
                }
            } else {
                //not owned at all, use the shops link click actions
                mainClickAction = new Runnable() {
                    @Override
                    public void run() {
                        // Tile download grid products need model.id to parse as an int layer id;
                        // the matching search item supplies the scale, and together with countryId
                        // cast to short it opens the download grid, which needs getContext() to be
                        // an Activity. A null item shows an unknown map error.
                        if (model.isTileDownloadGrid) {
                            VRMapSearchController.getAvailableMapByLayerId(Integer.parseInt(model.id))
                                    .subscribe(new Action1<VRMapSearchItem>() {
                                        @Override
                                        public void call(VRMapSearchItem item) {
                                            if(item!=null) {
                                                MapsUtils.openVrcDownloadGridAndDownloadOverview((Activity) getContext(), (short) model.countryId, item.getScale());
                                            }
                                            else{
                                                //Map is not available
                                                UnknownErrorDetailsDialog.show(getContext(), new ExposedException("error: unknown map"));
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            UnknownErrorDetailsDialog.show(getContext(), throwable);
                                        }
                                    });
                        }
                        else if (model.shopLink != null) {
                            // Otherwise a shopLink becomes a deep link intent tagged with the
                            // MapShop source and is launched through BaseActivity, so the context
                            // must be one; the result handler returns false for every result. With
                            // neither the grid flag nor a shopLink, the click does nothing.
                            IntentHelper.getDeepLinkIntent(itemView.getContext(), model.shopLink, false, Analytics.SourceAction.MapShop, false)
                                    .subscribe(new Action1<Intent>() {
                                        @Override
                                        public void call(Intent intent) {
                                            ((BaseActivity) itemView.getContext()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                                                @Override
                                                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                                    return false;
                                                }
                                            });
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            UnknownErrorDetailsDialog.show(itemView.getContext(), throwable);
                                        }
                                    });
                        }
                    }
                };
                // Unowned products give the price button the same behaviour as the row.
                priceClickAction = mainClickAction;
            }
            // Both listeners are set on each non-null bind, replacing those of the previous bind,
            // and each one only runs the action captured for this model.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainClickAction.run();
                }
            });
            mPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    priceClickAction.run();
                }
            });
        }
    }
}
