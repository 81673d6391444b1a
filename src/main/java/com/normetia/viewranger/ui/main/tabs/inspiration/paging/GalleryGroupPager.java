/*
 * Fetches the routes of one discovery group from the discover service page by page and hands each
 * page to the listener on the main thread. The first page builds the shared Paging state through
 * the base class, which pads the list with placeholders for later pages. Later pages are requested
 * only while Paging reports them neither loaded nor loading. Each request adds one to the progress
 * count, which its success or error callback removes, and sends the app-run count and whether the
 * device is a tablet or phone.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import com.normetia.viewranger.network.api.DiscoverService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GalleryGroupPager extends GalleryPager {
	private Group mGroup;

	public GalleryGroupPager(Group group, ProgressBarManager progress) {
		super(progress);

		mGroup = group;
	}

	private long getNumberOfTimeAppRun() {
		return AppSettings.getInstance().getRatingPromptTimesAppRun();
	}

	@Override
	public void loadFirstPage() {
		// Without group content nothing is requested, the progress count is untouched and the
		// listener is not called.
		if (mGroup.getContent() == null) {
			return;
		}
		mProgress.addRequest();
		DiscoverService.getService().getGroupRoutes(1, mGroup, true, getNumberOfTimeAppRun(), ScreenUtils.isTablet() ? "tablet" : "phone")
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
					@Override
					public void call(EmbeddedResponse response) {
						mProgress.removeRequest();
						mFailed = false;
						// With no routes the listener is not called and no Paging is built.
						if (response.getRoutes() != null) {
							mPageListener.pageLoaded(1, getFirstPageRoutes(response, response.getRoutes()));
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						if (mPaging != null) {
							mPaging.setPageNotLoaded(1);
						}
						if (mProgress != null) {
							mProgress.removeRequest();
						}
						if (mPageListener != null) {
							mPageListener.errorLoading();
						}
						mFailed = true;
					}
				});
	}

	@Override
	public void loadPage(final int page) {
		if (!shouldLoadPage(page)) {
			return;
		}
		mProgress.addRequest();
		// Marking the page as loading first makes repeated calls for it return early at
		// shouldLoadPage until this request ends.
		mPaging.setPageLoading(page);
		DiscoverService.getService().getGroupRoutes(page, mGroup, true, getNumberOfTimeAppRun(), ScreenUtils.isTablet() ? "tablet" : "phone")
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<EmbeddedResponse>() {
					@Override
					public void call(EmbeddedResponse response) {
						mPaging.setPageLoaded(page);
						// Each route is tagged with its page, matching the page number set on that
						// page's placeholders.
						for (int i = 0; i < response.getRoutes().size(); i++) {
							response.getRoutes().get(i).setPage(page);
						}
						mPageListener.pageLoaded(page, response.getRoutes());
						mProgress.removeRequest();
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
						mFailed = true;

					}
				});
	}
}
