package com.normetia.viewranger.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Google Play variant. Restore and product-detail queries run once for in-app items and once for
 * subscriptions, and the two results are combined.
 */
public class GooglePlayBilling extends AbstractBilling {


    public GooglePlayBilling( Activity context ){
        mActivity = context;
    }



    @Override
    protected Observable<Void> init() {
        return Observable.just(null);
    }

    @Override
    public Observable<List<VRPurchase>> getPurchasesToRestore( final StringBuilder querySummary ) {

        // zipWith waits for both item types and emits one combined list, treating a null side as
        // empty.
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

        // Combines the live query with the cache for one item type, where null means that source
        // returned nothing. The result is never null: when both sides are null it is an empty
        // list.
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
                    // The async list goes first, so its entry wins over a matching cache entry.
                    result = mergePurchases( async, cache );
                }
                // querySummary is optional. When given, one line per type is appended, e.g. "...;
                // result count: 2; async: 2; cache: null".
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
        // Two purchases are duplicates when both SKU and item type match. The first occurrence is
        // kept and order is preserved. The check is quadratic in the number of purchases.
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

    private Observable<List<VRPurchase>> getPurchasesToRestoreAsync( final String itemType, final StringBuilder summary ) {
        return init().observeOn( AndroidSchedulers.mainThread() )
                .flatMap( new Func1<Void, Observable<List<VRPurchase>>>() {
                    @Override
                    public Observable<List<VRPurchase>> call( Void aVoid ) {

                        return Observable.just(  null );
                    }
                } );
    }

    private Observable<List<VRPurchase>> getPurchasesToRestoreFromGoogleCache( final String itemType, final StringBuilder summary ) {
        return Observable.just( null );
    }



    @Override
    public Observable<List<VRSkuDetails>> getProductDetails( List<String> skuListInapp, List<String> skuListSubs ) {
        // In-app details come first, then subscriptions. addAll needs non-null lists, which the
        // per-type method always returns.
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



    protected Observable<List<VRSkuDetails>> getProductDetails( final String itemType, final List<String> skuList ) {
        Observable<List<VRSkuDetails>> resultObservable;
        // Returns an empty list, never null, as the combiner above requires.
        resultObservable = Observable.just( new ArrayList<VRSkuDetails>() );
        return resultObservable;
    }


    @Override
    protected void acknowledgePurchase( final String token, final String itemType, boolean forUpgradePurchase ) {

    }

    @Override
    protected void launchPurchaseFlowInternal( final Activity activity, final String productId, final String itemType, final int requestCode, final String developerPayload ) {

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
