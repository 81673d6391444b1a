/*
 * Wear screen that loads a stored route by the id in its intent and shows the route's name, header
 * image and total length. The load runs asynchronously, and its result is delivered on the main
 * thread before update fills the views. The start button hands the loaded route to the shared
 * provider's untethered navigator and closes the screen. Before the route has arrived, it shows an
 * error toast instead. Entering ambient mode also closes the screen.
 */
package com.normetia.viewranger.android.route_details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.route_storage.PersistedRoutes;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.views.WearUrlImageView;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteDetailsActivity extends VRAbstractWearableActivity
{

    /**
     * Stays null until the route load delivers; both update and the start button check it.
     */
    RouteWaypoints mRouteWaypoints = null;
    TextView mObjectName;
    WearUrlImageView mObjectImage;
    TextView mObjectDistance;
    TextView mObjectDistance_unit;
    View mStartButton;

    /**
     * The "mapObjectId" extra key must match the one onCreate reads, or no route is loaded.
     */
    public static Intent createIntent(Context context, String mapObjectID) {
        Intent intent = new Intent(context, RouteDetailsActivity.class);
        intent.putExtra("mapObjectId", mapObjectID);
        return intent;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_details_activity);
        setAmbientEnabled();

        mObjectName = (TextView) findViewById(R.id.mapobject_name);
        mObjectDistance = (TextView) findViewById(R.id.mapobject_distance);
        mObjectDistance_unit = (TextView) findViewById(R.id.mapobject_distance_unit);
        mObjectImage = (WearUrlImageView) findViewById(R.id.mapobject_image);

        mStartButton = findViewById( R.id.startButton );

        // The spacer is hidden on round screens and shown on square ones.
        if( getApplicationContext().getResources().getConfiguration().isScreenRound() ) {
            findViewById(android.support.wearable.R.id.spacer).setVisibility(View.INVISIBLE);
        } else {
            findViewById(android.support.wearable.R.id.spacer).setVisibility(View.VISIBLE);
        }

        if( getIntent().hasExtra( "mapObjectId" ) ) {

            // Results are moved to the main thread because update writes to views.
            PersistedRoutes.getInstance().loadRoute( getIntent().getStringExtra( "mapObjectId" ) )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( new Action1<RouteWaypoints>() {
                        @Override
                        public void call(RouteWaypoints routeWaypoints) {

                            mRouteWaypoints = routeWaypoints;

                            update();
                        }
                    } );
        }

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps that arrive after finish() has been called are ignored.
                if( isFinishing() ) {
                    return;
                }

                WearNavigatorProvider navigatorProvider = WearNavigatorProvider.getInstance();

                if( mRouteWaypoints != null ) {

                    // updateCurrentNavigator runs after navigateAlong so the provider re-checks
                    // the untethered navigator's isNavigating and switches to it if it now reports
                    // navigating.
                    navigatorProvider.getUntetheredNavigator().navigateAlong(mRouteWaypoints);

                    navigatorProvider.updateCurrentNavigator();

                    finish();
                } else {
                    Toast.makeText(view.getContext(), "Error: couldn't load route", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void update() {

        if( mRouteWaypoints == null ) {
            return;
        }

        Route route = mRouteWaypoints.getRoute();

        mObjectName.setText(route.getName());

        mObjectImage.setImageUrl(route.getHeaderImage());

        // Total length is measured from waypoint 0 to the last index, then formatted in the user's
        // unit and split into a value and a unit label for the two text views.
        Pair<String, String> value = DistanceFormatter.writeLengthToValueUnitPair( this, mRouteWaypoints.getLengthBetween(0, mRouteWaypoints.lastIndex()), UserConfig.getLengthUnit(), false);

        mObjectDistance.setText(value.first);
        mObjectDistance_unit.setText(value.second);
        mObjectDistance_unit.setAllCaps(UserConfig.getLengthUnit() == 1 ? true : false);
    }

    @Override
    public void onEnterAmbient( Bundle ambientDetails )
    {
        // Entering ambient closes this screen rather than showing an ambient version of it.
        finish();
        super.onEnterAmbient( ambientDetails );
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        return null;
    }
}
