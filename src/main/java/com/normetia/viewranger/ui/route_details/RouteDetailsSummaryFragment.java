/*
 * Shows a route's summary: its type, its length in the document's units, difficulty, price,
 * author, rating, description, altitude graph, an image gallery and nearby routes. onCreateView
 * inflates and caches the view once, then passes the "route" argument to loadRouteDetails, which
 * fills every widget. The fragment listens to its own image pager, so onPageSelected keeps the
 * "n/N" counter and the prev/next arrows in step with the visible image. On each resume, a parent
 * fragment that is a scroll listener is registered for this fragment's scroll events.
 */
package com.normetia.viewranger.ui.route_details;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normetia.util.VRDoublePoint;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.Point;
import com.normetia.viewranger.network.api.models.RouteInfo;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GallerySearchPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.StarsView;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

/**
 * The page-change callbacks come only from the image gallery pager, not from the outer tab pager.
 */
public class RouteDetailsSummaryFragment extends ScrollFragmentWithPlaceholder implements ViewPager.OnPageChangeListener {
    private TextView mTypeText;
    private TextView mLengthText;
    private TextView mDifficultyText;
    private TextView mAuthorText;
    private TextView mPriceText;
    private TextView mCreditsText;
    private TextView mDescriptionText;

    private ViewPager mMediaImagesPager;
    private ImagesAdapter mMediaImagesPagerAdapter;
    private TextView mImagePageCounterText;
    private ImageView mGalleryPrev;
    private ImageView mGalleryNext;

    private UrlImageView mAuthorImage;
    private UrlImageView mAltitudeImage;
    private StarsView mStarsView;


