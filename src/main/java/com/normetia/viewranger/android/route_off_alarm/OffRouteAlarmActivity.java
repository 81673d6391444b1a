/*
 * Shows a wearable alarm screen for being off route, and closes it once the navigator's off-route
 * alarm controller reports being back on route. Both buttons dismiss the alarm: one opens the main
 * activity and the other just finishes this screen. Ambient mode swaps the controls for a black
 * background with the root container, and leaving ambient restores them. The on-route check runs
 * on resume, on each ambient update and on ambient exit, and onDestroy dismisses the alarm
 * unconditionally.
 */
package com.normetia.viewranger.android.route_off_alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.main.MainActivity;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;

public class OffRouteAlarmActivity extends VRAbstractWearableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_alarm_off_route);
        // Enabling ambient support keeps the activity visible when the watch dims, which is what
        // makes the ambient callbacks below fire.
        setAmbientEnabled();

        // On round screens the title is made INVISIBLE, so it keeps its space in the layout, and
        // on square screens it is shown.
        boolean round = getApplicationContext().getResources().getConfiguration().isScreenRound();
        if (round)
            findViewById(R.id.layout_title).setVisibility( View.INVISIBLE );
        else
            findViewById(R.id.layout_title).setVisibility( View.VISIBLE);

        findViewById(R.id.button_find_route_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alarm is dismissed before the main activity starts, but this activity is not
                // finished here, so onDestroy will dismiss it a second time later.
                WearNavigatorProvider.getInstance().dismissOffRouteAlarm();
                Intent i = MainActivity.createIntent( getApplicationContext(), 8L );
                startActivity(i);
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WearNavigatorProvider.getInstance().dismissOffRouteAlarm();
                finish();
            }
        });
    }
    
    @Override
    public void onEnterAmbient( Bundle ambientDetails ){
        super.onEnterAmbient( ambientDetails );
        // The ambient layout keeps the background black, shows the root container and hides every
        // interactive row and button.
        findViewById( R.id.activity_alarm_off_route ).setBackgroundColor( this.getColor( android.support.wearable.R.color.black ) );
        findViewById( R.id.root_container ).setVisibility( View.VISIBLE );
        findViewById( R.id.layout_row_screen_name ).setVisibility( View.GONE );
        findViewById( R.id.button_find_route_data ).setVisibility( View.GONE );
        findViewById( R.id.button_cancel ).setVisibility( View.GONE );
        findViewById( R.id.button_settings ).setVisibility( View.GONE );
        // layout_title is the only view checked for null before use; the other views are used
        // directly.
        if ( findViewById(R.id.layout_title) != null )
            findViewById(R.id.layout_title).setVisibility( View.GONE );
    }

    @Override
    public void onExitAmbient(){
        super.onExitAmbient();
        findViewById( R.id.activity_alarm_off_route ).setBackgroundColor( this.getColor( R.color.color_key_background_highlighted ) );
        findViewById( R.id.root_container ).setVisibility( View.GONE );
        findViewById( R.id.layout_row_screen_name ).setVisibility( View.VISIBLE );
        findViewById( R.id.button_find_route_data ).setVisibility( View.VISIBLE );
        findViewById( R.id.button_cancel ).setVisibility( View.VISIBLE );
        findViewById( R.id.button_settings ).setVisibility( View.VISIBLE );
        if ( findViewById(R.id.layout_title) != null )
            findViewById(R.id.layout_title).setVisibility( View.VISIBLE );
        // Leaving ambient after the route has been regained closes the alarm instead of showing
        // its controls again.
        if ( WearNavigatorProvider.getInstance().getOffRouteAlarmController().isOnRoute() )
            finish();
    }
    
    @Override
    public void onUpdateAmbient(){
        super.onUpdateAmbient();
        // Checking on every ambient update lets the screen close while still dimmed once the user
        // is back on route.
        if ( WearNavigatorProvider.getInstance().getOffRouteAlarmController().isOnRoute() )
            finish();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming after the route has been regained closes the screen straight away.
        if ( WearNavigatorProvider.getInstance().getOffRouteAlarmController().isOnRoute() )
            finish();
    }
    
    @Override
    public void onDestroy() {
        // The alarm is dismissed before super.onDestroy on every exit path, including after a
        // button has already dismissed it.
        WearNavigatorProvider.getInstance().dismissOffRouteAlarm();
        super.onDestroy();
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        // This screen reports no screen data status.
        return null;
    }
}
