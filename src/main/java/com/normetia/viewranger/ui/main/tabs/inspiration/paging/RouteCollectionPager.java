/*
 * Loads a group's curated sub-groups page by page from the discover service and passes them to its
 * own Group-based listener, following the same first-page-then-single-page flow as the route
 * pagers. It declares its own mPaging, mPageListener and mProgress, separate from the base fields
 * of the same names. Its methods use these, while inherited methods such as shouldLoadPage,
 * getPaging and resetPaging read the base fields.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import com.normetia.viewranger.network.api.DiscoverService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteCollectionPager extends GalleryPager {

	public Paging mPaging;
	private final Group mGroup;
	protected PageListener mPageListener;
	protected ProgressBarManager mProgress;

	public RouteCollectionPager(Group group, ProgressBarManager progress) {
		super(progress);

		mGroup = group;
	}

	/**
	 * Takes this class's PageListener type, so it sits beside the base setter rather than
	 * overriding it, and sets this class's field.
	 */
	public void setPageListener(PageListener listener) {
		mPageListener = listener;
	}

	/**
	 * Builds this class's Paging and marks page 1 loaded, then returns the page-1 groups followed
	 * by type-3 placeholder groups: page_size for each middle page and the remainder for the last.
	 */
	protected ArrayList<Group> getFirstPageGroups(EmbeddedResponse response) {
		mPaging = new Paging(response.page_count, response.page_size, response.total_items);
		mPaging.setPageLoaded(1);

		ArrayList<Group> firstPageRoutes = new ArrayList<>();

		for (Group route : response.getCuratedGroups()) {
			route.setPage(1);
			firstPageRoutes.add(route);
		}

		// placeholders for the pages that are not loaded yet
		for (int i = 2; i <= response.page_count; i++) {
			for (int ii = 0; ii < mPaging.getPageSize(i); ii++) {
				Group empty = new Group();
				empty.setPage(i);
				empty.setType(3);
				firstPageRoutes.add(empty);
			}
		}
		return firstPageRoutes;
	}

	@Override
	public void loadFirstPage() {
		if (mProgress != null)
			mProgress.addRequest();
		DiscoverService.getService().getGroupRoutes(1, mGroup, true, getNumberOfTimeAppRun(), ScreenUtils.isTablet() ? "tablet" : "phone").observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
			@Override
			public void call(EmbeddedResponse response) {
				if (mProgress != null)
					mProgress.removeRequest();
				// With no groups or zero pages the listener is not called and no Paging is built.
				if (response.getCuratedGroups() != null && response.page_count > 0) {
					mPageListener.pageLoaded(1, getFirstPageGroups(response));
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (mProgress != null) {
					mProgress.removeRequest();
				}
				if (mPaging != null) {
					mPaging.setPageNotLoaded(1);
				}
				if (mPageListener != null) {
					mPageListener.errorLoading();
				}
			}
		});
	}

	@Override
	public void loadPage(final int page) {
		// Uses this class's Paging directly, so a first page must have loaded before any other
		// page is requested.
		if (!mPaging.shouldLoadPage(page)) {
			return;
		}
		if (mProgress != null) {
			mProgress.addRequest();
		}
		mPaging.setPageLoading(page);
		DiscoverService.getService().getGroupRoutes(page, mGroup, true, getNumberOfTimeAppRun(), ScreenUtils.isTablet() ? "tablet" : "phone")
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
					@Override
					public void call(EmbeddedResponse response) {
						// The page counts as loaded even when it returns no groups, so it is not
						// requested again.
						mPaging.setPageLoaded(page);
						if (mProgress != null)
							mProgress.removeRequest();

						if (response.getCuratedGroups() == null) {
							return;
						}

						// Tags each group with its page, matching the placeholders for that page.
						for (int i = 0; i < response.getCuratedGroups().size(); i++) {
							response.getCuratedGroups().get(i).setPage(page);
						}

						mPageListener.pageLoaded(page, response.getCuratedGroups());
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						if (mPaging != null)
							mPaging.setPageNotLoaded(page);
						if (mProgress != null)
							mProgress.removeRequest();
						if (mPageListener != null)
							mPageListener.errorLoading();
					}
				});
	}

	private long getNumberOfTimeAppRun() {
		return AppSettings.getInstance().getRatingPromptTimesAppRun();
	}

	public interface PageListener {
		public void pageLoaded(int pageNo, ArrayList<Group> groups);

		public void errorLoading();
	}
}
