/*
 * Downloads a route in three blocking requests to HttpObjectService: request, accept and complete.
 * It stores the received route with VRObjectEditor and queues follow-up work on the parent
 * TaskQueue, namely an online-tiles task and, unless disabled, one queue of media downloads.
 * Cancellation is checked between steps. Progress moves through 1, 2 and 3 of a 0 to 4 range. A
 * route-info fetch is started at the end without waiting for it.
 */
package com.normetia.viewranger.tasks;

import android.util.Log;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpObjectService;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Download a route.
 */
public class RouteDownloadTask extends Task {
	
	private String routeId;
	/**
	 * Cleared by doNotDownloadMedia, which must be called before execute to take effect.
	 */
	private boolean downloadMedia = true;
    private VRRoute mDownloadedRoute = null;

    public RouteDownloadTask(String id, String routeId) {
        super(id, 3);
        this.routeId = routeId;

        this.title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_route);

        // The limits are set in the constructor, and execute reports steps 1, 2 and 3 against
        // them.
        setProgressLimits(0,4);
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
    	HttpObjectService service = HttpObjectService.getInstance();
    	
		VRWebServiceResponse page1 = service.makeDownloadRouteRequest(this.routeId).get();
		
		updateProgress(this, 1, null);
		
        page1.getCreditUse();
        page1.getCreditLeft();

        if (isCancelled()) {
            return null;
        }

        // Failure means a positive error code or any error text, so a code of 0 with no text
        // counts as success.
        if (page1.getErrorCode() > 0 || page1.getErrorText() != null) {
            error(page1.getErrorText());
        } else {            
            VRWebServiceResponse page2 = service.makeAcceptDownloadRouteRequest(this.routeId).get();
            
            updateProgress(this, 2, null);

            VRRoute vrRoute = page2.getDownloadedRoute();
            
            // A missing route is reported only when the task was not cancelled.
            if (vrRoute == null) {
                if (!isCancelled()) {
                    error("No route received");
                }
            } else {
                // The tile task goes straight onto the parent with add(), not addExpectedTask. The
                // parent must be a TaskQueue.
                if (!isCancelled()) {
                    //queue a child task to download possible deferred texture and height tiles
                    Task dlTiles = new RouteOnlineTilesDownloadTask(null, vrRoute);
                    ((TaskQueue) this.parent).add(dlTiles);
                }

                if (!isCancelled()) {

                    // The route is marked new with the current time before it is stored.
                    vrRoute.setNew(System.currentTimeMillis());

                    VRObjectEditor.addObject(vrRoute);
                    mDownloadedRoute = vrRoute;

                    VRWebServiceResponse page3 = service.makeCompleteDownloadRouteRequest(this.routeId).get();
                    updateProgress(this, 3, null);

                    if(this.downloadMedia) {
                        // Media tasks are grouped in one child queue with this task's id, and the
                        // group is added to the parent as a single expected task, even when no tag
                        // needs a download.
                        TaskQueue mediaDownloadTaskQueue = new TaskQueue(this.getId());
                        for(VRTagField tag : vrRoute.getDownloadableTags()) {
                            if ( tag.needsDownload() ) {
                                Task newDownloadTask = new MediaTagDownloadTask(this.getId(), tag);
                                mediaDownloadTaskQueue.addExpectedTask(newDownloadTask);
                            }
                        }
                        // Queue the media downloads after this task
                        ((TaskQueue) this.parent).addExpectedTask(mediaDownloadTaskQueue);
                    }

                    getSkylineRating_RouteDisplay();
                }
            }
        }
        
        return null;
    }

    /**
     * Requests the route info for the downloaded route; the result is not used.
     */
    private void getSkylineRating_RouteDisplay() {
        // The subscription runs asynchronously on the main thread, so execute returns without
        // waiting for it. Both the result and any error are ignored.
        String routeId = this.routeId;

        if (routeId != null) {
            // Get route info
            RoutesService.getService().getRoute(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RouteInfo>() {
                        @Override
                        public void call(RouteInfo newRouteInfo) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                        }
                    });
        } else {
            Log.i("RouteDownloadTask", "RouteId is null");
        }
    }

	public void doNotDownloadMedia() {
        downloadMedia = false;
    }

    /**
     * Null until the route has been stored; it stays null after an error or a cancellation.
     */
    public VRRoute getDownloadedRoute() {
        return mDownloadedRoute;
    }
}
