/*
 * Shows the details of a point, buddy, route waypoint or map annotation in a dimmed popup that
 * hosts a PointDetailsFragment. Callers build the launch Intent with one of the static factories,
 * which put the object's identifiers into extras. The factories also set static layout flags that
 * onCreate reads later to pick the popup height, so the Intent should be built right before its
 * launch, and the last one built decides the height. onCreate hands the fragment a copy of the
 * extras marked as a popup, and a static flag records that the screen was created.
 */
package com.normetia.viewranger.virtualEye.markerdetails;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.point_details.PointDetailsFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VEMarkerDetailsActivity extends BaseActivity {

    /**
     * Set to true in onCreate and back to false by setOpen.
     */
    private static boolean mIsOpen = false;

    PointDetailsFragment mFragment;
    static int width;
    /**
     * Shared by all instances: wrappedPopup asks for the short height and wrapHeight for the
     * medium one, while both false means full height.
     */
    static boolean wrappedPopup;
    static boolean wrapHeight;

    public static Intent createIntent(Context context, VRBaseObject object) {
        final Intent ret;

        // A description that is null or empty makes the popup small.
        if (object instanceof VRUserMarkerPoint && object.getRoute() == null) {
            ret = createIntentForPoi(context, object.getPOIID(),
                    !(object.getDescription() != null && object.getDescription().length() > 0));
        } else if (object instanceof VRUserMarkerPoint && object.getRoute() != null) {
            // A waypoint is identified by its route's id plus its position within that route.
            int index = object.getRoute().getIndex((VRUserMarkerPoint) object);
            ret = createIntentForRouteWaypoint(context, object.getRoute().getPOIID(), index, !(object.getDescription() != null && object.getDescription().length() > 0));
        } else if (object instanceof VRBuddy) {
            ret = createIntentForBuddy(context, ((VRBuddy) object).getId());
        } else if (object instanceof VRMapAnnotation) {
            VRMapAnnotation mapAnnotation = (VRMapAnnotation) object;
            ret = createIntentForMapAnnotation(context, mapAnnotation.getServerId(), mapAnnotation.getTileName());
        } else {
            // Other object kinds give null, so callers get no Intent for them.
            ret = null;
        }
        return ret;
    }

    public static Intent createIntentForPoi(Context context, int poiId, boolean small) {
        Intent ret;
        ret = new Intent(context, VEMarkerDetailsActivity.class);
        ret.putExtra("poiId", poiId);
        ret.putExtra("type", "poi");
        // The user's position is attached only when a recent fix exists and is valid; otherwise
        // the extras leave it out.
        VRGPSPosition pos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1L);
        if (pos != null && pos.isValid()) {
            VRCoordinate coord = pos.getCoordinate();
            ret.putExtra("userPos_latitude", coord.getLatitude());
            ret.putExtra("userPos_longitude", coord.getLongitude());
        }

        wrappedPopup = small;
        wrapHeight = false;

        return ret;
    }

    public static Intent createIntentForBuddy(Context context, int buddyId) {
        Intent ret;
        ret = new Intent(context, VEMarkerDetailsActivity.class);
        ret.putExtra("buddyId", buddyId);
        ret.putExtra("type", "buddy");

        // Buddy details use the medium wrapped height rather than the small popup.
        wrappedPopup = false;
        wrapHeight = true;

        return ret;
    }

    public static Intent createIntentForRouteWaypoint(Context context, int routeId, int wayPointIndex, boolean small) {
        Intent ret;
        ret = new Intent(context, VEMarkerDetailsActivity.class);
        ret.putExtra("type", "routewp");
        ret.putExtra("routeId", routeId);
        ret.putExtra("wpIndex", wayPointIndex);

        wrappedPopup = small;
        wrapHeight = false;

        return ret;
    }

    public static Intent createIntentForMapAnnotation(Context context, String serverId, String tileName) {
        Intent ret = new Intent(context, VEMarkerDetailsActivity.class);
        ret.putExtra("type", "mapannotation");
        ret.putExtra("serverId", serverId);
        ret.putExtra("tileName", tileName);

        // Map annotations always open at full height.
        wrappedPopup = false;
        wrapHeight = false;
        return ret;
    }

    public static boolean isOpen() {
        return mIsOpen;
    }

    public static void setOpen() {
        // Clears the open flag, and isOpen then reports false until the next onCreate.
        mIsOpen = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsOpen = true;

        setContentView(R.layout.activity_ve_point_details);

        // Dims the screen behind the popup to half strength.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // A tap outside the content closes the popup.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (mFragment == null) {
            // Works on a copy, so adding popup leaves the launching Intent's extras unchanged.
            Bundle args = (Bundle) (getIntent().getExtras().clone());
            args.putBoolean("popup", true);

            mFragment = PointDetailsFragment.newInstance(args);

            // Width is the smallest screen side minus 16 dp on each side, capped at 400 dp: a 360
            // dp side gives 328 dp.
            width = Math.min(ScreenUtils.getSmallestSize() - ScreenUtils.dp(16) * 2, ScreenUtils.dp(400));
            int height;
            // Full popups lose 32 dp per side and stop at 460 dp, small ones stop at 83 dp, and
            // buddy popups stop at 160 dp; wrappedPopup wins when both flags are set.
            if (!wrapHeight && !wrappedPopup) {
                height = Math.min(ScreenUtils.getSmallestSize() - ScreenUtils.dp(32) * 2, ScreenUtils.dp(460));
            } else if (wrappedPopup) {
                height = Math.min(ScreenUtils.getSmallestSize() - ScreenUtils.dp(16) * 2, ScreenUtils.dp(83));
            } else {
                height = Math.min(ScreenUtils.getSmallestSize() - ScreenUtils.dp(16) * 2, ScreenUtils.dp(160));
            }
            FrameLayout view = (FrameLayout) findViewById(R.id.content);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);

            // After recreation the fragment manager restores the earlier fragment, so adding only
            // on a fresh start avoids a second copy.
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.content, mFragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that a fade replaces the closing animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
