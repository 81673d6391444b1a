/*
 * Shows the details of one map annotation (label): it fetches the annotation by tile name and
 * server id, then fills a description view and a one-column stats table with its position and its
 * distance from the map centre. onStart reads both ids from the arguments and calls load, which
 * caches them so onObjectUpdated can repeat the same fetch later. The result arrives on the main
 * thread, is kept in mLabel, and onLoaded renders it only while the fragment is still attached.
 */
package com.normetia.viewranger.ui.point_details;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PointDetailsMapAnnotationFragment extends ScrollFragmentWithPlaceholder {

    private VRMapAnnotation mLabel;
    private String mTileName;
    private String mServerId;

    /**
     * Both keys go into the argument bundle so onStart can read them back, including after the
     * fragment is recreated from saved state.
     */
    public static PointDetailsMapAnnotationFragment newInstance(String serverId, String tileName){
        PointDetailsMapAnnotationFragment fragment = new PointDetailsMapAnnotationFragment();
        Bundle args = new Bundle();

        args.putString("tileName", tileName);
        args.putString("serverId", serverId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pointdetails_mapannotation, container, false);
        setHeaderSizeResources(R.dimen.localroute_header_placeholder_height,R.dimen.localroute_header_placeholder_height);
        mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The fragment itself receives scroll changes, so the placeholder base class can react to
        // them.
        mScrollView.setScrollViewListener(this);

        View pb = mView.findViewById(R.id.progress_bar);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading runs on every start, so coming back to the fragment refreshes the label.
        String serverId = getArguments().getString("serverId");
        load(getArguments().getString("tileName"), serverId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a parent that implements OnScrollListener is registered; any other parent gets no
        // scroll callbacks.
        if(getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener) {
            setScrollListener((FragmentWithPlaceholder.OnScrollListener)getParentFragment());
        }
    }

    /**
     * Repeats the last fetch with the cached ids; before load has run, both ids are still null and
     * are passed on as null.
     */
    public void onObjectUpdated() {
        load(mTileName, mServerId);
    }

    private void load(String tileName, String serverId){
        // The ids are cached before the request so that onObjectUpdated can re-issue it.
        mServerId = serverId;
        mTileName = tileName;

        // observeOn moves the result to the main thread, because the callback touches views
        // through onLoaded.
        LabelProvider.getInstance().getSingleItem(tileName, serverId, null).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRMapAnnotation>() {
                    @Override
                    public void call(VRMapAnnotation vrMapAnnotation) {
                        mLabel = vrMapAnnotation;
                        onLoaded();
                    }
                });

    }

    private void onLoaded(){
        // The result can arrive after the fragment was detached; without this guard getResources
        // and the view lookups below would run on a detached fragment.
        if(!isAdded()) return;

        mView.findViewById(R.id.titleedit).setVisibility(View.GONE);

        showDescription();
        showStats();
    }

    private void showDescription(){
        VRDescriptionHtmlTextView vrDescriptionHtmlTextView = (VRDescriptionHtmlTextView) mView.findViewById(R.id.description);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Subtracts the padding from the screen width; for example, a 1080 px screen where
        // ScreenUtils.dp(16f) returns 48 gives 1032.
        int width = displaymetrics.widthPixels - ScreenUtils.dp(16f);

        // A progress view is passed only while the description is still empty, which is the first
        // load; on a reload after an update, null is passed.
        vrDescriptionHtmlTextView.showBaseObject(mLabel, width, true, vrDescriptionHtmlTextView.getText().length() == 0 ? mView.findViewById(R.id.progress) : null);
        
    }

    private void showStats() {

        Context c = mView.getContext();

        StatsTable statsTable = (StatsTable) mView.findViewById(R.id.statstable);
        // The table is cleared first so that a reload does not append duplicate rows.
        statsTable.clear();
        statsTable.setColumns(1);

        // Position
        String pos = "?";
        VRIntegerPoint centerPt = mLabel.getCenterPoint();
        // Without a centre point, the position stays "?".
        if (centerPt != null)
            pos = VRUnits.writeCoordinatesToString(
                    centerPt.x,
                    centerPt.y,
                    UserSettings.getInstance().getUnitType(),
                    true);

        statsTable.add(c.getString(R.string.pointStats_position), pos);

        // Distance from map centre
        VRMapView mapView = VRMapView.getVRMapView();
        VRCoordinate coord = null;
        // With no map view or no centre coordinate, the distance stays "?".
        if (mapView != null)
            coord = mapView.getCenterCoordinate();
        String distance = "?";
        if (coord != null) {
            VRCoordinate pointCoord = mLabel.getCoordinate();
            // -1 marks a label without a coordinate, and the dist >= 0 test then skips formatting.
            double dist = pointCoord != null ? coord.distanceTo(pointCoord) : -1;
            if (dist >= 0)
                distance = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), dist, UserSettings.getInstance().getLengthType(), true);
        }
        statsTable.add(c.getString(R.string.pointStats_mapCenterDistance), distance);

        // Called once, after all rows have been added.
        statsTable.update();
    }
}
