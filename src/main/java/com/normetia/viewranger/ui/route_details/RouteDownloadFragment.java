/*
 * Lets the user pick how to download a route from a horizontal pager of purchase options held in a
 * RouteMapsResponse. The header shows the route name and the credit balance, and a price line
 * follows whichever option is selected. Tapping any option after the first opens its in-app store
 * page, centred on the route's start point, for a result. The "view image" button is hidden
 * whenever the screen is wider than it is tall, both on creation and after a configuration change.
 */
package com.normetia.viewranger.ui.route_details;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.network.api.models.Point;
import com.normetia.viewranger.network.api.models.RouteInfo;
import com.normetia.viewranger.network.compatibility.route_maps.RouteMapsResponse;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

public class RouteDownloadFragment extends Fragment{

	private View mView;
	private ViewPager mPager;
	private RouteInfo mRouteInfo;
    private RouteMapsResponse mMaps;

	/**
	 * Both objects are stored as Serializable arguments, so they come back when the fragment is
	 * recreated.
	 */
	public static RouteDownloadFragment newInstance(RouteInfo routeInfo, RouteMapsResponse maps){
		RouteDownloadFragment f = new RouteDownloadFragment();
		Bundle args = new Bundle();
		args.putSerializable("route", routeInfo);
        args.putSerializable("maps",maps);
		f.setArguments(args);
		return f;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
		mRouteInfo = (RouteInfo) args.getSerializable("route");
        mMaps = (RouteMapsResponse) args.getSerializable("maps");
        // The layout is inflated once and kept in mView, and later calls only detach and return
        // it.
        if(mView == null){
        	mView = inflater.inflate(R.layout.route_download_start, container,false);
    		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Route Download");

            mPager = (ViewPager) mView.findViewById(R.id.download_options_pager);

            final TextView title = (TextView) mView.findViewById(R.id.route_download_title);
            final TextView priceText = (TextView) mView.findViewById(R.id.price_text);
            // The balance is read from option 0 and the initial price from option 1, so the
            // options list needs at least two entries.
            title.setText(mRouteInfo.getName());
            ((TextView)mView.findViewById(R.id.credits_text)).setText(String.valueOf(mMaps.routePurchaseOptions.get(0).balanceCredits));

            MapPageAdapter adapter = new MapPageAdapter();
            mPager.setAdapter(adapter);
            mPager.setClipToPadding(false);
            // setPageMargin takes pixels, so the gap between pages is 15 px on every screen
            // density.
            mPager.setPageMargin(15);
            // Starts on the second option, which matches the price text set just below.
            mPager.setCurrentItem(1);
            priceText.setText(mMaps.routePurchaseOptions.get(1).priceString);
            // With the limit set to the option count, every option page stays alive once it has
            // been built.
            mPager.setOffscreenPageLimit(mMaps.routePurchaseOptions.size());
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    priceText.setText(mMaps.routePurchaseOptions.get(position).priceString);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The button is hidden in landscape, where the height in pixels is less than the
            // width.
            if(ScreenUtils.getScreenHeightInPx(getActivity()) < ScreenUtils.getScreenWidthInPx(getActivity())){
                mView.findViewById(R.id.view_image_btn).setVisibility(View.GONE);
            } else {
                mView.findViewById(R.id.view_image_btn).setVisibility(View.VISIBLE);
            }

    	} else {
	        // Detaches the cached view from any old parent so the caller can attach it again.
	        if (container != null){
	        	container.removeView(mView);
	        }
	         
	        if(mView.getParent() != null) {
	        	((ViewGroup)mView.getParent()).removeView(mView);
	        }
    	}

        return mView;
    }
    /**
     * Returns an index into routePurchaseOptions. The pager must have been built by onCreateView
     * first.
     */
    public int getSelectedMapIndex(){
        return mPager.getCurrentItem();
    }

    public class MapPageAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return mMaps.routePurchaseOptions.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ArrayList<RouteMapsResponse.RouteMap> maps = mMaps.routePurchaseOptions;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the page is added to the container by hand below.
            View mapPageView = inflater.inflate(R.layout.route_download_option_fragment,null);
            UrlImageView image = (UrlImageView) mapPageView.findViewById(R.id.download_option_image);
            // A sample map shows until the URL loads. The width is capped at half the screen's
            // smallest dimension.
            if(maps.get(position).imageURL != null && maps.get(position).imageURL.length() >0){
                image.setImageResource(R.drawable.sample_map);
                image.setImageUrl(maps.get(position).imageURL,ScreenUtils.getSmallestSize()/2,0);
            }
            ((TextView)mapPageView.findViewById(R.id.download_option_type)).setText(maps.get(position).name);
            ((TextView)mapPageView.findViewById(R.id.download_option_info)).setText(maps.get(position).description);

            // The option at position 0 gets no click listener. Only later options open the store.
            if(position > 0) {
                mapPageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Point apiPoint = mRouteInfo.getStartPoint();
                        // The start point's latitude and longitude are converted to easting and
                        // northing, then truncated to ints for the store's centre point.
                        VRDoublePoint doublePoint = VRUnits.convertLatLongToEN(apiPoint.latitude, apiPoint.longitude);
                        VRIntegerPoint centre = new VRIntegerPoint((int) doublePoint.x, (int) doublePoint.y);
                        RouteMapsResponse.RouteMap routeMap = maps.get(position);
                        RouteMapsResponse.BundleAction action = routeMap.actionForType("MAP_MULTIPART");
                        Intent intent = VRIntentBuilder.getInAppStoreUrlIntent(getActivity(), VRAndroidMapDocument.getDocument().getCountry(), centre, routeMap.detailsPageURL, false);
                        // A post-purchase link is attached only when the option has a
                        // "MAP_MULTIPART" action that carries one.
                        if(action != null && action.post_purchase_link != null){
                            intent.putExtra("PostPurchaseLink", action.post_purchase_link);
                        }
                        // Request code 8240 marks this result when it comes back to the fragment.
                        startActivityForResult(intent, 8240);
                    }
                });
            }
            container.addView(mapPageView);
            return mapPageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The option layout's root view must be a LinearLayout, or this cast throws.
            container.removeView((LinearLayout)object);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 90% of the pager's width, so part of the next option shows beside
            // the current one.
            return 0.9f;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same landscape rule again after a rotation, since the cached view is not
        // rebuilt.
        if(ScreenUtils.getScreenHeightInPx(getActivity()) < ScreenUtils.getScreenWidthInPx(getActivity())){
            mView.findViewById(R.id.view_image_btn).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.view_image_btn).setVisibility(View.VISIBLE);
        }
    }
    
}
