/*
 * Base for wearable screens that connects to the Wearable API and tracks whether a phone with the
 * app is reachable. It publishes that as a status code on mPhoneStatusSubject. A Handler loop asks
 * the phone for the current screen's tethered models and refreshes the current fragment on a
 * timer. onCreate builds the client and wakes the loop on each received model, onStart connects
 * and starts NavigationService, and onResume and onPause start and stop the loop. onStop
 * disconnects and onDestroy releases everything. Subclasses supply the screen status and fragment,
 * and with either one null only a five-minute idle tick runs.
 */
package com.normetia.viewranger.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.wearable.activity.WearableActivity;

import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.fragments.VRAbstractWearableFragment;
import com.normetia.viewranger.android.model.VRModelKeeper;
import com.normetia.viewranger.android.navigator.NavigationService;
import com.normetia.viewranger.android.utils.AppConfig;
import com.normetia.viewranger.android.utils.WearGPSAltitudeCorrection;
import com.normetia.viewranger.android.utils.WearableUtils;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.GPSAltitudeCorrection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public abstract class VRAbstractWearableActivity
                       extends WearableActivity 
                       implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  
    
    /**
     * Built in onCreate, connected in onStart, disconnected in onStop and set to null in
     * onDestroy.
     */
    public GoogleApiClient mGoogleApiClient = null;
    /**
     * True while a resolution screen is shown for a failed connection; onStart then skips
     * connecting, and onStop skips removing the listener and disconnecting.
     */
    private boolean mResolvingError = false;
    
    /**
     * Set in onResume and cleared in onPause; the update loop reschedules itself only while this
     * is true.
     */
    private boolean mIsRunning = false;
    
    /**
     * Phone status: 0 unknown, 1 no phone or no app, 2 app on a phone that is not nearby,
     * 3 app on a nearby phone, 4 connection error
     */
    protected BehaviorSubject<Integer> mPhoneStatusSubject = BehaviorSubject.create();

    /**
     * Current value of the subject
     */
    protected int mCurrentPhoneStatus = 0;
    
    /**
     * Lets a fragment receive permission results; only one listener is held at a time.
     */
    public interface PermissionListener {
        void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults);
    }
    
    private PermissionListener mPermissionListener = null;

    /**
     * Returning null turns off model requests and fragment updates, leaving a five-minute idle
     * tick.
     */
    protected abstract ScreenDataStatus getCurrentScreenDataStatus();
    
    /**
     * The default null has the same effect in the update loop as a null status.
     */
    protected VRAbstractWearableFragment getCurrentFragment() {
       return null;
    }
    
    /**
     * Holds the last model request time per status object. Weak keys drop an entry once its status
     * is no longer referenced elsewhere, so the next check requests again.
     */
    WeakHashMap<ScreenDataStatus, Long> mLastUpdateRequests = new WeakHashMap<>();

    private Subscription mModelReceiveSubscription = null;
    
    /**
     * Handler that regularly requests models and updates the current screen
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Pending copies of message 1 are removed first, so repeated wakeUpdateTimer calls
            // collapse into one scheduled tick.
            if( msg.what == 1 ){
                
                handler.removeMessages(1);
                
                // While paused or ambient nothing is rescheduled. The loop stays stopped until
                // onResume, onExitAmbient or a model arrival sends message 1 again.
                if( mIsRunning && !isAmbient() ){
                    
                    ScreenDataStatus status = getCurrentScreenDataStatus();
                    VRAbstractWearableFragment fragment = getCurrentFragment();

                    long fragmentUpdateFreq = -1;
                    if(status != null && fragment != null){
                        fragmentUpdateFreq = status.getUpdateScreenFrequency();
                    }
                    // Runs even when no fragment update is due, so models are requested on their
                    // own schedule.
                    long modelUpdateFreq = requestCurrentDataModelIfNecessary(false);
                    // A positive screen frequency is used, or the smaller of it and the model
                    // delay. For example, screen 1000 and model 5010 give 1000; with no screen
                    // frequency the model delay alone is used.
                    long waitTime = fragmentUpdateFreq;
                    if(fragmentUpdateFreq <= 0){
                        waitTime = modelUpdateFreq;
                    }else{
                        if(modelUpdateFreq >= 0) {
                            waitTime = Math.min(modelUpdateFreq, fragmentUpdateFreq);
                        }
                    }

                    // Only main-type fragments are updated, and only when the screen has a
                    // positive update frequency.
                    if((fragmentUpdateFreq > 0) && fragment instanceof VRAbstractMainWearableFragment){
                        ((VRAbstractMainWearableFragment) fragment).update();
                    }
                    handler.sendEmptyMessageDelayed(1, waitTime);
                }
                
            }
        }
    };
    
    /**
     * Re-evaluates the phone status whenever the handheld capability changes; it is registered in
     * findPhoneAndPhoneApp after connecting.
     */
    CapabilityApi.CapabilityListener mCapabilityListener = new CapabilityApi.CapabilityListener() {
        @Override
        public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
            updatePhoneStatusByCapability(capabilityInfo);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Reset connection status
        updatePhoneStatus(0);
        
        // Built on the application context; a new client is made on each create.
        mGoogleApiClient = new GoogleApiClient.Builder(VRApplication.getAppContext())
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

        // Drops any earlier subscription first, so only one stays live.
        if(mModelReceiveSubscription != null){
            mModelReceiveSubscription.unsubscribe();
        }
        // Each model received from the phone wakes the loop on the main thread, so the screen
        // refreshes without waiting for the next tick.
        mModelReceiveSubscription = VRModelKeeper.getModelReceivedObservable()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                VRAbstractWearableActivity.this.wakeUpdateTimer();
            }
        });
    }
    
    /**
     * Runs after each connection. It queries the handheld capability once and adds a listener for
     * later changes, and a failed query reports status 4.
     */
    private void findPhoneAndPhoneApp() {
        Wearable.CapabilityApi.getCapability(
                mGoogleApiClient, "viewranger_handheld",
                0).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                        if(getCapabilityResult.getStatus().isSuccess()){
                            updatePhoneStatusByCapability(getCapabilityResult.getCapability());
                        }else{
                            updatePhoneStatus(4);
                        }
                    }
                }
        );
        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, mCapabilityListener, "viewranger_handheld");
    }
    
    /**
     * Any node means the app is on a phone, giving 3 if one is nearby and 2 if not. No node but an
     * app seen before also gives 2. Status 1 results only when there is no node and the app has
     * never been seen.
     */
    private void updatePhoneStatusByCapability(CapabilityInfo capabilityInfo){
        boolean appHasBeenOnPhoneAlready = AppConfig.getHasSeenAppOnPhone();
        boolean hasNodes=false;
        boolean hasNearbyPhone=false;
        if (capabilityInfo != null) {
            for (Node node : capabilityInfo.getNodes()) {
                hasNodes = true;
                if (node.isNearby()) {
                    hasNearbyPhone = true;
                }
            }
        }
        
        //If there is no node in capability and we have never seen the app on a phone - there is no app on phone or no phone at all
        if(hasNodes || appHasBeenOnPhoneAlready){
            if(hasNearbyPhone){
                updatePhoneStatus(3);
            }else{
                updatePhoneStatus(2);
            }
            
            //Store that we seen app on phone once
            if(!appHasBeenOnPhoneAlready){
                // Stored once, so later empty results give 2 rather than 1.
                AppConfig.setHasSeenAppOnPhone();
            }
        }else{
            updatePhoneStatus(1);
        }
        
    }
    
    /**
     * Publishes even an unchanged status. On the first move from 0 to 2, 3 or 4, it installs a
     * wearable altitude corrector if none is set.
     */
    private void updatePhoneStatus(int newPhoneStatus){
        
        if(mCurrentPhoneStatus == 0 && newPhoneStatus != 0 && newPhoneStatus != 1){
            //If first time connection has been established - and we have no altitude correction - request one
            if(!AltitudeProvider.getInstance(VRApplication.getAppContext()).hasAltitudeConvertor()) {
                GPSAltitudeCorrection convertor = new WearGPSAltitudeCorrection();
                AltitudeProvider.getInstance(VRApplication.getAppContext()).setAltitudeConvertor(convertor);
                convertor.correctAltitude(10, 10, 10); //Send some mock location for altitude correction request
            }
        }
        
        mCurrentPhoneStatus = newPhoneStatus;
        mPhoneStatusSubject.onNext(mCurrentPhoneStatus);
    }
    
    /**
     * The callbacks do nothing; the binding, together with startService, keeps NavigationService
     * running.
     */
    protected ServiceConnection mServiceConn = new ServiceConnection() {         
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }
    }; 
    
    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is shown, connecting is left to onActivityResult.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }

        Intent navigationService = new Intent(this, NavigationService.class);
        this.bindService(navigationService, mServiceConn, // Bind to NavigationService
                           Context.BIND_AUTO_CREATE);
        // The service is started as well as bound, so it keeps running after the unbind in onStop.
        startService(new Intent(this, NavigationService.class));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        
        wakeUpdateTimer();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;
    }
    
    @Override
    protected void onStop() {
        // Skipped while a resolution is shown, so the client and its listener stay as they are.
        if (!mResolvingError) {
            Wearable.CapabilityApi.removeCapabilityListener(mGoogleApiClient,
                    mCapabilityListener, "viewranger_handheld");

            mGoogleApiClient.disconnect();
        }
        super.onStop();
        // Matches the bind made in onStart.
        unbindService(mServiceConn);
    }
    
    @Override
    protected void onDestroy() {
        // Callbacks are unregistered before disconnecting, so none reach the destroyed activity.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        if(mModelReceiveSubscription != null){
            mModelReceiveSubscription.unsubscribe();
        }
        // Removes pending ticks so the loop does not run after destruction.
        if(handler != null){
            handler.removeMessages(1);
        }
        super.onDestroy();
    }
    
    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        // Restarts the loop, which stopped rescheduling while ambient.
        wakeUpdateTimer();
    }


    /**
     * Repeated calls collapse into one tick because the handler removes pending ones first.
     */
    protected void wakeUpdateTimer(){
        handler.sendEmptyMessage(1);
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        
        // Prevent simultaneous resolutions.
        if (mResolvingError) {
            return;
        }

        // Request code 1000. mResolvingError stays true until onConnected, until the resolution
        // screen returns, or until a failure that has no resolution.
        if (result.hasResolution()) {
            try {
                mResolvingError = true;
                result.startResolutionForResult(this, 1000);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            mResolvingError = false;
            updatePhoneStatus(4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used in onConnectionFailed. A failed or cancelled resolution
        // reports status 4, while success reconnects unless the client is already connecting or
        // connected.
        if (requestCode == 1000) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else {
                updatePhoneStatus(4);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Clearing the flag lets onStop remove the listener and disconnect normally.
        mResolvingError = false;
        findPhoneAndPhoneApp();

        //Request all data updates
        WearableUtils.sendMessageToEveryone(mGoogleApiClient, "/send_everything", null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    public GoogleApiClient getGoogleApiClient(){
        return mGoogleApiClient;
    }
    
    /**
     * Returns the delay in ms before models are due again, or five minutes when status or fragment
     * is null. The first call for a status requests at once and returns the frequency plus 10.
     * Later calls request once the frequency has passed, or return the remaining time plus 10, at
     * least 100. For example, a frequency of 5000 with the last request 3000 ms ago gives
     * 5000-3000+10 = 2010.
     */
    protected long requestCurrentDataModelIfNecessary(boolean forceUpdate){
        //Request tethered model for current screen if it is needed
        final ScreenDataStatus status = getCurrentScreenDataStatus();
        final VRAbstractWearableFragment fragment = getCurrentFragment();
        if(status != null && fragment != null){
            
            final Long lastUpdateRequestTimestamp = mLastUpdateRequests.get(status);
            
            long tetheredModelUpdateFreq = status.getTetheredModelUpdateFrequency();
            long workTime = System.currentTimeMillis();
            
            //If we have updated once - check if need to update again
            long delayToNextScreenUpdate = 0;
            boolean shouldUpdateNow = lastUpdateRequestTimestamp == null;
            if(!shouldUpdateNow){
                long diff = workTime - lastUpdateRequestTimestamp;
                // Adds a minute to the elapsed time, so a forced call requests whenever the
                // frequency is at most the elapsed time plus 60000 ms.
                if(forceUpdate) diff += 60*1000;
                
                if(diff >= tetheredModelUpdateFreq){
                    shouldUpdateNow = true;
                }else{
                    delayToNextScreenUpdate = Math.max(100, tetheredModelUpdateFreq - (workTime - lastUpdateRequestTimestamp.longValue()) + 10);
                }
            }
            if(shouldUpdateNow){
                //Request models
                requestCurrentDataModels();
                
                delayToNextScreenUpdate = tetheredModelUpdateFreq + 10;

                final long validTime = status.getValidTime();
                // If the screen data is already older than its valid time (-1 turns this off), a
                // check one second later updates a main fragment if the data is still stale. The
                // delayed callback does not run on the main thread, hence runOnUiThread.
                if(validTime != -1 && workTime - status.getUpdateTimestamp() > validTime){
                    Observable.just(null).delay(1000, TimeUnit.MILLISECONDS).subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            if(System.currentTimeMillis() - status.getUpdateTimestamp() > status.getValidTime()){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(fragment instanceof VRAbstractMainWearableFragment){
                                            ((VRAbstractMainWearableFragment)fragment).update();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            return delayToNextScreenUpdate;
        }
        return 60000*5;
    }

    /**
     * Sends /send_model_<id> to every node for each tethered model id and records the time for the
     * status. A null or empty id list records nothing, so the next check requests again.
     */
    protected void requestCurrentDataModels() {
        final ScreenDataStatus status = getCurrentScreenDataStatus();
        if(status != null){
            String[] tetheredModelIds = status.getTetheredModelIds();
            if( tetheredModelIds!=null && tetheredModelIds.length > 0 ){
                for (String tetheredModelId : tetheredModelIds) {
                    mLastUpdateRequests.put(status, System.currentTimeMillis());
                    WearableUtils.sendMessageToEveryone(mGoogleApiClient, "/send_model_" + tetheredModelId, null);
                }
            }
        }
    }

    /**
     * Replaces any earlier listener.
     */
    public void registerPermissionListener(PermissionListener listener){
        mPermissionListener = listener;
    }

    /**
     * Results are dropped when no listener is registered.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if(mPermissionListener != null){
            mPermissionListener.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }
}
