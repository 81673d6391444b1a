/*
 * Connects the app's billing layer to the Amazon Appstore purchasing service, which answers every
 * request through the PurchasingListener callbacks on this class instead of return values. Each
 * query first runs init(), which registers the listener and requests user data. On the main thread
 * it then issues a request and files a PublishSubject or SKU in a map under the returned
 * RequestId. The matching callback looks that id up, converts Amazon products or receipts into
 * VRSkuDetails or VRPurchase, emits one list, completes and drops the entry. Purchase outcomes go
 * to onPurchaseSuccess or onPurchaseFailed rather than to a subject.
 */
package com.normetia.viewranger.billing;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class AmazonBilling extends AbstractBilling implements PurchasingListener {
    /**
     * Pending product-data requests keyed by the id the service returned; onProductDataResponse
     * completes and removes each entry.
     */
    private HashMap<RequestId, PublishSubject<List<VRSkuDetails>>> mProductDetailsObservers = new HashMap<>();
    /**
     * Pending purchase-history requests, completed and removed by onPurchaseUpdatesResponse.
     */
    private HashMap<RequestId, PublishSubject<List<VRPurchase>>> mPurchaseUpdatesObservers = new HashMap<>();
    /**
     * SKU of each launched purchase by request id, so onPurchaseResponse can name the product when
     * a purchase fails.
     */
    private HashMap<RequestId, String> mPurchaseProductIds = new HashMap<>();

    /**
     * Last user data from any response that carried it; it stays null until one arrives, and
     * getAmazonUserId returns null until then.
     */
    private UserData mUserData = null;

    public AmazonBilling (Activity context) {
        mActivity = context;
    }

    /**
     * Setup is synchronous here: billing is marked supported and set up, the settings are updated,
     * and the returned observable emits at once. The user-data request is only fired, and its
     * answer arrives later in onUserDataResponse, so mUserData can still be null after this
     * observable has emitted. Every call registers the listener and asks for user data again.
     */
    @Override
    protected Observable<Void> init() {
        // Register this instance as listener with the Purchasing Service.
        PurchasingService.registerListener(mActivity, this);
        mBillingSupported = true;
        UserSettings.getInstance().setHasCheckedInAppBilling( true );
        UserSettings.getInstance().setInAppBillingAvailable(mBillingSupported);

        mSetupDone = true;
        notifyBillingSupported(mBillingSupported);

        PurchasingService.getUserData();
        return Observable.just(null);
    }

    @Override
    protected String getAmazonUserId() {
        return mUserData != null ? mUserData.getUserId() : null;
    }

    /**
     * Amazon results arrive through the listener callbacks, so no activity result is handled here.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public Observable<List<VRPurchase>> getPurchasesToRestore(StringBuilder querySummary) {
        return init().observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Void, Observable<List<VRPurchase>>>() {
            @Override
            public Observable<List<VRPurchase>> call(Void aVoid) {
                Observable<List<VRPurchase>> o = PublishSubject.create();
                // The true argument asks for the full purchase history rather than only changes
                // since the previous request.
                RequestId productDetailsRequestId = PurchasingService.getPurchaseUpdates(true);
                // Registered under the request id so onPurchaseUpdatesResponse can route the
                // answer to this subject.
                mPurchaseUpdatesObservers.put(productDetailsRequestId, (PublishSubject<List<VRPurchase>>) o);
                return o.asObservable();
            }
        });
    }

    /**
     * Waits for init, then on the main thread starts the purchase and remembers its SKU under the
     * request id; the outcome arrives in onPurchaseResponse.
     */
    @Override
    protected void launchPurchaseFlowInternal(final Activity ctx, final String sku, String itemType, int requestCode, final String developerPayload) {
        init().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                RequestId purchaseRequestId = PurchasingService.purchase(sku);
                mPurchaseProductIds.put(purchaseRequestId, sku);
            }
        });
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // The user is kept only when the request succeeded and returned data, so a failed request
        // leaves any earlier value in place.
        if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            UserData userData = userDataResponse.getUserData();
            if (userData != null) {
                mUserData = userData;
            }
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        RequestId requestId = response.getRequestId();
        PublishSubject<List<VRSkuDetails>> o = mProductDetailsObservers.get(requestId);
        // Answers for ids not in the map, such as requests made elsewhere or already answered, are
        // ignored.
        if (o != null) {
            Map<String, Product> productData = response.getProductData();
            ArrayList<VRSkuDetails> detailsList = new ArrayList<>(productData.size());
            for (Product product : productData.values()) {
                // SUBSCRIPTION maps to item_type_subscription; every other product type,
                // consumable or entitled, becomes item_type_normal.
                VRSkuDetails details = new VRSkuDetails(product.getProductType() == ProductType.SUBSCRIPTION ?
                        "item_type_subscription" : "item_type_normal", product.getSku(), product.getTitle(),product.getPrice(), product.getDescription());
                detailsList.add(details);
            }
            o.onNext(detailsList);
            o.onCompleted();

            mProductDetailsObservers.remove(requestId);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getUserData() != null) {
            mUserData = purchaseResponse.getUserData();
        }

        RequestId requestId = purchaseResponse.getRequestId();
        // Null when the request id was not recorded by launchPurchaseFlowInternal; it is used only
        // in the failure report.
        String sku = mPurchaseProductIds.get(requestId);

        if( purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL ){
            Receipt receipt = purchaseResponse.getReceipt();
            onPurchaseSuccess(receiptToPurchase(receipt));
        }else{
            String errorMessageOnFail = null;
            // INVALID_SKU gets the product-unavailable message; every other failed status, such as
            // FAILED, ALREADY_PURCHASED or NOT_SUPPORTED, gets the generic purchase failure
            // message.
            if( purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU ){
                errorMessageOnFail = mActivity.getString( R.string.stores_product_unavailable ) ;
            } else {
                errorMessageOnFail = mActivity.getString( R.string.maps_purchase_Fail );
            }
            //Present user with error as appropriate.
            onPurchaseFailed(sku,errorMessageOnFail);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        RequestId requestId = response.getRequestId();
        if (response.getUserData() != null) {
            mUserData = response.getUserData();
        }
        PublishSubject<List<VRPurchase>> o = mPurchaseUpdatesObservers.get(requestId);
        if (o != null) {
            List<Receipt> receipts = response.getReceipts();
            // A null receipt list gives an empty list, so the subscriber still gets one emission
            // and completion.
            ArrayList<VRPurchase> list = new ArrayList<>(receipts != null ? receipts.size() : 0);
            if (receipts != null) {
                for (Receipt r : receipts) {
                    // Cancelled receipts are left out so they are not restored.
                    if (!r.isCanceled()) {
                        VRPurchase purchase = receiptToPurchase(r);
                        list.add(purchase);
                    }
                }
            }
            o.onNext(list);
            o.onCompleted();
            mPurchaseUpdatesObservers.remove(requestId);
        }

    }

    /**
     * Only skuIds is queried, because Amazon returns subscription and other products in one call
     * and each is typed by its own product type. Duplicate SKUs collapse in the set before the
     * request.
     */
    @Override
    public Observable<List<VRSkuDetails>> getProductDetails(final List<String> skuIds, List<String> ignoredSubsProductIds) {
        Observable<List<VRSkuDetails>> resultObservable = init().observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Void, Observable<List<VRSkuDetails>>>() {
            @Override
            public Observable<List<VRSkuDetails>> call(Void aVoid) {
                Set<String> productSkus = new HashSet<String>();
                productSkus.addAll(skuIds);

                Observable<List<VRSkuDetails>> o = PublishSubject.create();
                RequestId productDetailsRequestId = PurchasingService.getProductData(productSkus);
                mProductDetailsObservers.put(productDetailsRequestId, (PublishSubject<List<VRSkuDetails>>) o);

                return o.asObservable();
            }
        });
        return resultObservable;
    }

    /**
     * The Amazon receipt id becomes the purchase token, which acknowledgePurchase later passes
     * back to notifyFulfillment.
     */
    private VRPurchase receiptToPurchase(Receipt r) {
        VRPurchase purchase = new VRPurchase("amazon");
        purchase.setSku(r.getSku());
        purchase.setItemType( r.getProductType() == ProductType.SUBSCRIPTION ?
                "item_type_subscription" : "item_type_normal" );
        purchase.setToken(r.getReceiptId());
        return purchase;
    }

    /**
     * Reports the receipt named by token as fulfilled; the other arguments do not change the call.
     */
    @Override
    protected void acknowledgePurchase(String token, String itemType, boolean verifyByServer) {
        PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
    }

    @Override
    protected boolean getShouldRecoverEverything() {
        return true;
    }
}
