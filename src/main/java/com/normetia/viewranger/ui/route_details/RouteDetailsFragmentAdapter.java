/*
 * Supplies the pages of the route details pager. Its only page is a summary fragment built from
 * the argument Bundle passed in by the owning fragment.
 */
package com.normetia.viewranger.ui.route_details;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class RouteDetailsFragmentAdapter extends FragmentPagerAdapter {
    private Bundle mArgs;
    private Context mContext;
    /**
     * getItem only builds a page for position 0, so any count above 1 would hand the pager a null
     * fragment.
     */
    int mCount = 1;

    public RouteDetailsFragmentAdapter(Context context, FragmentManager fm,Bundle arguments) {
        super(fm);
        mContext = context;
        mArgs = arguments;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position){
            case 0:
                f = RouteDetailsSummaryFragment.newInstance(mArgs);
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every tab gets an empty title.
        return "";
    }
}
