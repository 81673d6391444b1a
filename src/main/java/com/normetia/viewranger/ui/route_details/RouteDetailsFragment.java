/*
 * Shows a route's details as a header fragment whose body is a tabbed pager of child fragments,
 * with the route's overview image in the sticky header. The RouteInfo is read from the "route"
 * argument. The same argument Bundle goes to the pager adapter, so the child fragments see the
 * same route. The layout is built once and reused on later calls. After its first layout pass, the
 * summary tab is given this view's height as its minimum height. getTabFragment only finds tabs
 * the pager has already instantiated.
 */
package com.normetia.viewranger.ui.route_details;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.network.api.models.RouteInfo;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithHeader;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.functions.Action1;

public class RouteDetailsFragment extends FragmentWithHeader {
    protected RouteDetailsFragmentAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private RouteInfo mRouteInfo;
    private ProgressBarManager mProgressManager;
    private UrlImageView mStickyViewImage;

    public static RouteDetailsFragment newInstance(Bundle args){
        RouteDetailsFragment f = new RouteDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHeaderSizeResource(R.dimen.two_pane_right_width, R.dimen.two_pane_right_width_sw600);

        Bundle args = getArguments();
        // Arguments must hold a serialized RouteInfo under "route". It is re-read on every call,
        // even when the cached view is reused.
        mRouteInfo = (RouteInfo) args.getSerializable("route");
        // mView is kept across calls, so the pager, adapter and child fragments are created only
        // on the first call.
        if(mView == null){
            mView = inflater.inflate(R.layout.route_detail_multifragment,container,false);
            getActivity().setTitle(mRouteInfo.getName());
            mStickyViewImage = (UrlImageView) mView.findViewById(R.id.image_placeholder);
            // The host activity must be a RouteDetailsActivity, or this cast throws
            // ClassCastException.
            mProgressManager = ((RouteDetailsActivity)getActivity()).getProgressManager();
            mViewPager = (ViewPager) mView.findViewById(R.id.fragments_view_pager);
            // The child fragment manager makes the tab fragments belong to this fragment rather
            // than to the activity.
            mPagerAdapter = new RouteDetailsFragmentAdapter(getActivity(),getChildFragmentManager(),getArguments());
            mViewPager.setAdapter(mPagerAdapter);
            mStickyView = (ViewGroup)mView.findViewById(R.id.sticky);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)mView.findViewById(R.id.route_details_tabs);
            tabs.setViewPager(mViewPager);
            // This fragment gets the pager's page-change callbacks through the tab strip.
            tabs.setOnPageChangeListener(this);
            // View.setElevation exists only from API 21. The 8 dp value is converted to pixels by
            // Draw.dp.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                tabs.setElevation(Draw.dp(8));
            }

            UrlImageView image = (UrlImageView) mStickyView.findViewById(R.id.image_placeholder);
            image.setImageUrl(mRouteInfo.getOverviewImage(), true);
        } else {
            // On reuse the cached view can still be attached to its old parent. Adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            if (container != null) {
                container.removeView(mView);
            }

            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        // Waits for a layout pass so mView.getHeight() is no longer 0. Tab 0 may not exist yet,
        // and a null result fails the instanceof check.
        ViewHelper.getOnceTreeObservable(mView).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Fragment summary = getTabFragment(0);
                if (summary instanceof RouteDetailsSummaryFragment) {
                    ((RouteDetailsSummaryFragment) summary).setMinimumHeight(mView.getHeight());
                }
            }
        });

        return mView;
    }

    @Override
    public androidx.fragment.app.Fragment getTabFragment(int pos){
        // Tag under which FragmentPagerAdapter registers its child fragments
        String s = "android:switcher:" + mViewPager.getId() + ":" + mPagerAdapter.getItemId(pos);
        // Returns null when the pager has not created or has removed that position's fragment.
        Fragment f = getChildFragmentManager().findFragmentByTag(s);
        return f;
    }

    @Override
    public int getFragmentCount() {
        return mPagerAdapter.getCount();
    }
}
