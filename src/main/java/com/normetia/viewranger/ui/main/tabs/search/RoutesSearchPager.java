/*
 * Fetches route search results page by page from RoutesService and hands them, on the main thread,
 * to the page listener inherited from GalleryPager. setSearchString must come before loadFirstPage
 * or loadPage, since both send the stored string. Each request adds one to the progress manager,
 * and each result path removes one. Page 1 always reaches the listener, even when empty. A later
 * page reaches it only if the search string has not changed since it was requested.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GalleryPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.ArrayList;

public class RoutesSearchPager extends GalleryPager {

    private String searchString;

    public RoutesSearchPager(ProgressBarManager progress) {
        super(progress);
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public void loadFirstPage() {
        mProgress.addRequest();
        RoutesService.getService().searchRoutes(1, searchString)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        mProgress.removeRequest();
                        // A successful page 1 clears the failed flag left by any earlier error.
                        mFailed = false;

                        // Without routes or pages the listener gets an empty page 1, so the old
                        // results go and "no results" shows.
                        if (embeddedResponse.getRoutes() != null && embeddedResponse.page_count > 0) {
                            mPageListener.pageLoaded(1, getFirstPageRoutes(embeddedResponse, embeddedResponse.getRoutes()));
                        } else {
                            mPageListener.pageLoaded(1, new ArrayList<RouteInfo>());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure, page 1 is marked not loaded and the failed flag is set; the
                        // listener is told through errorLoading instead of pageLoaded.
                        if (mPaging != null) mPaging.setPageNotLoaded(1);
                        if (mProgress != null) mProgress.removeRequest();
                        if (mPageListener != null) mPageListener.errorLoading();
                        mFailed = true;
                    }
                });
    }

    @Override
    public void loadPage(final int page) {
        // shouldLoadPage, from GalleryPager, decides whether this page needs a request. Several
        // placeholders of one page can each call here as they are bound.
        if (!shouldLoadPage(page)) {
            return;
        }
        mProgress.addRequest();
        mPaging.setPageLoading(page);
        // The string is captured now so the response can be compared with the string current when
        // it arrives.
        final String pageSearchString = searchString;
        RoutesService.getService().searchRoutes(page, searchString)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        // A page of an earlier search is dropped.
                        if (!pageSearchString.equals(searchString)) {
                            mProgress.removeRequest();
                            return;
                        }
                        mPaging.setPageLoaded(page);
                        // Each route records its page, the value the fragment passes back to
                        // loadPage for entries without an id.
                        for (int i = 0; i < embeddedResponse.getRoutes().size(); i++) {
                            embeddedResponse.getRoutes().get(i).setPage(page);
                        }
                        mPageListener.pageLoaded(page, embeddedResponse.getRoutes());
                        mProgress.removeRequest();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mPaging != null) mPaging.setPageNotLoaded(page);
                        if (mProgress != null) mProgress.removeRequest();
                        if (mPageListener != null) mPageListener.errorLoading();
                        mFailed = true;
                    }
                });
    }
}
