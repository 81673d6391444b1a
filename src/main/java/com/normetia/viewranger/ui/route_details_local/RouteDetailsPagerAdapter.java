/*
 * Supplies the three pages of a route's detail screen to a FragmentPagerAdapter: an info page, a
 * waypoints page and an elevation graph page, each with its own tab title. Each page's fragment is
 * built the first time its position is requested and kept in an array, so later requests for that
 * position return the same instance. The route and image flag given to the constructor are handed
 * to each page's factory.
 */
package com.normetia.viewranger.ui.route_details_local;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.route_details_local.altgraphtab.AltGraphTabFragment;
import com.normetia.viewranger.ui.route_details_local.infotab.InfoTabFragment;
import com.normetia.viewranger.ui.route_details_local.waypointstab.WaypointsTabFragment;

public class RouteDetailsPagerAdapter extends FragmentPagerAdapter {

    private VRRoute mRoute;
    private boolean mHasRouteImage;
    int mCount = 3;
    /**
     * Indexed by page position; a slot stays null until getItem first builds that page.
     */
    Fragment[] fragments;

    public RouteDetailsPagerAdapter(Context context, FragmentManager fm, VRRoute route, boolean hasRouteImage) {
        super(fm);
        mRoute = route;
        mHasRouteImage = hasRouteImage;
        // Sized from mCount, so indexing by any position below getCount() stays within bounds.
        fragments = new Fragment[mCount];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return VRApplication.getAppContext().getString(R.string.route_details_tab_overview);
        } else if (position == 1) {
            return VRApplication.getAppContext().getString(R.string.route_details_tab_waypoints);
        } else if (position == 2) {
            return VRApplication.getAppContext().getString(R.string.route_details_tab_elevation);
        }

        // Positions outside 0 to 2 fall back to the superclass title.
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            // Lazy creation means the route passed to the constructor is captured only when the
            // page is first requested.
            if (fragments[position] == null) {
                fragments[position] = InfoTabFragment.newInstance(mRoute, mHasRouteImage);
            }
            return fragments[position];
        } else if (position == 1) {
            if (fragments[position] == null) {
                // Unlike the other two pages, the waypoints page receives only the route's POI ID,
                // not the route object.
                fragments[position] = WaypointsTabFragment.newInstance(mRoute.getPOIID(), mHasRouteImage);
            }
            return fragments[position];
        } else if (position == 2) {
            if (fragments[position] == null) {
                fragments[position] = AltGraphTabFragment.newInstance(mRoute, mHasRouteImage);
            }
            return fragments[position];
        }

        // Reached only for positions beyond those getCount() reports.
        return null;
    }
}
