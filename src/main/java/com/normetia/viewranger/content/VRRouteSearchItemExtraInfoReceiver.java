/*
 * Batches requests for extra route-search information. Each requested item is pushed onto a
 * pending stack, and a short timer delay lets requests made in quick succession gather before a
 * worker starts. Each worker pops a batch of items that still need extra info, sends one web
 * request for their distinct ids, and hands each returned info to the matching items. Few workers
 * run at once; when one finishes it frees its slot and starts another if items remain pending.
 */
package com.normetia.viewranger.content;

import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

/**
 * Retrieves extra info about route search items in batches.
 */
public class VRRouteSearchItemExtraInfoReceiver {

    /**
     * At most two workers are kept in the list at once; further pending items wait until one
     * finishes.
     */
    private final int WORKERS_LIMIT = 2;
    private final int ONE_WORKER_REQUEST_LIMIT = 10;


    /**
     * Double-checked locking; volatile makes the published instance visible to other threads.
     */
    private static volatile VRRouteSearchItemExtraInfoReceiver mShared = null;
    public static VRRouteSearchItemExtraInfoReceiver shared(){
        if(mShared==null){
            synchronized (VRRouteSearchItemExtraInfoReceiver.class){
                if(mShared==null){
                    mShared = new VRRouteSearchItemExtraInfoReceiver();
                }
            }
        }

        return mShared;
    }

    public VRRouteSearchItemExtraInfoReceiver(){
        ;
    }

    /**
     * Guarded by workers_lock. As a stack, it hands out the most recently requested item first.
     */
    private Stack<VRRouteSearchItem> requestsPending = new Stack<VRRouteSearchItem>();

    /**
     * Starting a worker is delayed briefly so that several
     * requests made in quick succession are sent together.
     */
    private Timer timerPostponeStartingWorker = null;
    private final Object timer_lock = new Object();

    /**
     * Ask for information for this route.
     *
     * @param route
     */
    public void retrieveInfoForRoute(VRRouteSearchItem route){
        // Pushing under workers_lock keeps this from racing a worker that is popping.
        synchronized (workers_lock) {
            requestsPending.add(route);
        }
        timerPostponeWorkerStart();
    }

    private void timerPostponeWorkerStart(){
        synchronized (timer_lock) {
            // A timer that is already pending absorbs this request, so only the first request in a
            // quiet period schedules one and requests arriving within 45 ms share one start.
            if(timerPostponeStartingWorker==null) {
                timerPostponeStartingWorker = new Timer();
                timerPostponeStartingWorker.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerPostponeWorkerFired();
                    }
                }, 45 /* ms */);
            }
        }
    }

    private void timerPostponeWorkerFired(){
        synchronized (timer_lock){
            // Clearing the timer before starting a worker lets the next request schedule a fresh
            // timer.
            timerPostponeStartingWorker = null;
            startWorkerIfNeeded();
        }
    }

    /**
     * To prevent too many requests.
     */
    private final Object workers_lock = new Object();
    private final List<BackgroundWorker> workers = new ArrayList<VRRouteSearchItemExtraInfoReceiver.BackgroundWorker>();
    private void startWorkerIfNeeded(){
        synchronized (workers_lock) {
            if(!requestsPending.isEmpty() && workers.size()< WORKERS_LIMIT) {
                // Create worker and store it.
                BackgroundWorker worker = new BackgroundWorker();
                // A worker that found nothing to request has already called finished and is not
                // kept, so it takes no slot.
                if(!worker.mRequestingFor.isEmpty()) {
                    workers.add(worker);
                }
            }
        }
    }

    /**
     * Fetches extra info for a batch of pending routes.
     */
    private class BackgroundWorker {


        /**
         * Items this worker's web request covers; results are matched against this list only.
         */
        private List<VRRouteSearchItem> mRequestingFor = new ArrayList<VRRouteSearchItem>();

        public BackgroundWorker(){
            // Prepare data
            while(mRequestingFor.size()<=ONE_WORKER_REQUEST_LIMIT &&  !requestsPending.isEmpty()){
                VRRouteSearchItem one = null;
                try {
                    // Popping an empty stack throws; the exception leaves one null and ends the
                    // loop.
                    one = requestsPending.pop();
                }
                catch (Exception e){
                    ;
                }

                if(one==null){
                    break;
                }

                if(one.hasExtraInfoRequests()){
                    mRequestingFor.add(one);
                }
            }

            // No extra data requests ?
            if(mRequestingFor.isEmpty()){
                // finished also tries to start another worker, so remaining pending items keep
                // draining; it runs while the caller already holds workers_lock, which Java
                // monitors allow.
                finished();
                return;
            }

            // Prepare request
            final List<String> ids = new ArrayList<String>();
            // Several items can share an id, so ids are de-duplicated here; every item with that
            // id is still matched when results arrive.
            for(VRRouteSearchItem route : mRequestingFor){
                if(!ids.contains(route.getId())){
                    ids.add(route.getId());
                }
            }

            // Make the request
            Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().makeRouteExtraInfoRequest(ids);
            final VRHttpInterface.AsyncRequest asyncRequest  = new VRHttpInterface.AsyncRequest(req, new VRHttpInterface.WebCallResultHandler() {
                @Override
                public void onResultFromBackThread(VRWebServiceResponse result) {

                    // Runs on a background thread; a missing or empty result still frees the slot.
                    List<VRRouteSearchItem.ExtraInfo> infos = result.getRouteSearchExtraInfos();
                    if(infos==null || infos.isEmpty()){

                        finished();
                        return;
                    }

                    for(VRRouteSearchItem.ExtraInfo info : infos){
                        notifyAllForInfo(info);
                    }

                    // Free the worker slot
                    finished();
                }

            });
            asyncRequest.start();
        }


        void notifyAllForInfo(VRRouteSearchItem.ExtraInfo info){
            if(info==null)
                return;

            synchronized (workers_lock) {
                for (VRRouteSearchItem route : mRequestingFor) {
                    // Matching uses case-insensitive ids and skips items with a null id; one info
                    // can reach several items that share its id.
                    if (route.getId() == null || route != null && !route.getId().equalsIgnoreCase(info.getRouteID())) {
                        // A bit obscure route ?
                        continue;
                    }

                    route.extraInfoReceived(info);
                }
            }
        }

        /**
         * Removing this worker and restarting under one lock means the freed slot is refilled at
         * once when items are pending.
         */
        void finished(){
            synchronized (workers_lock) {
                workers.remove(this);
                startWorkerIfNeeded();
            }
        }


    }


}
