/*
 * Serves a pager with a single page whose fragment is chosen by the "type" argument: poi, routewp
 * and buddy receive the whole bundle, while mapannotation receives only its serverId and tileName.
 * An unknown type, or any position other than 0, yields null.
 */
package com.normetia.viewranger.ui.point_details;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;

public class PointDetailsPagerAdapter extends FragmentPagerAdapter {

    Bundle mArguments;
    /**
     * Fixed at 1, so only position 0 is ever requested.
     */
    int mCount = 1;
    String mObjectType;

    public PointDetailsPagerAdapter(Context context, FragmentManager mgr, Bundle arguments) {
        super(mgr);
        mArguments = arguments;
        // The type is read once here; a bundle without "type" leaves it null, and equals in
        // getItem then throws a NullPointerException.
        mObjectType = mArguments.getString("type");
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Fragment getItem(int position) {
        ScrollFragmentWithPlaceholder f = null;
        if(position == 0) {
            if (mObjectType.equals("poi")) {
                f = PointDetailsPoiFragment.newInstance(mArguments);
            } else if (mObjectType.equals("routewp")){
                f = PointDetailsRouteWpFragment.newInstance(mArguments);
            } else if (mObjectType.equals("buddy")){
                f = PointDetailsBuddyFragment.newInstance(mArguments);
            } else if (mObjectType.equals("mapannotation")){
                f = PointDetailsMapAnnotationFragment.newInstance(mArguments.getString("serverId"), mArguments.getString("tileName"));
            }
        }

        return f;
    }
}
