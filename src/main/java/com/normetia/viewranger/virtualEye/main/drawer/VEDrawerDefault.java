/*
 * Drawer panel for a generic map object. The constructor inflates the layout into the root, wires
 * the close button to dismiss() and a tap on the panel to the marker details screen. init() shows
 * the target's icon and name and makes the root visible, and update() refreshes the distance from
 * the screen's middle coordinate to the target. mTarget is set by both init() and update(), so a
 * tap opens whichever target was passed last.
 */
package com.normetia.viewranger.virtualEye.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.virtualEye.markerdetails.VEMarkerDetailsActivity;

public class VEDrawerDefault extends VEDrawer {

    private TextView titleText, centerDistanceText;
    private UrlImageView iconImage;
    private ImageButton closeButton;
    private View drawerView;

    private VRBaseObject mTarget;

    public VEDrawerDefault(Context context, ViewGroup root) {
        super(context, root);
        // Inflating with root as parent attaches the views to it, which is why the lookups below
        // search root.
        LayoutInflater.from(context).inflate(R.layout.ve_drawer_default, root);

        titleText = (TextView) root.findViewById(R.id.title_text);
        centerDistanceText = (TextView) root.findViewById(R.id.distance_center_text);
        iconImage = (UrlImageView) root.findViewById(R.id.icon_image);
        closeButton = (ImageButton) root.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        drawerView = root.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mTarget when tapped, not when the listener is created, so it follows later
                // init() and update() calls.
                openBubbleView(mContext, mTarget);
            }
        });
    }

    @Override
    public void init(VRBaseObject target) {
        mTarget = target;
        // Icon is fetched through the bitmap cache at 25dp; when no bitmap comes back, the
        // previous image stays.
        Bitmap bmp = new VRBitmapCache().getVRIconAndCache(mContext, mTarget.getIconName(), ScreenUtils.dpF(25), false, false, true);
        if (bmp != null) {
            iconImage.setImageBitmap(bmp);
        }
        titleText.setText(target.getName());

        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(VRCoordinate middleCoord, VRBaseObject target, boolean updateTitle) {

        mTarget = target;
        final UserSettings settings = UserSettings.getInstance();

        int lengthType = settings.getLengthType();
        // Straight-line distance in metres, formatted in the user's chosen length unit.
        final double len2 = middleCoord.distanceTo(target.getCoordinate());

        centerDistanceText.setText(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), len2, lengthType, true));

    }

    private void openBubbleView(Context context, VRBaseObject target) {
        Intent bubbleViewIntent = VEMarkerDetailsActivity.createIntent(context, target);
        context.startActivity(bubbleViewIntent);
        // The fade transition can only be overridden when the context is an Activity.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

}
