/*
 * Base fragment for shop screens. A subclass passes an Observable of ShopApiModel to load, which
 * shows the progress wheel and remembers the observable for retries. On the main thread, load
 * either flattens the page into one model collection for the RecyclerView adapter or shows a
 * single error row with a retry action. Wrapping the source in enrich before load mutates the page
 * in place: owned map products get map info from MapTreeProvider and store-sold items get billing
 * price details before anything is displayed. initViews must run after mView holds the inflated
 * layout, and each displayed page also logs an ecommerce analytics screen with its product rows.
 */
package com.normetia.viewranger.ui.shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.billing.VRSkuDetails;
import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.api.models.DisabledFeatureMessage;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.shop.AbstractShopApiItemModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiProductModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiRowModel;
import com.normetia.viewranger.network.api.models.shop.ShopApiSectionsModel;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.outdooractive.OALandingDialogFragment;
import com.normetia.viewranger.ui.shop.models.ShopErrorModel;
import com.normetia.viewranger.ui.shop.models.ShopTitleModel;
import com.normetia.viewranger.utils.CollectionAdapter;
import com.normetia.viewranger.utils.ErrorUtils;
import com.normetia.viewranger.utils.FeatureDisabledUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class AbstractShopFragment extends Fragment {

    View mView = null;
    CollectionAdapter mAdapter = null;
    RecyclerView mRecyclerView = null;
    Toolbar mToolbar;
    /**
     * The last observable given to load; reload and the retry button resubscribe to it, so until
     * load has run once there is nothing to reload and no retry is offered.
     */
    Observable<ShopApiModel> mReloadDataObservable = null;
    /**
     * Written as a side effect of enrichFromMapTreeProvider with the latest map tree result, which
     * may be null.
     */
    PremiumMapApiModel mPremiumMapApiModel;
    ProgressWheel mProgress = null;
    /**
     * Created lazily by getBilling and then reused, so one billing instance serves the whole
     * fragment.
     */
    AbstractBilling mBilling;
    View mSearchCard;

    /**
     * Every lookup goes through mView, so calling this before mView is assigned throws a
     * NullPointerException.
     */
    protected void initViews() {
        mToolbar = mView.findViewById(R.id.toolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes the whole hosting activity instead of popping this
                // fragment.
                getActivity().finish();
            }
        });

        mProgress = mView.findViewById(R.id.progress);

        mAdapter = new CollectionAdapter();
        // The anonymous subclass passes every call to super, so rows are built exactly as a plain
        // ShopDefaultViewFactory bound to this fragment would build them.
        mAdapter.setViewFactory(new ShopDefaultViewFactory(this) {
            @Override
            public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parent) {
                return super.getModelView(modelClass, context, parent);
            }
        });
        mSearchCard = mView.findViewById(R.id.search_card);

        mRecyclerView = mView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        // Runs after the views exist, so the disabled-feature dialog can appear over the shop
        // list.
        checkMapShopFeatureDisabled(getContext());
    }

    /**
     * A non-null message opens a dialog that blocks the shop, and a null message leaves the shop
     * usable.
     */
    private void checkMapShopFeatureDisabled(Context context) {
        //perform feature disabled check
        Observable<DisabledFeatureMessage> result = FeatureDisabledUtils.getMapShopFeatureDisabledMessage();
        // Results are observed on the main thread because the handler builds a dialog.
        result
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DisabledFeatureMessage>() {
                    @Override
                    public void call(DisabledFeatureMessage f) {
                        if (f != null) {
                            showDisabledFeatureMessage(context, f);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Back and outside taps cannot close this dialog, so the user must pick: positive opens a
     * landing page, negative leaves the activity. The title is set only when headingText is
     * present.
     */
    private void showDisabledFeatureMessage(Context context, final DisabledFeatureMessage disabledFeatureMessage) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        if (disabledFeatureMessage.headingText != null)
            builder.title(disabledFeatureMessage.headingText);
        builder.content(disabledFeatureMessage.bodyText);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.positiveText(disabledFeatureMessage.buttonText);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (disabledFeatureMessage.url == null) {
                    return;
                }
                // Parameters are joined with '&', so the url is expected to carry a query already;
                // for example, a url ending in "?id=7" becomes "?id=7&os=android&installed=1" when
                // checkOAinstalled returns true.
                String url = disabledFeatureMessage.url + "&os=android";
                if (OAIntentHelper.INSTANCE.checkOAinstalled(requireContext())) {
                    url = url + "&installed=1";
                }

                if (getActivity() != null) {
                    // Dismissing the landing fragment closes both the dialog and the activity, the
                    // same outcome as the negative button.
                    OALandingDialogFragment frag = OALandingDialogFragment.newInstance(url);
                    frag.setDismissListener(new BannerItemView.OnDismissListener() {
                        @Override
                        public void hideBanner(boolean animated) {
                            if (!dialog.isCancelled())
                                dialog.dismiss();
                            if (getActivity() != null && !getActivity().isFinishing())
                                getActivity().finish();
                        }
                    });
                    // The getActivity check above keeps requireActivity from throwing when the
                    // fragment is detached.
                    frag.show(requireActivity().getSupportFragmentManager(), "oabanner");
                }

            }
        });

        // Cancel dismisses the dialog and finishes the activity unless it is already finishing, so
        // the user leaves the disabled shop.
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (!dialog.isCancelled())
                    dialog.dismiss();
                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().finish();
            }
        });
        builder.show();

    }

    /**
     * The null checks let both progress methods be called before initViews has found the wheel.
     */
    public void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The observable is stored before subscribing so a failure's retry button can resubscribe to
     * it. Both outcomes hide the wheel first, and results arrive on the main thread because show
     * and showError update views.
     */
    protected void load(Observable<ShopApiModel> observable) {
        showProgress();
        mReloadDataObservable = observable;
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ShopApiModel>() {
                    @Override
                    public void call(ShopApiModel shopApiModel) {
                        hideProgress();
                        show(shopApiModel);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideProgress();
                        showError(throwable, true);
                    }
                });
    }

    /**
     * Rows are added in order: the optional credits row, then each section's optional title row
     * followed by its item rows. A null model or page yields an empty collection, which clears the
     * list, and the screen is still logged with no products.
     */
    protected void show(ShopApiModel model) {
        SimpleObservableCollection collection = new SimpleObservableCollection();
        List<ShopApiRowModel> productList = new ArrayList<>();
        if (model != null && model.ShopPage != null) {
            if (model.ShopPage.title != null) {
                mToolbar.setTitle(model.ShopPage.title);
            }
            // Subclasses can override shouldShowCredits to hide the credits row; it returns true
            // by default.
            if (shouldShowCredits())
                if (model.ShopPage.userCredits != null) {
                    collection.add(model.ShopPage.userCredits);
                }
            if (model.ShopPage.sections != null) {
                boolean bFirst = true;
                for (ShopApiSectionsModel section : model.ShopPage.sections) {
                    // A null title is never shown, and an empty title is skipped only for the
                    // first section. For example, titles "", "" and "Maps" give title rows for the
                    // second and third sections only.
                    if (section.title != null && (!section.title.isEmpty() || !bFirst)) {
                        collection.add(new ShopTitleModel(section.title));
                    }
                    // The flag is cleared even when the first section has a null title, so only
                    // the first section in the list gets the empty-title exemption.
                    bFirst = false;
                    if (section.rows != null) {
                        for (ShopApiRowModel row : section.rows) {
                            // A row whose getItem returns null is dropped: it is neither displayed
                            // nor logged.
                            AbstractShopApiItemModel item = row.getItem();
                            if (item != null) {
                                collection.add(item);
                                if (row.Product != null || row.CreditPack != null) {
                                    productList.add(row);
                                }
                                if (item.needsBilling()) {
                                    // The return value is discarded; the call only makes sure
                                    // billing is created as soon as any shown item needs it.
                                    getBilling();
                                }
                            }
                        }
                    }
                }
            }
        }
        show(collection);
        logScreenViews(productList);
    }

    private void show(ObservableCollection collection) {
        mAdapter.setCollection(collection);
    }

    /**
     * show always passes a list, and an empty list still logs the screen with no products.
     */
    private void logScreenViews(final List<ShopApiRowModel> products) {
        if (products == null) return;

        Analytics.Dimensions dimensions = new Analytics.Dimensions() {
            @Override
            public void assign() {
                // Uses the first Product row with a positive countryId, or an empty string when
                // there is none, for example on a page of credit packs only.
                countryId = getCountryId(products);
            }
        };
        Analytics.logEcommerceScreen(Analytics.Screen.MapShop, dimensions, getProducts(products), null);
    }

    private String getCountryId(List<ShopApiRowModel> products) {
        for (ShopApiRowModel row : products) {
            if (row.Product != null && row.Product.countryId > 0) {
                return String.valueOf(row.Product.countryId);
            }
        }
        return "";
    }

    /**
     * Fields are filled when assign runs. Product data takes precedence over CreditPack data, and
     * credit packs carry no countryId. show only passes rows that have at least one of the two.
     */
    private List<Analytics.ProductInfo> getProducts(List<ShopApiRowModel> products) {
        List<Analytics.ProductInfo> productList = new ArrayList<>();
        for (final ShopApiRowModel row : products) {
            productList.add(new Analytics.ProductInfo() {
                @Override
                public void assign() {
                    if (row.Product != null) {
                        id = row.Product.id;
                        countryId = String.valueOf(row.Product.countryId);
                        storeName = row.Product.name;
                    } else {
                        if (row.CreditPack != null) {
                            id = row.CreditPack.appstoreProductId;
                            storeName = row.CreditPack.title;
                        }
                    }
                }
            });
        }
        return productList;
    }

    /**
     * Returns early when detached, because building the message and calling getString both need a
     * context.
     */
    protected void showError(Throwable throwable, boolean reloadAllowed) {
        if (getContext() == null || !isAdded()) return;

        ErrorUtils.ErrorMessage errorMessage = ErrorUtils.getErrorMessage(throwable, getContext());
        if (reloadAllowed) {
            // Retry is added only when the error has no resolve action of its own and an earlier
            // load exists. It reloads with async true, which clears the list before loading again.
            if (errorMessage.getResolveObservable() == null && mReloadDataObservable != null) {
                errorMessage.setResolveButtonObservable(reloadAsync(true));
                errorMessage.setResolveButtonText(getString(R.string.dialog_button_retry));
            }
        }
        showError(errorMessage);
    }

    /**
     * Posting through Observable.just on the main thread lets this be called from any thread. The
     * whole list is replaced by the single error row.
     */
    protected void showError(ErrorUtils.ErrorMessage errorMessage) {
        ShopErrorModel model = new ShopErrorModel(errorMessage);
        SimpleObservableCollection collection = new SimpleObservableCollection();
        collection.add(model);
        Observable
                .just(collection)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SimpleObservableCollection>() {
                    @Override
                    public void call(SimpleObservableCollection collection) {
                        show(collection);
                    }
                });
    }

    /**
     * Does nothing before the first load.
     */
    public void reload(boolean async) {
        if (mReloadDataObservable != null) {
            reload(mReloadDataObservable, async);
        }
    }

    /**
     * With async true the adapter is cleared first, so the old page or error row disappears while
     * the wheel shows. With false the old rows stay until new data arrives. load then records this
     * observable as the one to reload.
     */
    public void reload(Observable<ShopApiModel> observable, boolean async) {
        if (async) {
            mAdapter.setCollection(new SimpleObservableCollection());
        }
        load(observable);
    }

    /**
     * Nothing runs until the returned observable is subscribed, for example by the error row's
     * resolve button. Then reload runs on the main thread and the null item is passed through
     * unchanged.
     */
    protected Observable reloadAsync(final boolean async) {
        return Observable
                .just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1() {
                    @Override
                    public Object call(Object object) {
                        reload(async);
                        return object;
                    }
                });
    }

    /**
     * Built once from the current activity through BillingFactory and returned from the field on
     * later calls.
     */
    public AbstractBilling getBilling() {
        if (mBilling == null) {
            mBilling = BillingFactory.getBilling(getActivity());
        }
        return mBilling;
    }

    /**
     * Each emitted page is scanned into three maps, the needed lookups run, and the same page
     * object is emitted after being mutated in place.
     */
    protected Observable<ShopApiModel> enrich(Observable<ShopApiModel> observable) {
        final HashMap<String, ShopApiProductModel> ownedProducts = new HashMap<>();
        final HashMap<String, AbstractShopApiItemModel> needsPriceProduct = new HashMap<>();
        final HashMap<String, AbstractShopApiItemModel> needsPriceSubscription = new HashMap<>();
        return observable
                .flatMap(new Func1<ShopApiModel, Observable<ShopApiModel>>() {
                    @Override
                    public Observable<ShopApiModel> call(final ShopApiModel shopApiModel) {
                        if (shopApiModel != null && shopApiModel.ShopPage != null && shopApiModel.ShopPage.sections != null) {
                            for (ShopApiSectionsModel section : shopApiModel.ShopPage.sections) {
                                if (section.rows != null) {
                                    for (ShopApiRowModel row : section.rows) {
                                        AbstractShopApiItemModel item = row.getItem();
                                        if (item != null) {
                                            if (row.Product != null) {
                                                if (row.Product.owned) {
                                                    // Owned products that are not subscriptions are
                                                    // keyed by mapRegistryId, so owned subscriptions get
                                                    // no map info.
                                                    if (!"subscription".equalsIgnoreCase(row.Product.type)) {
                                                        ownedProducts.put(row.Product.mapRegistryId, row.Product);
                                                    }
                                                }
                                            }
                                            // Items with a non-empty store id need a price. They
                                            // are split by type so billing can query subscription
                                            // and one-time SKUs separately. When two items share
                                            // an id, only the last one kept in the map receives
                                            // sku details.
                                            if (item.appstoreProductId != null && !item.appstoreProductId.isEmpty()) {
                                                if (row.Product != null && row.Product.type != null && row.Product.type.equalsIgnoreCase("subscription")) {
                                                    needsPriceSubscription.put(item.appstoreProductId, item);
                                                } else {
                                                    needsPriceProduct.put(item.appstoreProductId, item);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        List<Observable<ShopApiModel>> observables = new ArrayList<>();
                        if (!ownedProducts.isEmpty()) {
                            observables.add(enrichFromMapTreeProvider(shopApiModel, ownedProducts));
                        }
                        if (!needsPriceProduct.isEmpty() || !needsPriceSubscription.isEmpty()) {
                            observables.add(enrichFromPlayStore(shopApiModel, needsPriceProduct, needsPriceSubscription));
                        }
                        // With nothing to look up, the page passes straight through.
                        if (observables.isEmpty()) {
                            return Observable.just(shopApiModel);
                        }
                        // merge runs both lookups at once. Both emit the same page object, so
                        // lastOrDefault waits for every lookup to finish and emits the page once,
                        // or emits the original page if they finish without emitting.
                        return Observable.merge(observables)
                                .lastOrDefault(shopApiModel);
                    }
                });
    }

    /**
     * Each owned product is looked up by its prefixed registry id; for example, mapRegistryId
     * "123" is looked up as findMap("registry:123"). A match sets availableMap, and products with
     * no match are left unchanged.
     */
    private Observable<ShopApiModel> enrichFromMapTreeProvider(final ShopApiModel shopApiModel, final HashMap<String, ShopApiProductModel> ownedProducts) {
        return MapTreeProvider.getInstance()
                .get(false)
                .map(new Func1<PremiumMapApiModel, ShopApiModel>() {
                    @Override
                    public ShopApiModel call(PremiumMapApiModel premiumMapApiModel) {
                        mPremiumMapApiModel = premiumMapApiModel;
                        if (mPremiumMapApiModel == null) {
                            return shopApiModel;
                        }
                        for (Map.Entry<String, ShopApiProductModel> entry : ownedProducts.entrySet()) {
                            PremiumMapApiModel.AvailableMapInfo map = premiumMapApiModel.findMap("registry:" + entry.getKey());
                            if (map != null) {
                                entry.getValue().availableMap = map;
                            }
                        }
                        return shopApiModel;
                    }
                });
    }

    /**
     * Both SKU lists are queried together. A timeout after 5 seconds or any error becomes null, so
     * the page is shown without prices instead of failing.
     */
    private Observable<ShopApiModel> enrichFromPlayStore(final ShopApiModel shopApiModel, final HashMap<String, AbstractShopApiItemModel> needsPriceProducts, final HashMap<String, AbstractShopApiItemModel> needsPriceSubscription) {
        return getBilling()
                .getProductDetails(new ArrayList(needsPriceProducts.keySet()), new ArrayList(needsPriceSubscription.keySet()))
                .timeout(5, TimeUnit.SECONDS)
                .onErrorReturn(new Func1<Throwable, List<VRSkuDetails>>() {
                    @Override
                    public List<VRSkuDetails> call(Throwable throwable) {
                        return null;
                    }
                })
                .map(new Func1<List<VRSkuDetails>, ShopApiModel>() {
                    @Override
                    public ShopApiModel call(List<VRSkuDetails> vrSkuDetails) {
                        if (vrSkuDetails == null) return shopApiModel;
                        for (VRSkuDetails skuDetails : vrSkuDetails) {
                            // The item type string decides which map a result goes back to, so a
                            // SKU returned under the other type is not matched.
                            if (skuDetails.getItemType().equals("item_type_subscription")) {
                                if (needsPriceSubscription.containsKey(skuDetails.getSku())) {
                                    needsPriceSubscription.get(skuDetails.getSku()).mSkuDetails = skuDetails;
                                }
                            }
                            if (skuDetails.getItemType().equals("item_type_normal")) {
                                if (needsPriceProducts.containsKey(skuDetails.getSku())) {
                                    needsPriceProducts.get(skuDetails.getSku()).mSkuDetails = skuDetails;
                                }
                            }
                        }
                        return shopApiModel;
                    }
                });
    }

    /**
     * Hook that lets subclasses hide the user credits row; the base class always returns true.
     */
    protected boolean shouldShowCredits() {
        return true;
    }
}
