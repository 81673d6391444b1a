/*
 * Base for the gallery pagers: holds the listener, the progress counter, the failure flag and the
 * Paging state that subclasses share, and turns a first-page response into a full-length list in
 * which later pages are blank placeholders.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import android.view.View;

import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.route.RouteInfo;

import java.util.ArrayList;

public abstract class GalleryPager {

	protected PageListener mPageListener;
	protected Paging mPaging;
	protected ProgressBarManager mProgress;
	protected boolean mFailed;

	public GalleryPager(ProgressBarManager progress) {
		// A manager with no view stands in for a null argument, so subclasses can count requests
		// without null checks.
		if (progress == null) {
			mProgress = new ProgressBarManager((View) null);
		} else
			mProgress = progress;
	}

	public void setPageListener(PageListener listener) {
		mPageListener = listener;
	}

	public abstract void loadFirstPage();

	public abstract void loadPage(int page);

	/**
	 * Example: page_count 3, page_size 10 and total_items 25 give the page-1 routes, then 10
	 * placeholders for page 2 and 25 - 2*10 = 5 for page 3.
	 */
	protected ArrayList<RouteInfo> getFirstPageRoutes(EmbeddedResponse response, ArrayList<RouteInfo> routes) {
		mPaging = new Paging(response.page_count, response.page_size, response.total_items);
		mPaging.setPageLoaded(1);

		ArrayList<RouteInfo> firstPageRoutes = new ArrayList<>();

		for (RouteInfo route : routes) {
			route.setPage(1);
			firstPageRoutes.add(route);
		}

		// placeholders for the pages that are not loaded yet
		for (int i = 2; i <= mPaging.getPages(); i++) {
			for (int ii = 0; ii < mPaging.getPageSize(i); ii++) {
				RouteInfo empty = new RouteInfo();
				empty.setPage(i);
				firstPageRoutes.add(empty);
			}
		}
		return firstPageRoutes;
	}

	public void resetPaging() {
		if (mPaging != null) {
			mPaging.reset();
		}
	}

	public Paging getPaging() {
		return mPaging;
	}

	public boolean shouldLoadPage(int page) {
		// Before a first page has succeeded there is no Paging, so any page may be requested.
		if (mPaging == null) {
			return true;
		} else {
			return mPaging.shouldLoadPage(page);
		}
	}

	public boolean isFailed() {
		return mFailed;
	}

	public interface PageListener {
		public void pageLoaded(int pageNo, ArrayList<RouteInfo> routes);

		public void errorLoading();
	}

}
