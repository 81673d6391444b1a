/*
 * Shows the details of a user POI in either a full layout or a popup layout, chosen by the "popup"
 * argument. onCreateView inflates the layout, caches its views and reads an optional user
 * position. onStart loads the POI by "poiId" from POIStorage, then looks up its first image tag;
 * only after that are both stored and onPoiLoaded run. onPoiLoaded fills the header image, icon,
 * names, distance, stats and description, and skips every view the inflated layout lacks. A rename
 * made through the editable title is saved and starts a sync.
 */
package com.normetia.viewranger.ui.point_details;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRPOIClassification;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.maps.views.EditableTextView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PointDetailsPoiFragment extends ScrollFragmentWithPlaceholder {

    private VRUserMarkerPoint mPoi;
    EditableTextView mPointsEditName;
    TextView mPointsName;
    TextView mPointsDistance;
    TextView mPointsPosition;
    /**
     * Assigned in the same callback as mPoi, so the two always describe the same POI.
     */
    VRTagField firstImageTag;
    /**
     * Id of the most recent request; replies for any other id are ignored.
     */
    private int mPoiId;
    UrlImageView mHeaderImage;
    ImageView mIcon;

    StatsTable stats;
    VRDescriptionHtmlTextView htmlView;

    /**
     * True when the popup layout was inflated; it controls the header size, the header image and
     * the scroll handling.
     */
    private boolean mPopupLayout = false;
    /**
     * Stays null unless both latitude and longitude arguments are present; while null, the
     * distance text is never set.
     */
    VRCoordinate mUserPos = null;

    public static PointDetailsPoiFragment newInstance(Bundle arguments){
        PointDetailsPoiFragment pointDetailsPoiFragment = new PointDetailsPoiFragment();
        pointDetailsPoiFragment.setArguments(arguments);

        return pointDetailsPoiFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mPopupLayout = getArguments().getBoolean("popup", false);
        if(mPopupLayout) {
            mView = inflater.inflate(R.layout.fragment_pointdetails_poi_popup, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_pointdetails_poi, container, false);
        }
        if(!mPopupLayout) {
            setHeaderSizeResources(R.dimen.localroute_header_placeholder_height, R.dimen.localroute_header_placeholder_height);
        } else {
            // The popup layout has no header placeholder, so both sizes are zero.
            setHeaderSize(0,0);
        }

        if(getArguments().containsKey("userPos_latitude") && getArguments().containsKey("userPos_longitude")) {
            mUserPos = new VRLatLonCoordinate(getArguments().getDouble("userPos_latitude"), getArguments().getDouble("userPos_longitude"));
        }

        mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mScrollView.setScrollViewListener(this);

        View pb = mView.findViewById(R.id.progress_bar);


        // findViewById returns null for ids missing from the inflated layout, which is why
        // onPoiLoaded checks these views before use.
        mHeaderImage = (UrlImageView) mView.findViewById(R.id.headerImage);
        mIcon = (ImageView) mView.findViewById(R.id.icon);
        mPointsEditName = (EditableTextView) mView.findViewById(R.id.editname);
        mPointsName = (TextView) mView.findViewById(R.id.name);
        mPointsDistance = (TextView) mView.findViewById(R.id.distance);
        stats = (StatsTable) mView.findViewById(R.id.extrasTable);
        htmlView = (VRDescriptionHtmlTextView) mView.findViewById(R.id.description);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // fetch data
        loadPoi(getArguments().getInt("poiId"));
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener) {
            setScrollListener((FragmentWithPlaceholder.OnScrollListener)getParentFragment());
        }
    }

    /**
     * Reloads the last requested id, for example after the POI was edited elsewhere.
     */
    public void onObjectUpdated() {
        loadPoi(mPoiId);
    }

    private void loadPoi(int id) {
        // Set before the request so the callback can drop stale replies: if ids 5 and then 7 are
        // requested, the reply for 5 fails mPoiId == poi.getPOIID() and is ignored.
        mPoiId = id;
                POIStorage.getInstance().loadPoi(mPoiId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRUserMarkerPoint>() {
                    @Override
                    public void call(final VRUserMarkerPoint poi) {
                        if (poi != null && mPoiId == poi.getPOIID()) {
                            // The POI is shown only once the image lookup emits, so a new POI is
                            // never paired with an old image tag.
                            WeirdMLUtils.getFirstImage(poi, 400, 300).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRTagField>() {
                                @Override
                                public void call(VRTagField vrTagField) {

                                    firstImageTag = vrTagField;
                                    mPoi = poi;
                                    onPoiLoaded();
                                }
                            });
                        }
                    }
                });
    }

    public void onPoiLoaded() {
        // The reply may arrive after the fragment was detached, when getContext, getResources and
        // getString are no longer usable.
        if(!isAdded()) return;
        if(mPoi != null) {

            if(mPopupLayout) {
                if (firstImageTag != null) {
                    // Caps the image at two fifths of the root view's height; for example, a 1000
                    // px view allows 400 px.
                    mHeaderImage.setMaxHeight(mView.getHeight() * 2 / 5);
                    mHeaderImage.setVisibility(View.VISIBLE);
                    String url = firstImageTag.getImageUrl(ScreenUtils.getSmallestSize(), 0);
                    mHeaderImage.setImageUrl(url);
                } else {
                    mHeaderImage.setVisibility(View.GONE);
                }
            }

            if (mIcon != null) {
                String iconName = mPoi.getIconName();
                Bitmap icon = new VRBitmapCache().getVRIconAndCache(getContext(), iconName, ScreenUtils.dpF(25f), false, false, true);
                if (icon != null) {
                    mIcon.setImageBitmap(icon);
                }
            }

            if (mPointsEditName != null) {
                mPointsEditName.setText(mPoi.getName());
                // The listener is replaced on every load. A rename updates the name and stamps the
                // modification time in milliseconds before saving, so the saved record carries the
                // new time when the sync starts.
                mPointsEditName.setOnTitleChangedListener(new EditableTextView.OnTitleChanged() {
                    @Override
                    public void onChange(String newName) {
                        mPoi.setName(newName);
                        mPoi.setLocallyModified(System.currentTimeMillis());
                        POIStorage.getInstance().save(mPoi);
                        SyncManager.syncModules(false, 2);
                    }
                });
            }

            if (mPointsName != null) {
                mPointsName.setText(mPoi.getName());
            }

            if(mPointsPosition != null) {
                String pos = "?";
                final VRIntegerPoint centerPt = mPoi.getCenterPoint();
                if (centerPt != null)
                    pos = VRUnits.writeCoordinatesToString(
                            centerPt.x,
                            centerPt.y,
                            UserSettings.getInstance().getUnitType(),
                            true);
                mPointsPosition.setText(pos);
            }

            // This distance is measured from the user position passed in the arguments, while the
            // stats table measures from the map centre.
            if(mUserPos != null && mPointsDistance != null) {

                String distance = "?";
                if (mPoi.getCoordinate() != null) {
                    // The POI itself is passed as the target coordinate; a negative result leaves
                    // "?".
                    double dist = mUserPos.distanceTo(mPoi);
                    if (dist >= 0)
                        distance = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), dist, UserSettings.getInstance().getLengthType(), true);
                }
                mPointsDistance.setText(distance);
            }

            // Stats
            if(stats != null) {
                showStats(mPoi);
            }

            showDescription(mPoi);
        }

    }

    private void showDescription(VRUserMarkerPoint poi){
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        // A null or empty description hides both the text view and the divider line2.
        if(poi.getDescription() == null || poi.getDescription().equalsIgnoreCase("")) {
            htmlView.setVisibility(View.GONE);
            mView.findViewById(R.id.line2).setVisibility(View.GONE);


        } else {
            htmlView.showBaseObject(poi, displaymetrics.widthPixels - ScreenUtils.dp(16f), null, mPopupLayout);

        }
    }

    private void showStats(VRUserMarkerPoint poi) {

        stats.clear();
        stats.setColumns(1);

        // "-" is shown when no classification is loaded or the category id is unknown to it.
        String category = "-";
        if (VRPOIClassification.getClassification() != null
                && VRPOIClassification.getClassification().getCategory(poi.getCategory()) != null) {
            category = VRPOIClassification.getClassification().getCategory(poi.getCategory()).getName();
        }

        stats.add(getString(R.string.pointStats_category), category);

        // Position
        String pos = "?";
        VRIntegerPoint centerPt = poi.getCenterPoint();
        if (centerPt != null)
            pos = VRUnits.writeCoordinatesToString(
                    centerPt.x,
                    centerPt.y,
                    UserSettings.getInstance().getUnitType(),
                    true);
        stats.add(getString(R.string.pointStats_position), pos);

        // Distance from map centre
        VRMapView map = VRMapView.getVRMapView();
        VRCoordinate coord = null;
        if (map != null)
            coord = map.getCenterCoordinate();
        String distance = "?";
        if (coord != null) {
            VRCoordinate pointCoord = poi.getCoordinate();
            double dist = pointCoord != null ? coord.distanceTo(pointCoord) : -1;
            if (dist >= 0)
                distance = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), dist, UserSettings.getInstance().getLengthType(), true);
        }
        stats.add(getString(R.string.pointStats_mapCenterDistance), distance);

        // Created
        stats.add(getString(R.string.pointStats_createdDateTime),
                DateFormat.getDateTimeInstance()
                        .format(new Date(poi.getCreateTime())));

        String visibility = getString(poi.isHidden() ? R.string.pointStats_visibility_hidden : R.string.pointStats_visibility_visible);
        stats.add(getString(R.string.pointStats_visibility), visibility);

        // Called once, after all rows have been added.
        stats.update();

    }

    @Override
    public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
        super.onScrollChanged(scrollView, l, t, oldl, oldt);

        // Runs only for the popup layout. setZ needs API 21, so older devices skip the sticky
        // header.
        if(mPopupLayout) {
            if((Build.VERSION.SDK_INT >= 21) && (mHeaderImage != null)) {
                View header = mView.findViewById(R.id.header);
                header.setZ(0.1f);
                // The header stays in place until the scroll passes the image height, then shifts
                // by the excess so it sticks to the top; for example, with a 300 px image, scrollY
                // 450 gives a translation of 150 and scrollY 200 gives 0.
                header.setTranslationY(Math.max(0, mScrollView.getScrollY() - mHeaderImage.getHeight()));
            }
        }
    }
}
