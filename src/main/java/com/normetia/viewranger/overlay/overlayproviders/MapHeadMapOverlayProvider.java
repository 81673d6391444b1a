/*
 * Turns a list of RouteInfo into RouteMapHead objects shown as selectable map items. When one is
 * selected, it logs an analytics event and opens that route through IntentHelper. The collection
 * is built once in the constructor, so updateObjects has nothing to do.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import android.content.Context;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.RouteMapHead;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.ui.utils.IntentHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MapHeadMapOverlayProvider extends AbstractMapOverlayProvider {

    private Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<>();
    private Context mContext;
    private VRMapView mMapView;


    public MapHeadMapOverlayProvider(Context context, VRMapView mapView, ArrayList<RouteInfo> routes) {
        mContext = context;
        mMapView = mapView;
        // The routes list must be non-null. It is walked from last to first, so the queue holds
        // the heads in reverse list order. Null entries and routes without a start point are
        // skipped.
        for (int i = routes.size() - 1; i >= 0; i--) {
            RouteInfo routeInfo = routes.get(i);
            if (routeInfo != null) {
                if (routeInfo.getStartPoint() != null) {
                    // Each head is given this provider, which is how it can reach getMapView.
                    RouteMapHead mapHead = new RouteMapHead(routeInfo, this);
                    mObjects.add(mapHead);
                }
            }
        }
    }

    @Override
    public void updateObjects(VRCoordinateRect rect, boolean replaceAll) {
        // not needed here
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }
    @Override
    public void onObjectSelected(VRBaseObject object){
        // Selections of any other object type are ignored.
        if (!(object instanceof RouteMapHead)) {
            return;
        }
        // The route id is used both as the analytics label value and as the route to show.
        RouteInfo routeInfo = ((RouteMapHead) object).getRouteInfo();
        Analytics.logEvent(Analytics.Category.Map, Analytics.Action.Press, "Route Head", routeInfo.getId(), null);
        IntentHelper.showRoute(mContext, routeInfo.getId());
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
        // not needed here
    }

    public VRMapView getMapView(){
        return mMapView;
    }
}
