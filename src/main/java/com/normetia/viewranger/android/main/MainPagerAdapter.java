/*
 * Builds the wearable's main pager pages from a list of screen ids, where each page's position
 * comes from its index in mVisibleScreens and its fragment comes from the id stored there.
 * getItemId returns the screen id rather than the position, so FragmentPagerAdapter tags and
 * reuses each screen's fragment by id. After setVisibleScreens replaces the list, getItemPosition
 * maps each existing fragment's type back to an id through getFragmentId, then to that id's new
 * index. instantiateItem records fragment tags by screen id so callers can find a screen's
 * fragment.
 */
package com.normetia.viewranger.android.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.fragments.connect_phone.ConnectToPhoneFragment;
import com.normetia.viewranger.android.fragments.control.NavControlFragment;
import com.normetia.viewranger.android.fragments.install_viewranger.InstallViewRangerFragment;
import com.normetia.viewranger.android.fragments.map.MapFragment;
import com.normetia.viewranger.android.fragments.navigationdebug.NavigationDebugFragment;
import com.normetia.viewranger.android.fragments.position.PositionFragment;
import com.normetia.viewranger.android.fragments.route_list.RouteListFragment;
import com.normetia.viewranger.android.fragments.stats.StatsFragment;
import com.normetia.viewranger.android.fragments.waypoints.WaypointsFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    // Screen ids: 0 stats, 2 position, 4 nav control, 6 waypoints, 7 nav debug,
    // 8 map, 9 connect phone, 10 route list, 11 install ViewRanger
    private int[] mVisibleScreens = {4, 6, 8, 0, 2, 7, 10};

    /**
     * Keyed by screen id, not position, so a lookup still works after the pages are reordered.
     */
    HashMap<Integer, String> mFragmentTags = new HashMap<>();

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public void setVisibleScreens(List<Integer> visibleScreens) {
        // Each element is unboxed, so a null in the list throws NullPointerException.
        int[] visibleScreensInt = new int[visibleScreens.size()];
        int i = 0;
        for (Integer visibleScreenInt : visibleScreens) {
            visibleScreensInt[i++] = visibleScreenInt;
        }
        mVisibleScreens = visibleScreensInt;
        // The pager then re-reads getCount and calls getItemPosition on each existing fragment to
        // decide whether it moves or is dropped.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVisibleScreens.length;
    }

    @Override
    public Fragment getItem(int position) {

        VRAbstractMainWearableFragment frag = null;
        // Switches on the screen id held at this position, not the position itself; with the
        // defaults, position 2 holds 8 and yields a MapFragment.
        switch (mVisibleScreens[position]) {
            case 0:
                frag = StatsFragment.newInstance();
                break;
            case 8:
                frag = MapFragment.newInstance();
                break;
            case 2:
                frag = PositionFragment.newInstance();
                break;
            case 9:
                frag = ConnectToPhoneFragment.newInstance();
                break;
            case 4:
                frag = NavControlFragment.newInstance();
                break;
            case 7:
                frag = NavigationDebugFragment.newInstance();
                break;
            case 10:
                frag = RouteListFragment.newInstance();
                break;
            case 6:
                frag = WaypointsFragment.newInstance();
                break;
            case 11:
                frag = InstallViewRangerFragment.newInstance();
                break;
        }
        return frag;
    }

    // Stores the tag of each instantiated fragment under its screen id
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment whose tag is built from getItemId and calls getItem
        // only when none exists.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        long fragmentId = getItemId(position);
        if (fragment != null) {
            mFragmentTags.put((int) fragmentId, fragment.getTag());
        }
        return fragment;
    }

    /**
     * Returns null for a screen id that has never been instantiated.
     */
    public String getFragmentTag(int fragmentId) {
        return mFragmentTags.get(fragmentId);
    }


    @Override
    public long getItemId(int position) {
        // Returning the screen id here is what keeps a screen's fragment tag stable when its
        // position changes.
        if (position < 0 || position >= mVisibleScreens.length) {
            return -1;
        }
        return mVisibleScreens[position];
    }

    public int getPositionOfFragment(long fragmentId) {
        int count = getCount();
        // Linear search; with the defaults, id 0 is found at position 3.
        for (int i=0; i<count; i++) {
            if (getItemId(i)==fragmentId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof Fragment)) {
            return POSITION_NONE;
        }

        Fragment fragment = (Fragment) object;

        // Each fragment type has a fixed screen id; its position is looked up from that id

        long fragmentId = getFragmentId(fragment);
        // Fragment types with no id in getFragmentId, such as ConnectToPhoneFragment, end here and
        // are reported as removed.
        if (fragmentId == -1) {
            return POSITION_NONE;
        }

        int position = getPositionOfFragment(fragmentId);
        // A screen no longer listed is dropped; for example, WaypointsFragment (id 6) is dropped
        // after setVisibleScreens([8, 0]), while MapFragment moves to 0.
        if (position == -1) {
            return POSITION_NONE;
        }

        return position;
    }

    /**
     * Returns the same ids that getItem switches on; ids 9 and 11 have no branch here and give -1.
     */
    public long getFragmentId(Fragment fragment) {
        if (fragment instanceof NavControlFragment) {
            return 4L;
        } else if (fragment instanceof StatsFragment) {
            return 0L;
        } else if (fragment instanceof PositionFragment) {
            return 2L;
        } else if (fragment instanceof WaypointsFragment) {
            return 6L;
        } else if (fragment instanceof NavigationDebugFragment) {
            return 7L;
        } else if (fragment instanceof MapFragment) {
            return 8L;
        } else if (fragment instanceof RouteListFragment) {
            return 10L;
        } else {
            return -1;
        }
    }

}
