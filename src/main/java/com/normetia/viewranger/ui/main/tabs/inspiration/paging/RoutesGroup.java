/*
 * Keeps one Group's routes as a flat list fed by a GalleryPager, which setPager registers this
 * object with as its page listener, so setPager must run before loadPage or any getter that reads
 * the pager. Page 1 replaces the whole list, while later pages overwrite slots in place at an
 * offset computed from the pager's default page size. Every load outcome, including an error, ends
 * in a single RouteListener callback so the view can refresh.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.route.RouteInfo;

import java.util.ArrayList;

public class RoutesGroup implements GalleryPager.PageListener {
    private GalleryPager mPager;
    private ArrayList<RouteInfo> mRoutes;
    private Group mGroup;
    private RouteListener mListener;

    public RoutesGroup(Group group) {
        mGroup = group;
        mRoutes = new ArrayList<>();
    }

    public void loadPage(int page) {
        // Page 1 empties the list and notifies at once, so the view drops stale rows before the
        // new first page arrives.
        if (page == 1) {
            mRoutes.clear();
            mPager.loadFirstPage();
            if (mListener != null)
                mListener.routesUpdated();
        } else {
            mPager.loadPage(page);
        }
    }

    public void setPager(GalleryPager pager) {
        mPager = pager;
        mPager.setPageListener(this);
    }

    @Override
    public void pageLoaded(int page, ArrayList<RouteInfo> routes) {
        if (page == 1) {
            mRoutes.clear();
            mRoutes.addAll(routes);
        }

        if (page > 1) {
            for (int i=0;i<routes.size();i++) {
                // Slots are placed by default page size: with a size of 20, page 3 item 0 lands at
                // index 40.
                int index = (page-1)*mPager.mPaging.getDefaultPageSize() + i;
                // set only replaces an existing slot, so the list must already be long enough to
                // hold this page.
                mRoutes.set(index, routes.get(i));
            }
        }

        if (mListener != null)
            mListener.routesUpdated();
    }

    @Override
    public void errorLoading() {
        // Errors also notify, so the view can leave its loading state.
        if (mListener != null)
            mListener.routesUpdated();
    }

    public ArrayList<RouteInfo> getRoutes() {
        return mRoutes;
    }

    public interface RouteListener {
        void routesUpdated();
    }

    public void setListener(RouteListener listener) {
        mListener = listener;
    }

    public Group getGroup() {
        return mGroup;
    }

    public GalleryPager getPager() {
        return mPager;
    }

    public int getPagesCount(){
        // Reads the page count from the pager's Paging, which only exists after a first page has
        // loaded.
        return mPager.mPaging.getPages();
    }

    public boolean isFailed() {
        return mPager.isFailed();
    }
}
