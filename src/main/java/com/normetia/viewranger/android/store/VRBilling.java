/*
 * Wraps OpenIAB in-app billing for one activity. The constructor picks an Amazon or Google Play
 * store, starts the helper's asynchronous setup, and publishes the ready helper through an
 * AsyncSubject, so purchase and inventory requests made at any time run only once setup has
 * finished. A purchase goes from requestPurchase to launchPurchaseFlow, then to
 * mPurchaseFinishedListener, then to verifyPurchase, which asks the server. The server's answer
 * leads to purchaseValidated, which consumes the purchase and notifies observers, or to
 * purchaseValidationFailed. A persisted "needRestoreTransactions" preference is set before each
 * purchase flow and cleared when a verification succeeds. While it is set, the next successful
 * setup re-verifies every owned purchase from the store inventory. Observers are held weakly and
 * are copied under a lock before each notification.
 */
package com.normetia.viewranger.android.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.billing.VRPurchase;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.DefaultAppstore;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.AmazonAppstoreBillingService;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

public class VRBilling
{

    /**
     * Host of the purchase flow: it launches the store UI, receives the activity-result handler,
     * and is the UI thread target for toasts.
     */
    Activity mActivity;
    OpenIabHelper mHelper;
    /**
     * Also consulted by getAmazonUserId and logGooglePlayPurchase to tell which store type is in
     * use.
     */
    DefaultAppstore mAppStore = null;
    /**
     * Emits the helper only when completed in the setup callback, and replays it to later
     * subscribers, so requestPurchase and getInventory behave the same whether they subscribe
     * before or after setup finishes.
     */
    AsyncSubject<OpenIabHelper> mHelperObservable = null;
    /**
     * Observers are weak keys, so an observer nobody else references can be collected without
     * unregistering. The values are unused. Every access is synchronized on this map.
     */
    WeakHashMap<VRBillingPurchaseObserver,Void> mObservers = new WeakHashMap<>();

    /**
     * Set once the setup callback has run. checkBillingSupported reports nothing until then.
     */
    boolean mSetupDone = false;
    /**
     * Starts true, so a requestPurchase made before setup finishes is not refused; it waits on
     * mHelperObservable instead.
     */
    boolean mBillingSupported = true;

    /**
     * SKUs passed to requestPurchase in this session. logGooglePlayPurchase removes each one on
     * its first verified purchase, so it acts at most once per request.
     */
    Set<String> mSkusToLog = new HashSet<>();
    /**
     * SKUs requested but not yet confirmed by the server. After a failed purchase flow, only
     * purchases of these SKUs are restored.
     */
    Set<String> mUnverifiedSkus = new HashSet<>();


