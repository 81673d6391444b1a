/*
 * Connects the billing layer to Google Play Billing through one BillingClient, whose connection
 * init() starts lazily and all queries share. Restoring purchases queries in-app and subscription
 * purchases separately, each both through the asynchronous query and the client's cached query. It
 * merges the two answers per type, then joins the types into one list, and product details follow
 * the same per-type split and join. launchPurchaseFlowInternal records the product and type that
 * onPurchasesUpdated later reports against. Failed queries become empty or null lists rather than
 * errors, so zipped results still emit.
 */
package com.normetia.viewranger.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.AsyncSubject;

public class GooglePlayBilling extends AbstractBilling implements PurchasesUpdatedListener {
    private BillingClient mBillingClient;
    /**
     * Emits once setup has finished, whether or not billing is available. Cleared when the service
     * disconnects, so the next call connects again.
     */
    private AsyncSubject<Void> mSetup;
    /**
     * The product and item type of the last purchase launched, to which the purchase update is
     * reported.
     */
    private String mPurchaseProductId;
    private String mPurchaseItemType;

    public GooglePlayBilling( Activity context ){
        mActivity = context;
    }



    /**
     * Reuses the pending or finished setup subject while it is set. AsyncSubject replays its
     * single value to late subscribers, so callers that subscribe after setup finished continue at
     * once. The client is built once and kept across reconnects.
     */
    @Override
    protected Observable<Void> init() {
        if( mSetup == null ){
            if( mBillingClient == null ){
                mBillingClient = BillingClient.newBuilder( mActivity ).setListener( this ).enablePendingPurchases().build();
            }
            // The local copy lets the callback complete the subject it was started with, even if a
            // disconnect clears mSetup before setup finishes.
            final AsyncSubject<Void> setup = mSetup = AsyncSubject.create();
            mBillingClient.startConnection( new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished( BillingResult billingResult ) {
                    // Any non-OK code marks billing unsupported, yet the subject still emits, so
                    // waiting callers are released rather than left waiting.
                    mBillingSupported = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    UserSettings.getInstance().setHasCheckedInAppBilling( true );
                    UserSettings.getInstance().setInAppBillingAvailable( mBillingSupported );

                    mSetupDone = true;
                    notifyBillingSupported( mBillingSupported );
                    setup.onNext( null );
                    setup.onCompleted();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing makes the next init() call reconnect with the same client.
                    mSetup = null;
                }
            } );
        }
        return mSetup;
    }

    /**
     * Maps the app's item type to the Play SKU type: item_type_subscription gives SUBS, and
     * anything else, null included, gives INAPP.
     */
    private static String skuType( String itemType ) {
        return "item_type_subscription".equals( itemType ) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * Zips the in-app and subscription results, each emitted once, into one list with in-app
     * purchases first; a null side counts as empty.
     */
    @Override
    public Observable<List<VRPurchase>> getPurchasesToRestore( final StringBuilder querySummary ) {

        return getPurchasesToRestore( "item_type_normal", querySummary )
                .zipWith(getPurchasesToRestore( "item_type_subscription", querySummary ),
                new Func2<List<VRPurchase>, List<VRPurchase>, List<VRPurchase>>() {
                    @Override
                    public List<VRPurchase> call( List<VRPurchase> iabPurchases, List<VRPurchase> subsPurchases ) {
                        int listSize = ( iabPurchases == null ? 0 : iabPurchases.size() )
                                + ( subsPurchases == null ? 0 : subsPurchases.size() );
                        ArrayList<VRPurchase> result = new ArrayList<VRPurchase>( listSize );
                        if (iabPurchases != null) {
                            result.addAll( iabPurchases );
                        }
                        if( subsPurchases != null ){
                            result.addAll( subsPurchases );
                        }
                        return result;
                    }
                });

    }

    private Observable<List<VRPurchase>> getPurchasesToRestore( final String itemType, final StringBuilder querySummary ) {
        Observable<List<VRPurchase>> asyncLoading = getPurchasesToRestoreAsync( itemType, querySummary );
        Observable<List<VRPurchase>> fromCache = getPurchasesToRestoreFromGoogleCache( itemType, querySummary );

        // Combines the two sources for one type, where null means that query failed. Both null
        // gives an empty list, one null gives the other, and two lists are merged with async
        // entries first. For example async [A] and cache [A, B] give [A, B] with A taken from the
        // async result, and the summary gets a line ending "result count: 2; async: 1; cache: 2".
        return asyncLoading.zipWith( fromCache, new Func2<List<VRPurchase>, List<VRPurchase>, List<VRPurchase>>() {
            @Override
            public List<VRPurchase> call( List<VRPurchase> async, List<VRPurchase> cache ) {
                List<VRPurchase> result;
                if( async == null && cache == null ){
                    result = new ArrayList<>();
                } else if( async == null ){
                    result = cache;
                } else if( cache == null ){
                    result = async;
                } else {
                    result = mergePurchases( async, cache );
                }
                if( querySummary != null ){
                    querySummary.append( "merged purchases from async and cache for type " )
                        .append( itemType )
                        .append( "; result count: " )
                        .append( result.size() )
                        .append( "; async: " )
                        .append( async == null ? "null" : async.size() + "" )
                        .append( "; cache: " )
                        .append( cache == null ? "null" : cache.size() + "" )
                        .append( "\n" );
                }
                return result;
            }
        } );
    }

    /**
     * Merge list of purchases, avoiding repeats
     */
    private List<VRPurchase> mergePurchases( List<VRPurchase>... purchases ) {
        // Entries count as repeats when both SKU and item type match, and the first one seen is
        // kept, so the order of the lists decides which copy survives. Each purchase is checked
        // against every kept entry, so the cost grows quadratically with the total count.
        ArrayList<VRPurchase> mergedPurchases = new ArrayList<>();
        for( List<VRPurchase> list : purchases ){
            if( purchases != null ){
                for( VRPurchase purchase : list ){
                    boolean isDuplicate = false;
                    for( VRPurchase mp : mergedPurchases ){
                        if( mp.getSku().equals( purchase.getSku() ) && mp.getItemType().equals( purchase.getItemType() ) ){
                            isDuplicate = true;
                        }
                    }
                    if( !isDuplicate ){
                        mergedPurchases.add( purchase );
                    }
                }
            }
        }
        return mergedPurchases;
    }

    /**
     * Waits for setup, then queries on the main thread. An AsyncSubject holds the answer, so the
     * flatMap subscriber gets it whether the listener fires before or after subscription.
     */
    private Observable<List<VRPurchase>> getPurchasesToRestoreAsync( final String itemType, final StringBuilder summary ) {
        return init().observeOn( AndroidSchedulers.mainThread() )
                .flatMap( new Func1<Void, Observable<List<VRPurchase>>>() {
                    @Override
                    public Observable<List<VRPurchase>> call( Void aVoid ) {
                        final AsyncSubject<List<VRPurchase>> o = AsyncSubject.create();
                        mBillingClient.queryPurchasesAsync( skuType( itemType ), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases ) {
                                o.onNext( toPurchases( itemType, billingResult, purchases ) );
                                o.onCompleted();
                            }
                        } );
                        return o;
                    }
                } );
    }

    /**
     * Reads the client's cached purchases synchronously once setup has emitted. With no observeOn,
     * this runs on the thread that delivers the setup result or, if setup already finished, on the
     * subscribing thread.
     */
    private Observable<List<VRPurchase>> getPurchasesToRestoreFromGoogleCache( final String itemType, final StringBuilder summary ) {
        return init().map( new Func1<Void, List<VRPurchase>>() {
            @Override
            public List<VRPurchase> call( Void aVoid ) {
                Purchase.PurchasesResult result = mBillingClient.queryPurchases( skuType( itemType ) );
                return toPurchases( itemType, result.getBillingResult(), result.getPurchasesList() );
            }
        } );
    }

    /**
     * Null when the query failed.
     */
    private static List<VRPurchase> toPurchases( String itemType, BillingResult billingResult, List<Purchase> purchases ) {
        // A non-OK code or a null list yields null, which the merge treats as a failed source; an
        // empty list still means a successful query with nothing owned.
        if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null ){
            return null;
        }
        ArrayList<VRPurchase> list = new ArrayList<>( purchases.size() );
        for( Purchase p : purchases ){
            list.add( toPurchase( itemType, p ) );
        }
        return list;
    }

    /**
     * The item type comes from the caller rather than the purchase, and only the first SKU of the
     * purchase is used; the original JSON and signature are kept with the token.
     */
    private static VRPurchase toPurchase( String itemType, Purchase p ) {
        VRPurchase purchase = new VRPurchase( "google" );
        purchase.setItemType( itemType );
        purchase.setSku( p.getSkus().get( 0 ) );
        purchase.setToken( p.getPurchaseToken() );
        purchase.setOriginalJson( p.getOriginalJson() );
        purchase.setSignature( p.getSignature() );
        return purchase;
    }



    /**
     * Zips the in-app and subscription detail lists into one list, in-app first; each side always
     * emits a non-null list, so addAll needs no null checks.
     */
    @Override
    public Observable<List<VRSkuDetails>> getProductDetails( List<String> skuListInapp, List<String> skuListSubs ) {
        return getProductDetails( "item_type_normal", skuListInapp ).zipWith( getProductDetails( "item_type_subscription", skuListSubs ),
                new Func2<List<VRSkuDetails>, List<VRSkuDetails>, List<VRSkuDetails>>() {
                    @Override
                    public List<VRSkuDetails> call( List<VRSkuDetails> googlePlaySkuDetails, List<VRSkuDetails> subsSkuDetails ) {
                        ArrayList<VRSkuDetails> result = new ArrayList<>();
                        result.addAll( googlePlaySkuDetails );
                        result.addAll( subsSkuDetails );
                        return result;
                    }
                } );
    }



    /**
     * Queries details for one type after setup, on the main thread, sending a null SKU list as an
     * empty one. A failed query or a null result emits an empty list rather than an error, so the
     * caller's zip still completes. The raw JSON is kept on each VRSkuDetails for
     * getPriceInformation.
     */
    protected Observable<List<VRSkuDetails>> getProductDetails( final String itemType, final List<String> skuList ) {
        Observable<List<VRSkuDetails>> resultObservable;
        resultObservable = init().observeOn( AndroidSchedulers.mainThread() ).flatMap( new Func1<Void, Observable<List<VRSkuDetails>>>() {
            @Override
            public Observable<List<VRSkuDetails>> call( Void aVoid ) {
                final AsyncSubject<List<VRSkuDetails>> o = AsyncSubject.create();
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( skuList != null ? skuList : new ArrayList<String>() ).setType( skuType( itemType ) ).build();
                mBillingClient.querySkuDetailsAsync( params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList ) {
                        ArrayList<VRSkuDetails> detailsList = new ArrayList<>();
                        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null ){
                            for( SkuDetails skuDetails : skuDetailsList ){
                                VRSkuDetails details = new VRSkuDetails( itemType, skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getPrice(), skuDetails.getDescription() );
                                details.mJson = skuDetails.getOriginalJson();
                                detailsList.add( details );
                            }
                        }
                        o.onNext( detailsList );
                        o.onCompleted();
                    }
                } );
                return o;
            }
        } );
        return resultObservable;
    }


    @Override
    protected void acknowledgePurchase( final String productId, final String purchaseToken, boolean consumable ) {
        // Consumable purchases are consumed, which lets them be bought again; other purchases are
        // acknowledged.
        if( consumable ){
            mBillingClient.consumeAsync( ConsumeParams.newBuilder().setPurchaseToken( purchaseToken ).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse( BillingResult billingResult, String token ) {
                }
            } );
        } else {
            mBillingClient.acknowledgePurchase( AcknowledgePurchaseParams.newBuilder().setPurchaseToken( purchaseToken ).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse( BillingResult billingResult ) {
                }
            } );
        }
    }

    /**
     * The product and type are recorded first because onPurchasesUpdated reads them, and a second
     * launch before the first completes overwrites them. Details are queried first because the
     * billing flow is built from a SkuDetails object.
     */
    @Override
    protected void launchPurchaseFlowInternal( final Activity activity, final String productId, final String itemType, final int requestCode, final String developerPayload ) {
        mPurchaseProductId = productId;
        mPurchaseItemType = itemType;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( Collections.singletonList( productId ) ).setType( skuType( itemType ) ).build();
        mBillingClient.querySkuDetailsAsync( params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList ) {
                // A failed details query gives the generic failure message, while an OK answer
                // with no details means the SKU is unknown and gives the product-unavailable
                // message.
                if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ){
                    onPurchaseFailed( productId, mActivity.getString( R.string.maps_purchase_Fail ) );
                } else if( skuDetailsList == null || skuDetailsList.isEmpty() ){
                    onPurchaseFailed( productId, mActivity.getString( R.string.stores_product_unavailable ) );
                } else {
                    // A result that isn't OK also reaches onPurchasesUpdated, which reports it.
                    mBillingClient.launchBillingFlow( activity, BillingFlowParams.newBuilder().setSkuDetails( skuDetailsList.get( 0 ) ).build() );
                }
            }
        } );
    }

    @Override
    public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases ) {
        // Every purchase in a successful update is reported with the item type of the last
        // launched purchase. ITEM_UNAVAILABLE gives the unavailable message, and every other code,
        // including user cancellation or OK with a null list, gives the generic failure message.
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null ){
            for( Purchase purchase : purchases ){
                onPurchaseSuccess( toPurchase( mPurchaseItemType, purchase ) );
            }
        } else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ){
            onPurchaseFailed( mPurchaseProductId, mActivity.getString( R.string.stores_product_unavailable ) );
        } else {
            onPurchaseFailed( mPurchaseProductId, mActivity.getString( R.string.maps_purchase_Fail ) );
        }
    }

    @Override
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
        return false;
    }

    @Override
    protected boolean getShouldRecoverEverything() {
        return false;
    }


}
