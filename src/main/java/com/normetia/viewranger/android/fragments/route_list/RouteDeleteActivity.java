/*
 * Shows a confirmation screen for deleting one saved route, whose id arrives as the "routeId"
 * intent extra built by createIntent. The second button deletes the route through PersistedRoutes
 * and closes once the result comes back on the main thread; if deletion reports failure, it shows
 * an error toast first. The first button dismisses the navigator's off-route alarm and closes.
 * Entering ambient mode also closes the screen.
 */
package com.normetia.viewranger.android.fragments.route_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.route_storage.PersistedRoutes;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteDeleteActivity extends VRAbstractWearableActivity {

    private String mRouteId = null;

    /**
     * Builds the launch intent; onCreate reads the id back under the same "routeId" key, so the
     * two keys must stay in step.
     */
    public static Intent createIntent(Context context, String routeId) {
        Intent intent = new Intent(context, RouteDeleteActivity.class);
        intent.putExtra("routeId", routeId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_route_wear);
        setAmbientEnabled();

        // Without the extra there is no route to act on, so the activity finishes.
        if (getIntent().hasExtra("routeId")) {
            mRouteId = getIntent().getStringExtra("routeId");
        } else {
            finish();
        }

        findViewById(R.id.second_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs through the PersistedRoutes observable, and observeOn moves the
                // Boolean result to the main thread so the toast and finish() run on the UI
                // thread.
                PersistedRoutes.getInstance().deleteRoute(mRouteId).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean success) {
                                // Both outcomes close the screen; only a false result adds the
                                // generic error toast.
                                if (success) {
                                    finish();
                                } else {
                                    Toast.makeText(RouteDeleteActivity.this,
                                            com.normetia.viewranger.utilsandroid.R.string.errorcontent_unknownError,
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
            }
        });

        findViewById(R.id.first_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WearNavigatorProvider.getInstance().dismissOffRouteAlarm();
                finish();
            }
        });
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // The confirmation is not kept while the device is in ambient mode; the activity closes
        // instead.
        finish();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
