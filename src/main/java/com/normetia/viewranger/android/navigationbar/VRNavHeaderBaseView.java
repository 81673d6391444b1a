/*
 * Navigation bar header inflated from navibar_header: it shows the previous and next waypoint
 * text, the distance text, optional images on either side and a right-hand area. The right-hand
 * area has two containers, one shown while navigating and one shown when the destination is
 * reached. showRightViewAsDestinationReached keeps exactly one of the two visible, and
 * setOnclickListenerRight gives both the same listener, so a tap behaves the same in either state.
 * setNavigationArrowAsRightView fills the navigating container with a navigation arrow.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.map.VRNaviArrowView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRNavHeaderBaseView extends FrameLayout {
    public static int MOD_PRIMARY = 0;
    public static int MOD_SECONDARY = 1;

    TextView mPrevWpText;
    TextView mNextWpText;
    TextView mDistanceText;
    VRImageView mLeftImage;
    VRImageView mRightImage;
    public VRNaviArrowView mNaviArrow;

    /**
     * Bound to the context's main looper, so anything posted through it runs on the UI thread.
     */
    Handler mHandler = null;

    public VRNavHeaderBaseView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.navibar_header, this, true);

        mPrevWpText = (TextView) findViewById(R.id.navibar_prevwp_text);
        mNextWpText = (TextView) findViewById(R.id.navibar_nextwp_text);
        mDistanceText = (TextView) findViewById(R.id.navibar_distance_text);
        mLeftImage = (VRImageView) findViewById(R.id.navibar_image_left);
        mRightImage = (VRImageView) findViewById(R.id.navibar_image_right);

        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * The view is added to the navigating container without removing what is already there, so
     * each call adds one more child. It fills the container, inset by iconPadding on all four
     * sides.
     */
    public void setRightView(View rightView, int iconPadding) {
        RelativeLayout rightViewContainer = (RelativeLayout) findViewById(R.id.navibar_header_right_container_navigating);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
        rightView.setLayoutParams(lp);
        rightViewContainer.addView(rightView);
    }

    public View getRightViewBackground() {
        RelativeLayout rightViewContainer = (RelativeLayout) findViewById(R.id.navibar_header_right_container_navigating);
        return rightViewContainer;
    }

    /**
     * A null bitmap hides the image with GONE, so it takes no layout space; a non-null bitmap
     * shows it again.
     */
    public void setLeftImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mLeftImage.setVisibility(View.VISIBLE);
            mLeftImage.setImage(bitmap);
        } else {
            mLeftImage.setVisibility(View.GONE);
        }
    }

    public void setRightImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mRightImage.setVisibility(View.VISIBLE);
            mRightImage.setImage(bitmap);
        } else {
            mRightImage.setVisibility(View.GONE);
        }
    }

    public void setOnclickListenerRight(OnClickListener li) {
        //set it for both items: arrow showing navigating and checkbox showing destination reached
        ViewGroup container = (ViewGroup) findViewById(R.id.navibar_header_right_container_navigating);
        container.setOnClickListener(li);
        container = (ViewGroup) findViewById(R.id.navibar_header_right_container_at_destination);
        container.setOnClickListener(li);
    }

    public void setNavigationArrowAsRightView() {


        // The arrow is given the navigating container as its accuracy background and the layout's
        // compass accuracy icon. It is then placed in that container with a 10dp inset.
        mNaviArrow = new VRNaviArrowView(getContext(), null);
        mNaviArrow.setDrawMode(VRNaviArrowView.NaviArrowDrawMode.NaviBar);
        mNaviArrow.setAccuracyIndicatorBackground(getRightViewBackground());
        mNaviArrow.setAccuracyIndicatorIcon(findViewById(R.id.navibar_header_compass_accuracy_icon));
        setRightView(mNaviArrow, ScreenUtils.dp(10));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void showRightViewAsDestinationReached(boolean showDestinationReached) {
        View atDestinationContainer = findViewById(R.id.navibar_header_right_container_at_destination);
        atDestinationContainer.setVisibility(showDestinationReached? View.VISIBLE : View.GONE);

        View navigatingContainer = findViewById(R.id.navibar_header_right_container_navigating);
        navigatingContainer.setVisibility(showDestinationReached ? View.GONE : View.VISIBLE);
    }
}