    public static RouteDetailsSummaryFragment newInstance(Bundle args){
        RouteDetailsSummaryFragment f = new RouteDetailsSummaryFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderSizeResources(R.dimen.height_of_coords_bar, R.dimen.height_of_coords_bar_sw600);
        Bundle args = getArguments();
        // When there is no route under "route", the layout is still returned, but its widgets are
        // left unfilled.
        RouteInfo routeInfo = (RouteInfo) args.getSerializable("route");
        if(mView == null){
            mView = inflater.inflate(R.layout.route_view_summary_loading, container, false);

            mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
            mScrollView.setScrollViewListener(this);
            mTypeText = (TextView) mView.findViewById(R.id.type_text);
            mLengthText = (TextView) mView.findViewById(R.id.length_text);
            mDifficultyText = (TextView) mView.findViewById(R.id.difficulty_text);
            mCreditsText = (TextView) mView.findViewById(R.id.credits_text);
            mPriceText = (TextView) mView.findViewById(R.id.price_text);
            // The credits link is only made visible for paid routes, in loadRouteDetails. Tapping
            // it needs the host to be a RouteDetailsActivity.
            mCreditsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RouteDetailsActivity)getActivity()).openCreditsStore(null, false);
                }
            });
            mAuthorText = (TextView) mView.findViewById(R.id.author_text);
            mDescriptionText = (TextView) mView.findViewById(R.id.description_text);

            mImagePageCounterText = (TextView) mView.findViewById(R.id.route_page_images_counter);
            mAuthorImage = (UrlImageView) mView.findViewById(R.id.author_image);
            mAltitudeImage = (UrlImageView) mView.findViewById(R.id.altitude_image);
            mStarsView = (StarsView) mView.findViewById(R.id.stars_view);
            mGalleryNext = (ImageView) mView.findViewById(R.id.route_page_gallery_next);
            mGalleryNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ViewPager clamps indices to the page range, so pressing next on the last
                    // image, or prev on the first, leaves the page unchanged.
                    mMediaImagesPager.setCurrentItem(mMediaImagesPager.getCurrentItem() + 1);
                }
            });
            mGalleryPrev = (ImageView) mView.findViewById(R.id.route_page_gallery_prev);
            mGalleryPrev.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMediaImagesPager.setCurrentItem(mMediaImagesPager.getCurrentItem() - 1);
                }
            });

            mMediaImagesPager = (ViewPager) mView.findViewById(R.id.route_page_images_pager);
            // Gallery images are requested with a max width of 0 and a max height of 200 dp,
            // converted to pixels.
            mMediaImagesPagerAdapter = new ImagesAdapter(getActivity(), 0, Draw.dp(200));
            mMediaImagesPager.setAdapter(mMediaImagesPagerAdapter);
            // Returning false consumes nothing, so swipes still reach the pager's own touch
            // handling.
            mMediaImagesPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            mMediaImagesPager.setOnPageChangeListener(this);

            if (routeInfo != null) {
                loadRouteDetails(routeInfo);
            }
        } else {
            // The cached view may still hang off an earlier parent. It is detached here so the
            // caller can attach it again.
            if (container != null) {
                container.removeView(mView);
            }

            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    public void loadRouteDetails(final RouteInfo routeInfo){
        // Returns without doing anything when detached, because the resources, the dialogs and the
        // profile intents all need the activity.
        if (getActivity() == null){
            return;
        }
        String[] difficulties = getResources().getStringArray(R.array.route_difficulties);
        // getDifficulty() is used directly as an index, so it must lie within the
        // route_difficulties array.
        String difficulty = difficulties[routeInfo.getDifficulty()];

        if(routeInfo.getCategory() != null && routeInfo.getCategory().getName() != null){
            mTypeText.setText(routeInfo.getCategory().getName());
        }

        int lengthType = VRMapDocument.getDocument().getLengthType();
        // The route length is scaled by 1000 before formatting. For example, 2.5 is passed as
        // 2500.0 and written in the unit type the map document holds.
        String length = VRUnits.writeLengthToString(routeInfo.getLength() * 1000.0, lengthType, true);
        mLengthText.setText(length);
        mDifficultyText.setText(difficulty);

        // Zero or a negative price shows "Free". A price of 3 shows "3" and also reveals the
        // credits link.
        String price = "Free";
        if(routeInfo.getPrice() > 0 ){
            price = "" + routeInfo.getPrice();
            mCreditsText.setVisibility(View.VISIBLE);
        }

        mPriceText.setText(price);
        mAuthorText.setText(routeInfo.getAuthor().getFullName());
        mAuthorImage.setImageUrl(routeInfo.getAuthor().picture, true);

        mStarsView.setRating(routeInfo.getRating());
        // The short description is parsed as HTML, so its tags become styled text.
        mDescriptionText.setText(Html.fromHtml(routeInfo.getShortDescription()));

        // The altitude graph loads only for a non-empty URL, capped at the screen's smallest
        // dimension in width.
        if(routeInfo.getAltitudeGraph() != null && routeInfo.getAltitudeGraph().length() >0){
            mAltitudeImage.setImageUrl(routeInfo.getAltitudeGraph(), ScreenUtils.getSmallestSize(), 0);
        }

        // The list is cleared first so that calling this again does not pile up images.
        mMediaImagesPagerAdapter.images.clear();
        // The gallery is only shown when the route has media images. The next arrow starts visible
        // only when there are two or more of them.
        if(routeInfo.getMediaImages() != null && routeInfo.getMediaImages().size() > 0){
            if(routeInfo.getMediaImages().size() > 1){
                mGalleryNext.setVisibility(View.VISIBLE);
            }
            // Duplicate URLs are skipped, and the main image is added last if it is not already
            // present. For example, media [a, b, a] with main image c gives [a, b, c].
            for(String url : routeInfo.getMediaImages()){
                if(!mMediaImagesPagerAdapter.images.contains(url)){
                    mMediaImagesPagerAdapter.images.add(url);
                }
            }
            if(!mMediaImagesPagerAdapter.images.contains(routeInfo.getImage())){
                mMediaImagesPagerAdapter.images.add(routeInfo.getImage());
            }
            mView.findViewById(R.id.media_images_holder).setVisibility(View.VISIBLE);
            // The pager starts on page 0, so the counter starts at "1/N".
            mImagePageCounterText.setText(1 + "/" + mMediaImagesPagerAdapter.getCount());
            // Keeps up to two images on each side of the current one loaded.
            mMediaImagesPager.setOffscreenPageLimit(2);
            // The adapter's list was changed directly, so the pager must be told, or its page
            // count stays stale.
            mMediaImagesPagerAdapter.notifyDataSetChanged();
        }


        // The author row and, further down, the author avatar both open the author's profile page.
        mView.findViewById(R.id.author_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ProfileActivity.createIntent(getActivity(),routeInfo.getAuthor().id, false, routeInfo.getAuthor());
                getActivity().startActivity(intent);
            }
        });

        // The nearby routes block is only built on API 14 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final NearbyGallerySearch nearbyRoutes = NearbyGallerySearch.newInstance((ViewGroup) mView.findViewById(R.id.similar_routes));

            // From API 14 up to API 20, the nearby list view is given a software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nearbyRoutes.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            ((ViewGroup) mView.findViewById(R.id.similar_routes)).addView(nearbyRoutes.itemView);

            // Builds a search group whose pager filters routes to radius 5 around the route's
            // start point. The first page is then loaded.
            Point p = routeInfo.getStartPoint();
            final Group searchGroup = new Group();
            final RoutesGroup searchRoutesGroup = new RoutesGroup(searchGroup);
            GallerySearchPager pager = new GallerySearchPager(((RouteDetailsActivity) getActivity()).getProgressManager());
            searchGroup.setType(Group.Type.search);
            searchRoutesGroup.setPager(pager);
            pager.setFilterRadius(5);
            pager.setFilterPosition(new com.normetia.viewranger.VRLatLonCoordinate(p.latitude, p.longitude));
            nearbyRoutes.bindData(searchRoutesGroup);
            searchRoutesGroup.loadPage(1);
            // Each time the group reports new routes, the adapter is refreshed and the group is
            // bound again.
            searchRoutesGroup.setListener(new RoutesGroup.RouteListener() {

                @Override
                public void routesUpdated() {
                    nearbyRoutes.getAdapter().notifyDataSetChanged();
                    nearbyRoutes.bindData(searchRoutesGroup);
                }
            });
        }

        mAuthorImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ProfileActivity.createIntent(getActivity(),routeInfo.getAuthor().id, false, routeInfo.getAuthor());
                getActivity().startActivity(intent);
            }
        });

    }


    /**
     * Creates one UrlImageView per gallery page on demand, from the images URL list. The list is
     * filled by loadRouteDetails.
     */
    static class ImagesAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        public ArrayList<String> images = new ArrayList<>();
        int mMaxWidth = 0;
        int mMaxHeight = 0;

        public ImagesAdapter(Context context, int maxWidth, int maxHeight) {
            mMaxHeight = maxHeight;
            mMaxWidth = maxWidth;
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            UrlImageView imageView = new UrlImageView(mContext);
            try {
                // If the image view rejects the URL with IllegalArgumentException, the page stays
                // blank instead of crashing.
                imageView.setImageUrl(images.get(position), mMaxWidth, mMaxHeight);
            } catch (IllegalArgumentException e) {
                imageView.setImageBitmap(null);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == ((object));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    @Override
    public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt) {
        super.onScrollChanged(v, l, t, oldl, oldt);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The counter is 1-based: position 2 of 5 images shows "3/5".
        mImagePageCounterText.setText((position + 1) + "/" + mMediaImagesPagerAdapter.getCount());

        // Prev is hidden only on the first image and next only on the last. With a single image,
        // both are hidden.
        if (position > 0){
            mGalleryPrev.setVisibility(View.VISIBLE);
        } else {
            mGalleryPrev.setVisibility(View.GONE);
        }

        if (position < mMediaImagesPagerAdapter.getCount() - 1){
            mGalleryNext.setVisibility(View.VISIBLE);
        } else {
            mGalleryNext.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent is registered again on every resume, and only when it implements
        // FragmentWithPlaceholder.OnScrollListener.
        if(getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener){
            setScrollListener((FragmentWithPlaceholder.OnScrollListener) getParentFragment());
        }
    }
}
