/*
 * Searches routes around a filter position using category, difficulty, length, rating, radius and
 * excluded-route filters, and pages the results into the gallery list ten at a time. Filters are
 * plain fields set through the setters and read when each request is built, so the position must
 * be set before any load and a change reaches every later request. loadFirstPage resets the load
 * flags and builds new Paging from the response, loadPage then fills single pages, and
 * loadMapHeads returns an unsubscribed page-1 search of 25 results for the caller. Callbacks run
 * on the main thread and record failure in the shared flag.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import androidx.core.util.Pair;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RoutesResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GallerySearchPager extends GalleryPager {
	private VRCoordinate mFilterPosition;
	private ArrayList<Integer> mFilterCategories;
	private ArrayList<Integer> mFilterDifficulties;
	private ArrayList<Integer> mFilterLength;
	private int mRatingFilter;
	private float mFilterRadius;
	private String mFilterExcludeRouteId = null;

	public GallerySearchPager(ProgressBarManager progress) {
		super(progress);
	}

	@Override
	public void loadFirstPage() {
		mProgress.addRequest();
		// Clears the old load flags so pages of the new search are fetched again even before the
		// new Paging replaces them.
		resetPaging();
		// The position at request time, compared with the current one when the response arrives.
		final VRCoordinate rollbackPos = mFilterPosition;
		RoutesService.getService().searchRoutes(1, mFilterPosition.getLatitude(), mFilterPosition.getLongitude(),
				mFilterCategories, mFilterDifficulties, mFilterLength, mRatingFilter, mFilterRadius, true
				, 10, mFilterExcludeRouteId).observeOn(
				AndroidSchedulers.mainThread()).subscribe(new Action1<RoutesResponse>() {
			@Override
			public void call(RoutesResponse response) {
				// The request count drops and the failure flag clears even when the result is then
				// ignored.
				mProgress.removeRequest();
				mFailed = false;
				// ignore the result if the search position has moved since the request
				if (mFilterPosition == null || mFilterPosition.distanceTo(rollbackPos) > 10.0)
					return;
				if (response.getRoutes() != null) {
					ArrayList<RouteInfo> routes = response.getRoutes();

					routes=filterByRadius(routes, mFilterRadius);
					ArrayList<RouteInfo> firstPageRoutes = getFirstPageRoutes(response, routes);
					mPageListener.pageLoaded(1, firstPageRoutes);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (mProgress != null) {
					mProgress.removeRequest();
				}
				mFailed = true;
				if (mPaging != null) {
					mPaging.setPageNotLoaded(1);
				}
				if (mPageListener != null) {
					mPageListener.errorLoading();
				}
			}
		});
	}

	private ArrayList<RouteInfo> filterByRadius(ArrayList<RouteInfo> routes, float mFilterRadius) {
		return routes;
	}

	@Override
	public void loadPage(final int page) {
		if (!shouldLoadPage(page)) {
			return;
		}
		mProgress.addRequest();
		// Set before the request so a second call for the same page is skipped until this one
		// finishes.
		mPaging.setPageLoading(page);
		RoutesService.getService().searchRoutes(page, mFilterPosition.getLatitude(), mFilterPosition.getLongitude(), mFilterCategories, mFilterDifficulties, mFilterLength, mRatingFilter, mFilterRadius, true, 10, mFilterExcludeRouteId)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RoutesResponse>() {
					@Override
					public void call(RoutesResponse response) {
						mPaging.setPageLoaded(page);
						ArrayList<RouteInfo> routes = response.getRoutes();
						routes=filterByRadius(routes, mFilterRadius);
						// Tags each route with its page, as the placeholders for that page were
						// tagged.
						for (int i = 0; i < routes.size(); i++) {
							routes.get(i).setPage(page);
						}
						mPageListener.pageLoaded(page, routes);
						mProgress.removeRequest();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						if (mPaging != null)
							mPaging.setPageNotLoaded(page);
						if (mProgress != null)
							mProgress.removeRequest();
						mFailed = true;
						if (mPageListener != null)
							mPageListener.errorLoading();
					}
				});
	}

	/**
	 * Adds a progress request but does not subscribe, so the caller must subscribe and call
	 * removeRequest itself or the progress view stays visible.
	 */
	public Observable<RoutesResponse> loadMapHeads() {
		mProgress.addRequest();
		return RoutesService.getService().searchRoutes(1, mFilterPosition.getLatitude(), mFilterPosition.getLongitude()
				, mFilterCategories, mFilterDifficulties, mFilterLength, mRatingFilter, mFilterRadius
				, false, 25, mFilterExcludeRouteId).observeOn(AndroidSchedulers.mainThread());
	}

	public void setFilterCategories(ArrayList<Integer> categories) {
		mFilterCategories = categories;
	}

	public void setFilterDifficulties(ArrayList<Integer> difficulties) {
		mFilterDifficulties = difficulties;
	}

	public void setFilterRadius(float radius) {
		mFilterRadius = radius;
	}

	public void setRatingFilter(int rating) {
		mRatingFilter = rating;
	}

	public void setFilterLength(ArrayList<Integer> length) {
		// convert the length range from the user's length unit to kilometres
		int type = DistanceFormatter.getTypeForLength(10000d, UserSettings.getInstance().getLengthType());
		// Only non-zero length types are converted: both bounds are scaled by 1 / (1000 *
		// units.first), where units.first is one metre in that type, then cast to int, which
		// truncates. Example: if units.first were 0.0005 the ratio is 2, so a range [3, 7] becomes
		// [6, 14]. The list is changed in place and must hold at least two entries.
		if (type != 0 && length != null) {
			Pair units = DistanceFormatter.convertMetersToValueAndTypeForLength(1d, type);

			double previous = length.get(0);
			double conversionRatio = 1 / (1000d * (Double) units.first);
			previous *= conversionRatio;
			length.set(0, (int) previous);

			previous = length.get(1);
			previous *= conversionRatio;
			length.set(1, (int) previous);
		}
		mFilterLength = length;
	}

	public void setFilterPosition(VRCoordinate position) {
		mFilterPosition = position;
	}

	public void setExcludeRouteFilter(String id) {
		mFilterExcludeRouteId = id;
	}
}