    public VRBilling(Activity activity)
    {
        mActivity = activity;

        mAppStore = getAppStore(activity);

        if (mAppStore != null)
        {
            final String appStoreName = mAppStore.getAppstoreName();

            HashSet<Appstore> stores = new HashSet<Appstore>();
            stores.add(mAppStore);

            HashSet<String> storeNames = new HashSet<String>();
            storeNames.add(mAppStore.getAppstoreName());

            // The chosen store is the only available store and the only preferred one, so the
            // helper has no other store to connect to.
            OpenIabHelper.Options.Builder builder = new  OpenIabHelper.Options.Builder();
            builder.addAvailableStores(stores);
            builder.addAvailableStoreNames(storeNames);
            builder.addPreferredStoreName(storeNames);
            builder.setVerifyMode(1);
            builder.setCheckInventory(false);
            builder.setStoreSearchStrategy(1);

            OpenIabHelper.Options options = builder.build();

            mHelper = new OpenIabHelper(activity, options);
            // Created before startSetup, so the setup callback always has a subject to publish to.
            mHelperObservable = rx.subjects.AsyncSubject.create();
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    if (!result.isSuccess())
                    {
                        mBillingSupported = false;
                    }
                    else
                    {
                        // Billing only counts as supported if the helper connected to the store we asked for
                        mBillingSupported = mHelper.getConnectedAppstoreName().equals(appStoreName);
                    }

                    mSetupDone = true;

                    // An IllegalStateException from onNext is ignored so that onCompleted still
                    // runs and releases the waiting subscribers.
                    try { mHelperObservable.onNext(mHelper); } catch (IllegalStateException e) {}
                    // Completion is what makes the AsyncSubject deliver the helper to queued
                    // purchase and inventory subscribers.
                    mHelperObservable.onCompleted();

                    // Persisted so that code without this instance can read whether billing was
                    // checked and whether it is available.
                    UserSettings.getInstance().setHasCheckedInAppBilling(true);
                    UserSettings.getInstance().setInAppBillingAvailable(mBillingSupported);

                    // Only observers registered before setup finished hear this. Observers
                    // registered later can call checkBillingSupported.
                    for (VRBillingPurchaseObserver observer : getObserversList())
                    {
                        observer.onBillingSupported(mBillingSupported);
                    }

                    if (mBillingSupported)
                    {
                        // A pending restore is attempted only after a supported setup, because it
                        // queries inventory through the connected helper.
                        restoreTransactionsIfNecessary();
                    }

                    if (mBillingSupported)
                    {
                        result.isSuccess();
                    }
                }
            });
        }
        else
        {
            mSetupDone = true;
            mBillingSupported = false;
            
            for (VRBillingPurchaseObserver observer : getObserversList())
            {
                observer.onBillingSupported(mBillingSupported);
            }
        }
    }

    /**
     * Flag value 11 builds an AmazonAppstore over the application context. Any other value builds
     * GooglePlay with the activity and a license key string.
     */
    private DefaultAppstore getAppStore(Activity activity)
    {
        if (VRConfigure.getAppStoreFlag() == 11)
        {
            // getApplicationContext returns the wrapper itself, so code that asks for the
            // application context keeps reaching the startService override below.
            return new AmazonAppstore(new ContextWrapper(VRApplication.getAppContext())
            {
                // Resolves the implicit service intent to an explicit component before starting it
                @Override
                public ComponentName startService(Intent service)
                {
                    ComponentName cn = null;
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> matches = pm.queryIntentServices(service, 0);
                    // When no service matches, nothing is started and null is returned.
                    if (!matches.isEmpty())
                    {
                        // When several services resolve, the first match is taken.
                        ResolveInfo ri = matches.get(0);
                        String packageName = ri.serviceInfo.packageName;
                        String className = ri.serviceInfo.name;
                        ComponentName componentName = new ComponentName(packageName, className);
                        // Copying the intent leaves the caller's implicit intent unchanged.
                        Intent newIntent = new Intent(service);
                        newIntent.setComponent(componentName);
                        cn = super.startService(newIntent);
                    }
                    return (cn);
                }

                @Override
                public Context getApplicationContext()
                {
                    return this;
                }
            })
            {
                @Override
                public boolean isBillingAvailable(String packageName)
                {
                    // Reports billing as available for any package name.
                    return true;
                }
            };
        }
        else
        {
            return new GooglePlay(activity, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        }
    }

    /**
     * The purchase in the form the verification requests take.
     */
    private static VRPurchase toVRPurchase(Purchase purchase)
    {
        // The store tag "amazon" or "google" follows the same flag that getAppStore uses to pick
        // the store.
        VRPurchase result = new VRPurchase(VRConfigure.getAppStoreFlag() == 11 ? "amazon" : "google");
        result.setSku(purchase.getSku());
        result.setItemType(purchase.getItemType());
        result.setToken(purchase.getToken());
        result.setOriginalJson(purchase.getOriginalJson());
        result.setSignature(purchase.getSignature());
        return result;
    }

    /**
     * Sends one purchase to the server for verification and routes the answer to purchaseValidated
     * or purchaseValidationFailed. It is called from the purchase listener and from
     * restoreTransactions, which runs off the main thread.
     */
    private void verifyPurchase(final Purchase purchase)
    {
        if (purchase == null )
        {
            if (UserSettings.getInstance().isLogActive())
            {
                VRUserLog.msg("BILLING","Verify request. Null signed data.");
            }

            // Posted to the UI thread because callers may be on the cpu scheduler.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(mActivity, R.string.stores_invalid_purchase, Toast.LENGTH_LONG).show();
                }
            });
            
            return;
        }

        // The Amazon request also carries the user id read by reflection, which is null when it
        // cannot be read.
        Observable<HttpStoreService.BillingServerResponse> verifyRequest = VRConfigure.getAppStoreFlag() == 11 ? HttpStoreService.getInstance().makeAmazonAppStoreVerifyRequest(toVRPurchase(purchase), getAmazonUserId())
                                                                                        : HttpStoreService.getInstance().makePlayStoreVerifyRequest(toVRPurchase(purchase));
        // The server's answer, with the store's purchase attached for the steps below.
        Observable<BillingServerResponse> request = verifyRequest.map(new Func1<HttpStoreService.BillingServerResponse, BillingServerResponse>()
        {
            @Override
            public BillingServerResponse call(HttpStoreService.BillingServerResponse serverResponse)
            {
                BillingServerResponse response = new BillingServerResponse();
                response.error = serverResponse.error;
                response.order = serverResponse.order;
                response.webServiceResponse = serverResponse.webServiceResponse;
                response.purchase = purchase;
                return response;
            }
        });
        if (UserSettings.getInstance().isLogActive())
        {
            VRUserLog.msg("BILLING","Verify request. Prepared.");
        }

        if (request != null)
        {
            // Answers are handled on VRSchedulers.cpu(), so observer callbacks from here run off
            // the main thread, and toasts are posted through runOnUiThread.
            request.observeOn(VRSchedulers.cpu())
                    .subscribe(new Action1<BillingServerResponse>()
                    {
                        @Override
                        public void call(final BillingServerResponse rsp)
                        {
                            if (!rsp.error)
                            {
                                // A verified purchase clears the pending-restore flag set by
                                // requestPurchase, so the next setup does not restore again.
                                pleaseRestoreTransactionsLater(false);
                                purchaseValidated(rsp);

                                if (rsp.order != null && rsp.order.getProductId() != null)
                                {
                                    // Done after notifying observers. A later failed flow then no
                                    // longer restores this SKU.
                                    mUnverifiedSkus.remove(rsp.order.getProductId());
                                }
                            }
                            else
                            {
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Error code 119 gets a fixed login message. Any other
                                        // error shows the server's own error text.
                                        if (rsp.webServiceResponse.getErrorCode() == 119L)
                                        {
                                            Toast.makeText(VRApplication.getAppContext(),"Log in to download",Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(VRApplication.getAppContext(),rsp.webServiceResponse.getErrorText(),Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } );
                                // Observers are told after the toast is posted, with the store's
                                // SKU and purchase state.
                                purchaseValidationFailed(purchase);
                            }

                            UserSettings.getInstance().isLogActive();
                        }
                    });
        }
        else
        {
            Toast.makeText(mActivity, R.string.error_internet_communication_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing before setup finishes. Those observers hear the result from the setup callback
     * instead.
     */
    public void checkBillingSupported()
    {
        if (mSetupDone)
        {
            for (VRBillingPurchaseObserver observer : getObserversList())
            {
                observer.onBillingSupported(mBillingSupported);
            }
        }
    }

    /**
     * Starts a store purchase for productId with an explicit item type ("inapp" or "subs"), and
     * installs an activity-result handler so the helper sees the flow's result.
     */
    public void requestPurchase(final String productId, final String type, final String developerPayload)
    {
        // Refused only once setup has found billing unsupported. Observers are told false again so
        // they can update.
        if (!mBillingSupported)
        {
            for (VRBillingPurchaseObserver observer : getObserversList())
            {
                observer.onBillingSupported(false);
            }
            return;
        }

        if (productId == null || productId.length() == 0)
        {
            // The empty-id toast is shown on the main thread, whichever thread called.
            Observable.just(null)
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>()
                    {
                        @Override
                        public void call(Object o)
                        {
                         Toast.makeText(mActivity, "Product id is empty",Toast.LENGTH_SHORT).show();
                        }
                    });

            return;
        }

        // Both sets are filled before the flow starts, so the listener and verification can find
        // the SKU even if the flow fails.
        mSkusToLog.add(productId);
        mUnverifiedSkus.add(productId);


        // An activity can implement both result-handler types. Each installed handler forwards
        // only request code 14 to the helper.
        if (mActivity instanceof VRActivityResultClasses.VRHasActivityResultHandlers)
        {
            ((VRActivityResultClasses.VRHasActivityResultHandlers) mActivity).setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent intentData)
                {
                    // 14 is the request code used for the purchase flow
                    if (requestCode == 14)
                    {
                        return VRBilling.this.handleActivityResult(requestCode, resultCode, intentData);
                    }

                    return false;
                }
            });
        }

        if (mActivity instanceof BaseActivity)
        {
            ((BaseActivity) mActivity).setResultHandler(new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent intentData)
                {
                    // 14 is the request code used for the purchase flow
                    if (requestCode == 14)
                    {
                        return VRBilling.this.handleActivityResult(requestCode, resultCode, intentData);
                    }

                    return false;
                }
            });
        }

        // Set before launching, so if the app stops before verification, the next successful setup
        // restores and re-verifies owned purchases.
        pleaseRestoreTransactionsLater(true);

        // Waits for setup through the subject, then launches on the main thread. A null developer
        // payload is sent as an empty string.
        mHelperObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpenIabHelper>()
                {
                    @Override
                    public void call(OpenIabHelper openIabHelper)
                    {
                        openIabHelper.launchPurchaseFlow(mActivity, productId, type,
                                14, mPurchaseFinishedListener, developerPayload != null ? developerPayload : "");
                    }
                });
    }

    /**
     * The item type is chosen by SKU prefix: "subscription_year" becomes "subs", while "map_pack"
     * becomes "inapp".
     */
    public void requestPurchase(final String productId, final String developerPayload)
    {
        if (isIdASubscription(productId))
        {
            requestPurchase(productId, "subs", developerPayload);
        }
        else
        {
            requestPurchase(productId, "inapp", developerPayload);
        }
    }


    /**
     * Consumption runs asynchronously, and its result is ignored.
     */
    private void consumeProduct(Purchase purchase)
    {
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
        {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {}
        });
    }

    /**
     * A successful flow is verified. A failure with code 7 restores every owned purchase. Any
     * other failure restores only unverified SKUs; for example, with mUnverifiedSkus = {"map_a"},
     * only owned purchases of "map_a" are re-verified. Observers always get the raw response, with
     * a null SKU when no purchase came back.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isSuccess())
            {
                verifyPurchase(purchase);
            }

            // 7 = item already owned
            if (result.getResponse() == 7)
            {
                restoreTransactions(null);
            }
            else if (result.isFailure() && !mUnverifiedSkus.isEmpty())
            {
                restoreTransactions(mUnverifiedSkus);
            }

            for (VRBillingPurchaseObserver observer : getObserversList())
            {
                observer.onRequestPurchaseResponse(
                        purchase != null ? purchase.getSku() : null,
                        result.isSuccess(),
                        result.getResponse(),
                        IabHelper.getResponseDesc(result.getResponse())
                );
            }
        }
    };

    public static boolean isIdASubscription(String productId)
    {
        // Matching is case-insensitive ("Subscription_Year" gives true), and null gives false.
        return productId != null &&  productId.toLowerCase().startsWith("sub");
        // TODO: ask server instead? this is ugly way
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns whether the helper handled the result.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles a successful server answer. It consumes the purchase when the order is consumable,
     * or always on Amazon, then tells observers the purchase state and the order's product id and
     * time, then logs.
     */
    private void purchaseValidated(VRBilling.BillingServerResponse serverResponse)
    {
        // Nothing is consumed or reported without a response and an order.
        if (serverResponse == null)
        {
            return;
        }

        VRVerifiedOrder order = serverResponse.order;
        if (order == null)
        {
            return;
        }

        if (order.isConsumable() || VRConfigure.getAppStoreFlag() == 11)
        {
            consumeProduct(serverResponse.purchase);
        }
        for (VRBillingPurchaseObserver observer : getObserversList())
        {
            observer.onPurchaseStateChange(serverResponse.purchase.getPurchaseState(),
                    order.getProductId(),
                    order.getPurchaseTime());
        }

        Purchase purchase = serverResponse.purchase;
        if (purchase != null)
        {
            logGooglePlayPurchase(purchase);
        }
    }

    /**
     * Copies the keys under the lock, so callbacks run outside it and observers may register or
     * unregister during notification.
     */
    private List<VRBillingPurchaseObserver> getObserversList()
    {
        ArrayList<VRBillingPurchaseObserver> list = new ArrayList<>();
        synchronized (mObservers)
        {
            list.addAll(mObservers.keySet());
        }
        return list;
    }

    private void purchaseValidationFailed(final Purchase purchase)
    {
        for (final VRBillingPurchaseObserver observer : getObserversList())
        {
            // The purchase is non-null here, because verifyPurchase returns before any request for
            // a null purchase.
            observer.onRequestPurchaseResponseFailed(purchase.getSku(), purchase.getPurchaseState() );
        }
    }

    /**
     * Adapts the callback query to an Observable. Only a successful query emits and completes, so
     * after a failed query subscribers receive nothing.
     */
    private Observable<Inventory> getInventory(final OpenIabHelper helper, final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus)
    {
        final AsyncSubject<Inventory> observable = AsyncSubject.create();

        helper.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                if (result.isSuccess())
                {
                    observable.onNext(inv);
                    observable.onCompleted();
                }
            }
        });

        return observable;
    }

    public Observable<Inventory> getInventory(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus)
    {
        // flatMap defers the query until setup has published the helper.
        return mHelperObservable
                .flatMap(new Func1<OpenIabHelper, Observable<? extends Inventory>>()
                {
                    @Override
                    public Observable<? extends Inventory> call(OpenIabHelper openIabHelper)
                    {
                        return getInventory(openIabHelper, querySkuDetails, moreItemSkus, moreSubsSkus);
                    }
                });
    }

    /**
     * A null collection re-verifies every owned purchase. Otherwise only purchases whose SKU is in
     * the collection are re-verified, each through its own server request.
     */
    private void restoreTransactions(final Collection<String> productIdsToRestore)
    {
        getInventory(false, null, null)
                .subscribeOn(VRSchedulers.cpu())
                .subscribe(new Action1<Inventory>()
                {
                    @Override
                    public void call(Inventory inventory)
                    {
                        for (Purchase purchase : inventory.getPurchaseMap().values())
                        {
                            if (productIdsToRestore == null || productIdsToRestore.contains(purchase.getSku()))
                            {
                                verifyPurchase(purchase);
                            }
                        }
                    }
                });
    }

    /**
     * Carries the server's verdict, its order and its raw response, plus the store purchase that
     * was verified, so later steps can consume and report it.
     */
    public static class BillingServerResponse
    {
        public boolean error = false;
        public VRVerifiedOrder order;
        public VRWebServiceResponse webServiceResponse = null;
        public Purchase purchase= null;
    }

    private void restoreTransactionsIfNecessary()
    {
        // Only the preference's presence matters; any non-null value counts as a pending restore.
        Boolean shouldRestoreTransactions = null != AppSettings.getInstance().getGeneralPref("needRestoreTransactions");
        if (shouldRestoreTransactions)
        {
            // Cleared before the restore starts, so a second setup does not restore again at the
            // same time.
            pleaseRestoreTransactionsLater(false);
            restoreTransactions(null);
        }
    }

    private void pleaseRestoreTransactionsLater(boolean doRestore)
    {
        // Stores "1" for true and null for false. Only a non-null value triggers a restore in
        // restoreTransactionsIfNecessary.
        AppSettings.getInstance().persistGeneralPref("needRestoreTransactions", doRestore ? "1" : null);
    }


    public void registerObserver(VRBillingPurchaseObserver observer)
    {
        synchronized (mObservers)
        {
            // Registering the same observer twice leaves one entry, since observers are map keys.
            mObservers.put(observer,null);
        }
    }

    public void unregisterObserver(VRBillingPurchaseObserver observer)
    {
        synchronized (mObservers)
        {
            mObservers.remove(observer);
        }
    }

    /**
     * Called when the owning screen closes: no observer hears of purchases after this.
     */
    public void dispose()
    {
        synchronized (mObservers)
        {
            mObservers.clear();
        }
    }

    // Reads the private current user id from the Amazon billing service by reflection
    private String getAmazonUserId()
    {
        // Returns null when the store is not Amazon, when there is no billing service, or when the
        // field is missing or does not hold a String. Reflection errors are printed, not thrown.
        if (mAppStore != null && mAppStore instanceof AmazonAppstore)
        {
            if (mAppStore.getInAppBillingService() != null)
            {
                try
                {
                    AppstoreInAppBillingService service = mAppStore.getInAppBillingService();
                    Field f = AmazonAppstoreBillingService.class.getDeclaredField("currentUserId");
                    f.setAccessible(true);
                    Object object = f.get(service);
                    if (object instanceof String)
                    {
                        return (String) object;
                    }
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Acts only for a SKU requested in this session and only on its first verified purchase, so
     * restored purchases of other SKUs are skipped. Only the Google Play store queries SKU
     * details, and any exception from that query is swallowed.
     */
    private void logGooglePlayPurchase(Purchase purchase)
    {
        if (purchase == null)
        {
            return;
        }

        if (!mSkusToLog.remove(purchase.getSku()))
        {
            return;
        }

        if (mAppStore != null && mAppStore instanceof GooglePlay)
        {


            final List<String> sku = new ArrayList<>();
            sku.add(purchase.getSku());
            try
            {
                mHelper.queryInventoryAsync(true, sku,
                        new IabHelper.QueryInventoryFinishedListener()
                        {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv)
                            {
                                if (inv == null) return;

                                SkuDetails skuDetails = inv.getSkuDetails(purchase.getSku());


                            }
                        });
            }
            catch ( Exception e)
            {
            }
        }
    }

    /**
     * Price data taken from a SKU's JSON. NaN marks a numeric field that was not present.
     */
    public static class PriceInformation
    {
        public String display;
        public String currency;
        public double value = Double.NaN;

        public double introductoryPrice = Double.NaN;
        public String displayIntroductoryPrice;

        public boolean isComplete()
        {
            // Complete only when the display text, the currency and the numeric value were all
            // found.
            return display != null && currency != null && !Double.isNaN(value);
        }

        public boolean isIntroductoryPriceAllowed()
        {
            // True only when the SKU JSON had an introductoryPriceAmountMicros entry.
            return !Double.isNaN(introductoryPrice);
        }
    }

    /**
     * Returns null for a null SKU. Otherwise each field is filled only when its key is present.
     */
    public static PriceInformation getPriceInformation(SkuDetails sku)
    {
        if (sku == null)
            return null;

        PriceInformation info = new PriceInformation();

        try
        {
            JSONObject json = new JSONObject(sku.getJson());
            if (json.has("introductoryPriceAmountMicros"))
                info.introductoryPrice = json.getDouble("introductoryPriceAmountMicros");
            if (json.has("introductoryPrice"))
                info.displayIntroductoryPrice = json.getString("introductoryPrice");
            if (json.has("price"))
                info.display = json.getString("price");
            // Value and currency are set together or not at all. Micros are divided by one
            // million, so 4990000 becomes 4.99.
            if (json.has("price_amount_micros") && json.has("price_currency_code"))
            {
                info.value = json.getDouble("price_amount_micros") / 1000000.;
                info.currency = json.getString("price_currency_code");
            }
        }
        catch (Exception e)
        {

        }

        // A parse failure keeps whatever fields were already set, and the display text falls back
        // to the SKU's own price string.
        if (info.display == null)
        {
            info.display = sku.getPrice();
        }

        return info;
    }

}
