/*
 * Decides in the background whether to ask the user to rate the app. makeChecksAndSetFlag applies
 * local guards, then starts a thread that waits three seconds and runs startChecks. startChecks
 * compares the run count, the days since the stored install date and a score from overalUsageScore
 * against thresholds. If these pass, a request posted on the main looper sends the values to the
 * store service, and its response overwrites the stored date and run count and may set the static
 * flag that getDoPromptUser reports. The user_clicked_* methods record the user's answer in
 * AppSettings.
 */
package com.normetia.viewranger;

import android.os.Handler;
import android.os.Looper;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.compatibility.AsyncRequest;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Future;

public class VRRatingPrompt {

    /**
     * Holds the instance whose checks are running; while it is non-null, makeChecksAndSetFlag
     * starts no new round, and it is cleared after startChecks returns.
     */
    private static VRRatingPrompt sRunningInstance = null;
    
    /**
     * Set true only by the service response handler once the server's run count, days and score
     * all pass; read through getDoPromptUser.
     */
    private static boolean sFlagPromptUser=false;
    
    private VRMapController mMapController=null;
    
    /**
     * Synchronized on the class, so two callers can't both pass the sRunningInstance guard and
     * start two check threads. It returns without work if a round is running, the prompt was
     * already answered, night mode is on, either argument is null, the caller isn't premium
     * primary, or the flag is already set.
     */
    public static synchronized void makeChecksAndSetFlag(VRMapController mapController, SOMREditor somrEditor,  boolean isPremiumPrimary) {
        if(sRunningInstance!=null) return;
        if (AppSettings.getInstance().getRatingPromptShown()==true) return;
        if (UserSettings.getInstance().isNightMode()==true) return;
        if (mapController==null || somrEditor==null) return;
        if (isPremiumPrimary==false) return;
        if(sFlagPromptUser==true) return;
        
        VRRatingPrompt o = new VRRatingPrompt(mapController,somrEditor);
        sRunningInstance=o;
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try{
                    // An interrupted sleep is ignored and the checks still run.
                    Thread.sleep(3000);
                } catch (InterruptedException ex){}
                
                try{
                    sRunningInstance.startChecks();
                    // Clearing here lets a later call start a fresh round; startChecks only posts
                    // the network request, so this can happen before the response arrives.
                    sRunningInstance=null;
                }catch(Exception ex){
                    VRDebug.logException(ex);
                }                                    
            }
        }).start();
        
    }
    
    
    public static boolean getDoPromptUser(){
            return sFlagPromptUser;
    }
    public static void user_clicked_rate_now(){
        AppSettings.getInstance().setRatingPromptShown(true);
    }
    
    public static void user_clicked_never(){
        AppSettings.getInstance().setRatingPromptShown(true);
    }
  
    public static void user_clicked_later(){
        // Moves the stored install date forward by ten days for each time the prompt was shown and
        // resets the run count, so startChecks again needs four runs and the day gap; e.g. with a
        // shown count of 2 the date lands 20 days ahead, and install_days stays below three until
        // about 23 days pass.
        AppSettings.getInstance().setRatingPromptInstallationDate(System.currentTimeMillis()+ AppSettings.getInstance().getRatingPromptTimesShown() * 10 * 24L * 3600L * 1000L );
        AppSettings.getInstance().setRatingPromptTimesAppRun( 0L);  
    }
    
    private VRRatingPrompt(final VRMapController mapController, final SOMREditor somrEditor) {
        mMapController=mapController;
    }
    
    private void startChecks(){
        AppSettings appSettings=AppSettings.getInstance();
        if (appSettings.getRatingPromptShown()==true) return;
        
        final long run_count=appSettings.getRatingPromptTimesAppRun();
        // A zero date means none was stored; stamping now starts the day clock, so this first
        // check always fails the three-day test.
        if (appSettings.getRatingPromptInstallationDate()==0){
            appSettings.setRatingPromptInstallationDate( System.currentTimeMillis() );
        }
        // Elapsed days as a float, e.g. 36 hours gives 1.5.
        final float install_days=(System.currentTimeMillis()-appSettings.getRatingPromptInstallationDate())/(1000f*3600f*24f);
        if (run_count<4) return;
        if (install_days<3) return;
        
        // The score is computed only after the cheaper run-count and day checks pass.
        final int score=overalUsageScore();
        if (score<6) return;
        
        try{
            // The request is built and started on the main thread, while the checks above run on
            // the worker thread from makeChecksAndSetFlag.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try{
                        final Future<VRWebServiceResponse> future = HttpStoreService.getInstance().makeUpdateAppRatingVariablesRequest(score,(long)install_days,run_count);
                        new AsyncRequest(future, new AsyncRequest.WebCallResultHandler() {
                            @Override
                            public void onResultFromBackThread(VRWebServiceResponse response) {
                                VRWebServiceResponse.UpdateRatingVarsResposne v=null;
                                if (response!=null) v=response.getUpdateRatingVarsRespone();
                                if (v==null) return;
                                // A cancelled response marks the prompt as shown, so no later
                                // round gets past the guards.
                                if (v.isCanceled==true){
                                    appSettings.setRatingPromptShown(true);
                                    return;
                                }
                                
                                // The server's day and run counts replace the local ones; the date
                                // is rebuilt as now minus installDays whole days, so the next
                                // local install_days matches the server.
                                long installation_date=System.currentTimeMillis()-(v.installDays)*(24L*3600L*1000L);                            
                                appSettings.setRatingPromptInstallationDate( installation_date);
                                appSettings.setRatingPromptTimesAppRun( v.runCount);
                                
                                // The same thresholds as in startChecks, applied to the server's
                                // values.
                                if (v.runCount<4) return;
                                if (v.installDays<3) return;
                                if (v.score<6) return;
                                
                                sFlagPromptUser=true;
                            }
                        }).start();
                    }catch(Exception ex){
                        VRDebug.logException(ex);
                    }                    
                }
            });
        }catch(Exception ex){
           VRDebug.logException(ex);
        }        
        
    }
    
    /**
     * Sums points from local data: one per track with getCount() of at least 10 and a duration of
     * at least 15 minutes (900000 ms), one per route, two per licensed premium map with a positive
     * serial prefix, and two per saved online map; e.g. one such track, one route and two premium
     * maps give 1+1+4 = 6, just enough for startChecks.
     */
    private int overalUsageScore(){
        VRObjectPersistenceController objectPersistenceController = VRObjectPersistenceController.getObjectPersistenceController();
        TrackStorage trackStorage=TrackStorage.getInstance();
        if (objectPersistenceController==null || trackStorage==null) return 0;
        
        int score=0;
        // A set, so a track object returned by both loads is counted once.
        Set<VRBaseObject> loadedTracks=new HashSet<VRBaseObject>();
        trackStorage.loadTracksWithFlag(4,false,loadedTracks);
        trackStorage.loadTracksWithFlag(4,true,loadedTracks);
        Iterator<VRBaseObject> iter=loadedTracks.iterator();
        while(iter.hasNext()){
            VRBaseObject o=iter.next();
            if (o instanceof VRTrack){
                final VRTrack vrTrack=(VRTrack)o;
                if (vrTrack.getCount()>=(2*5) && vrTrack.getStats().getDurationBlocking(true,null)>=(15*60*1000)){
                    score++;
                }
            }
        }
        score+=objectPersistenceController.getRoutesCount();
        
        int premium_maps_count=0;
        for(VRMapPart mapPart : mMapController.getPremiumMapList()){
            if(mapPart.isLicensed() && mapPart.mSerialNumberPrefix>0){
                premium_maps_count++;
            }            
        }
        score+=premium_maps_count*2;
            
        try{
            // Blocks until the observable emits its first count; any failure leaves this term out
            // of the score.
            int savedOnlineMapsCount= SavedOnlineMaps.getInstance().getSavedOnlineMapsCount().toBlocking().first();
            score+=savedOnlineMapsCount*2;
        }catch(Exception ex){
            
        }
        
        return score;
    }
    
}
