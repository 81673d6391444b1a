/*
 * Drawer panel for a waypoint on a route being navigated. It follows the same flow as the default
 * drawer, but the target must be a VRUserMarkerPoint. update() reads the current navigator: it
 * shows the distance along the waypoint's route from the middle coordinate, rounded to half units
 * for some unit types, plus the distance to the route's end. The distance-to-end row is shown only
 * in landscape.
 */
package com.normetia.viewranger.virtualEye.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.virtualEye.markerdetails.VEMarkerDetailsActivity;

public class VEWaypointDrawer extends VEDrawer {

    private TextView titleText, centerDistanceText, endDistanceText;
    private LinearLayout distanceToEndLayout;
    private UrlImageView iconImage;
    private ImageButton closeButton;
    private View drawerView;

    private VRBaseObject mTarget;

    public VEWaypointDrawer(Context context, ViewGroup root) {
        super(context, root);
        LayoutInflater.from(context).inflate(R.layout.ve_drawer_waypoint, root);

        titleText = (TextView) root.findViewById(R.id.title_text);
        centerDistanceText = (TextView) root.findViewById(R.id.distance_center_text);
        endDistanceText = (TextView) root.findViewById(R.id.distance_end_text);
        iconImage = (UrlImageView) root.findViewById(R.id.icon_image);
        distanceToEndLayout = (LinearLayout) root.findViewById(R.id.distance_to_end_layout);
        closeButton = (ImageButton) root.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Orientation is applied here only for an Activity context; otherwise the row keeps its
        // inflated visibility until setScreenOrientation is called.
        if (context instanceof Activity) {
            Configuration configuration = context.getResources().getConfiguration();
            setScreenOrientation(configuration.orientation);
        }
        drawerView = root.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWaypointBubble(mContext, mTarget);
            }
        });
    }

    @Override
    public void init(VRBaseObject target) {
        mTarget = target;
        // Any target that is not a VRUserMarkerPoint fails this cast with a ClassCastException.
        final VRUserMarkerPoint waypoint = (VRUserMarkerPoint)target;
        final Bitmap bmp1 = new VRBitmapCache().getVRIconAndCache(mContext, waypoint.getIconToDisplay(), ScreenUtils.dpF(18), true, false, true);
        if (bmp1!=null){
            iconImage.setImageBitmap(bmp1);
        }
        titleText.setText(target.getNameWithFallback());

        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(VRCoordinate middleCoord, VRBaseObject target, boolean updateTitle) {

        mTarget = target;
        final VRUserMarkerPoint waypoint = (VRUserMarkerPoint) target;

        final UserSettings settings = UserSettings.getInstance();

        int lengthType = settings.getLengthType();
        @SuppressWarnings("unchecked")
        final INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = NavigatorController.getInstance().getCurrentNavigator();
        // When not navigating, update returns early and all texts keep their previous values.
        if (!currentNavigator.isNavigating()) return;
        final double distToEnd = currentNavigator.getDistanceToFinish();
        // Distance is measured along the waypoint's route to it, not in a straight line as in the
        // default drawer.
        final double len2 = waypoint.getRoute().getStats().getLengthFromPositionToWaypointAlongRouteBlocking(middleCoord, waypoint, true);
        Bitmap bmp = null;
        // Title and icon are reloaded only when the caller asks, not on every distance refresh.
        if (updateTitle) {
            titleText.setText(target.getNameWithFallback());
            bmp = new VRBitmapCache().getVRIconAndCache(mContext, waypoint.getIconToDisplay(), ScreenUtils.dpF(18), true, false, true);
            if (bmp != null){
                iconImage.setImageBitmap(bmp);
            }
        }

        endDistanceText.setText(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), distToEnd, lengthType, true));

        // Element 0 is the converted value and element 1 the unit type code, which picks the
        // abbreviation and whether halves are shown.
        double[] valueAndType = VRUnits.convertMetersToValueAndTypeForLength(len2, UserSettings.getInstance().getLengthType());
        String unit = DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(), (int)valueAndType[1]);
        // round to the nearest half unit
        int scaledValue = (int)Math.round(valueAndType[0]*2);
        // Doubling, rounding and halving keeps a half step in scaledValue: 1.3 becomes 3, giving
        // value 1 with an odd remainder.
        int value = (int)Math.floor(scaledValue / 2.0);
        String fraction = "";
        // The ½ suffix is added only for unit types 3, 4 and 5; for other types 1.3 shows just
        // "1".
        if (valueAndType[1] == 3 || valueAndType[1] == 4 || valueAndType[1] == 5) {
            if (Math.round(scaledValue % 2) == 1) {
                fraction = "½";
            }
        }

        // A zero whole part is dropped when a half follows, so 0.3 shows "½" rather than "0½",
        // while 0.2 shows "0". A six-per-em space separates the number from the unit.
        String distTemp = ((value != 0 || fraction.isEmpty())? String.valueOf(value) : "") + fraction + "\u2006" + unit;
        centerDistanceText.setText(distTemp);
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // Orientations other than landscape and portrait leave the row as it is.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            distanceToEndLayout.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            distanceToEndLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the details screen for the target, with a fade when the context is an Activity.
     */
    private void openWaypointBubble(Context context, VRBaseObject target) {
        Intent bubbleViewIntent = VEMarkerDetailsActivity.createIntent(context, target);
        context.startActivity(bubbleViewIntent);
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

}
