/*
 * Loads a user's routes page by page from UserService for GalleryPager's paging, delivering
 * results to the page listener on the main thread. Each request is counted in the shared progress
 * manager and removed again on both success and error, and the failure flag is set to match the
 * outcome.
 */
package com.normetia.viewranger.ui.main.tabs.profile.routes;

import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GalleryPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileRoutesPager extends GalleryPager {

    /**
     * The id is kept as a string but parsed with Integer.valueOf for every request, so a
     * non-numeric id throws NumberFormatException.
     */
    private String userId;

    public ProfileRoutesPager(String userId, ProgressBarManager progress) {
        super(progress);
        this.userId = userId;
    }

    @Override
    public void loadFirstPage() {
        mProgress.addRequest();

        // The first page bypasses the shouldLoadPage check and the paging state, so it is
        // requested on every call.
        UserService.getService().userRoutes(1, Integer.valueOf(userId)).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        mProgress.removeRequest();
                        mFailed = false;
                        // A response without routes clears the progress request but sends nothing
                        // to the listener.
                        if (embeddedResponse.getRoutes() != null) {
                            mPageListener.pageLoaded(1, getFirstPageRoutes(embeddedResponse, embeddedResponse.getRoutes()));
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mProgress.removeRequest();
                        mFailed = true;
                        mPageListener.errorLoading();
                    }
                });

    }

    @Override
    public void loadPage(final int page) {

        if (shouldLoadPage(page) == false)
            return;

        mProgress.addRequest();
        mPaging.setPageLoading(page);

        UserService.getService().userRoutes(page, Integer.valueOf(userId)).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        mPaging.setPageLoaded(page);
                        // Each route is tagged with the page it came from, so a row can later name
                        // the page to request.
                        for (int i = 0; i < embeddedResponse.getRoutes().size(); i++) {
                            (embeddedResponse.getRoutes().get(i)).setPage(page);
                        }
                        mPageListener.pageLoaded(page, embeddedResponse.getRoutes());
                        mProgress.removeRequest();
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Once a request fails, the page is no longer marked as loading.
                        if (mPaging != null)
                            mPaging.setPageNotLoaded(page);
                        mProgress.removeRequest();
                        mFailed = true;
                        mPageListener.errorLoading();
                    }
                });
    }
}
