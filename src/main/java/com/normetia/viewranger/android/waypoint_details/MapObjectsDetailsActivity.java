/*
 * Shows the name and description of the waypoint or route that matches a map object ID passed in
 * the intent. createIntent stores the ID; onCreate looks it up in the current navigator's
 * navigation object, checking the route's navigation targets first and then the route itself,
 * comparing IDs without regard to case. When nothing matches, or the navigation object is not a
 * RouteWaypoints, the views keep their layout contents. Entering ambient mode closes the screen.
 */
package com.normetia.viewranger.android.waypoint_details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.TranslateUtils;
import com.normetia.viewranger.android.views.WearHtmlTextView;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;

public class MapObjectsDetailsActivity extends VRAbstractWearableActivity {

    TextView mObjectName;
    WearHtmlTextView mObjectDesc;

    public static Intent createIntent(Context context, String mapObjectId) {

        Intent wpDetailsIntent = new Intent(context, MapObjectsDetailsActivity.class);

        // The extra key must match the one onCreate reads.
        wpDetailsIntent.putExtra("mapObjectId", mapObjectId);
        return wpDetailsIntent;
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapobject_details);
        setAmbientEnabled();

        mObjectName = (TextView) findViewById(R.id.object_name);
        mObjectDesc = (WearHtmlTextView) findViewById(R.id.object_desc);
        mObjectDesc.setLinksClickable(false);

        if (getIntent().hasExtra("mapObjectId")) {
            String mapObjectId = getIntent().getStringExtra("mapObjectId");

            if (mapObjectId != null) {
                // Only a RouteWaypoints navigation object is searched; any other type leaves the
                // name and description untouched.
                MapObject navigationObject = WearNavigatorProvider.getInstance().getNavigator().getNavigationObject();
                if (navigationObject instanceof RouteWaypoints) {
                    RouteWaypoints routeWaypoints = (RouteWaypoints) navigationObject;
                    // The loop does not stop at a match, so if several waypoints share the ID, the
                    // last one's text is shown.
                    for (RouteWaypoint waypoint : routeWaypoints.getNavigationTargets()) {
                        if (waypoint.getMapObjectId().equalsIgnoreCase(mapObjectId)) {
                            mObjectName.setText(TranslateUtils.getWaypointName(this, routeWaypoints, waypoint, false));
                            mObjectDesc.setHtmlFromString(waypoint.getDescription(), null);
                        }
                    }

                    Route route = routeWaypoints.getRoute();
                    // Checked after the waypoints, so a route with the same ID overrides any
                    // waypoint text.
                    if (route.getMapObjectId().equalsIgnoreCase(mapObjectId)) {
                        mObjectName.setText(route.getName());
                        mObjectDesc.setHtmlFromString(route.getDescription(), null);
                    }
                }
            }
        }
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // finish is called before the superclass handles the event, so the activity closes rather
        // than rendering in ambient mode.
        finish();
        super.onEnterAmbient(ambientDetails);
    }
}
