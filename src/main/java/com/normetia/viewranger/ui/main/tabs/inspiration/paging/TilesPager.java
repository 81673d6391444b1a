/*
 * Fetches discover results around the map centre one page at a time and hands them to a
 * PageListener on the main thread. loadFirstPage records the search position and, from the first
 * response, builds the Paging state and a list whose length already covers every page: real groups
 * for page 1 and placeholder groups tagged with their page number for the rest. loadPage then
 * fetches a single later page at the same position and delivers its groups, each marked with its
 * page, so the listener can replace the placeholders. loadPage depends on the Paging and position
 * set by a successful first load, and it brackets each request with progress-bar counting.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import android.content.Context;
import android.widget.Toast;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.DiscoverService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TilesPager {
    protected ProgressBarManager mProgress;
    public Paging mPaging;
    private VRCoordinate mPosition;
    private String mLocale;
    protected PageListener mPageListener;
    private Context mContext;
    private ArrayList<Integer> mFilterCategories;

    public TilesPager(Context context, ProgressBarManager progressBarManager) {
        mProgress = progressBarManager;
        mLocale = context.getResources().getConfiguration().locale.toString();
        mContext  = context;
    }

    public void setPageListener(PageListener pageListener) {
        mPageListener = pageListener;
    }

    protected ArrayList<Group> getFirstPageGroups(EmbeddedResponse response) {
        // A new Paging replaces any earlier one, so pages loaded for an older search no longer
        // count as loaded.
        mPaging = new Paging(response.page_count,
                response.page_size, response.total_items);
        mPaging.setPageLoaded(1);

        ArrayList<Group> tileModels = new ArrayList<>();
        //Add the routes of the first page to the tiles
        for (Group group : response.getGroups()) {
            group.setPage(1);
            tileModels.add(group);
        }

        //For the rest of the pages - add empty tile models
        for (int i=2; i<=response.page_count; i++) {
            // Each later page adds as many placeholders as Paging reports for it, so the list
            // length matches the total and rows never shift when real data comes in.
            for (int j=0; j<mPaging.getPageSize(i); j++) {
                Group group = new Group();
                group.setPage(i);
                // Placeholders carry type 3 and their page number, and that page number is what a
                // later bind uses to request the page.
                group.setType(3);
                tileModels.add(group);
            }
        }
        return tileModels;
    }

    public void loadFirstPage() {
        VRMapView mapView = VRMapView.getVRMapView();
        // Without a map view nothing is requested and the listener gets no callback.
        if (mapView == null)
            return;
        mPosition = mapView.getCenterCoordinate();

        // The coordinates are copied now so the response can be checked against the position
        // current when it arrives.
        final double searchLatitude = mPosition.getLatitude();
        final double searchLongitude = mPosition.getLongitude();
        final long timesAppRun = AppSettings.getInstance().getRatingPromptTimesAppRun();
        DiscoverService.getService().discover(
                1, mPosition.getLatitude(),
                mPosition.getLongitude(), mFilterCategories, mLocale, true,
                timesAppRun, ScreenUtils.isTablet()? "tablet": "phone")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse response) {

                        // A newer loadFirstPage has replaced mPosition, so this response belongs
                        // to an old search and is dropped.
                        if (mPosition.getLatitude() != searchLatitude ||
                                mPosition.getLongitude() != searchLongitude) {
                            return; //This request is no longer valid.
                        }

                        // Returns without any callback, so the listener hears neither pageLoaded
                        // nor errorLoading for an empty result.
                        if (response.getGroups() == null || response.page_count <= 0) {
                            //Empty route collection: nothing to show
                            return;
                        }


                        // The first page does not touch the progress manager, unlike loadPage.
                        mPageListener.pageLoaded(1, getFirstPageGroups(response));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // mPaging is still null if no first page has ever loaded.
                        if (mPaging != null) {
                            mPaging.setPageNotLoaded(1);
                        }

                        if (mPageListener != null) {
                            mPageListener.errorLoading();
                        }

                        // Only an HTTP 401 gets a toast; other failures are reported only through
                        // errorLoading.
                        if (throwable instanceof HttpException &&
                                ((HttpException) throwable).response() != null &&
                                ((HttpException) throwable).response().code() == 401) {
                            Toast.makeText(mContext, "Wrong username or password", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void loadPage(final int page) {
        // The check uses the Paging from the last first-page load, so loadPage must not run before
        // one has succeeded.
        if (!mPaging.shouldLoadPage(page))
            return;

        // Each addRequest is matched by removeRequest in both the success and the error callback.
        mProgress.addRequest();
        // The page is marked loading before the request, so binds that repeat while it is in
        // flight are filtered by shouldLoadPage.
        mPaging.setPageLoading(page);
        final long timesAppRun = AppSettings.getInstance().getRatingPromptTimesAppRun();
        // Reuses the first page's position so that every page comes from the same search.
        DiscoverService.getService().discover(page, mPosition.getLatitude(),
                mPosition.getLongitude(), mFilterCategories, mLocale, true,
                timesAppRun, ScreenUtils.isTablet()? "tablet": "phone")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
            @Override
            public void call(EmbeddedResponse response) {
                // The page counts as loaded even when the response has no groups.
                mPaging.setPageLoaded(page);
                mProgress.removeRequest();

                if (response.getGroups() == null) {
                    return;
                }

                //Set the page number on each group
                for (int i = 0; i<response.getGroups().size(); i++) {
                    // Each group is tagged with the page it came from, as the placeholders were.
                    response.getGroups().get(i).setPage(page);
                }

                mPageListener.pageLoaded(page, response.getGroups());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (mPaging != null) {
                    // Marking the page not loaded lets a later bind request it again.
                    mPaging.setPageNotLoaded(page);
                }

                if (mProgress != null) {
                    mProgress.removeRequest();
                }

                if (mPageListener != null) {
                    mPageListener.errorLoading();
                }
            }
        });
    }

    public void setFilterCategories(ArrayList<Integer> filterCategories) {
        // Applies only to requests made after this call.
        mFilterCategories = filterCategories;
    }

    public interface PageListener {
        void pageLoaded(int page, ArrayList<Group> models);

        void errorLoading();
    }
}
