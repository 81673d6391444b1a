/*
 * Shows sunrise, solar noon and sunset times for the device's most recent GPS fix, each as a
 * tinted icon beside an auto-sized text label. The constructor stacks a title label above a
 * weighted panel and puts the three icon-and-label views into two rows inside it. Each position
 * update posts a runnable to the handler, which calls refreshTimes; times are only recomputed on
 * the first valid fix or after moving more than 1 km, and "--" is shown while there is no valid
 * fix. All three icons share one bitmap cache, which is emptied when the view is detached and
 * refilled when it is attached.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.util.VRSolarUtils;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRTripFieldSunriseNoonView extends VRTripFieldView {

    private TextView mLabel;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this view.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by all three icons, so recycling it in onDetachedFromWindow frees every icon bitmap
     * at once.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    /**
     * The fix the displayed times were computed for; null means none yet or the last fix was
     * invalid, which forces a recalculation on the next valid fix.
     */
    private VRGPSPosition mLastCalculatedSunsetPosition = null;

    private ImageAndLabel mSunrise;
    private ImageAndLabel mSunset;
    private ImageAndLabel mNoon;
    private LinearLayout mPnlLabels;

    public VRTripFieldSunriseNoonView(Context context, ContainerType type) {
        super(context, type);

        LinearLayout pnl = new LinearLayout(context);
        pnl.setGravity(Gravity.CENTER_HORIZONTAL);
        pnl.setOrientation(LinearLayout.VERTICAL);
        addView(pnl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        {
            mLabel = new TextView(context);
            formatLabelTextView(mLabel);
            formatLabelBackground(mLabel);
            pnl.addView(mLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        {
            //Make the pnl containing the labels use up the rest of the available space
            mPnlLabels = new LinearLayout(context);
            mPnlLabels.setOrientation(LinearLayout.VERTICAL);
            // The cast below is valid because the parent pnl is a LinearLayout, so addView gives
            // this child LinearLayout.LayoutParams.
            pnl.addView(mPnlLabels, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            {
                ((LinearLayout.LayoutParams)mPnlLabels.getLayoutParams()).weight = 1;
            }
        }

        mSunrise = new ImageAndLabel(context);
        mNoon = new ImageAndLabel(context);
        mSunset = new ImageAndLabel(context);

        //Initial layout - target small size
        {
            // Calls clearLayout first, so the three views can be re-placed without being attached
            // to two parents.
            layoutForSmallSize(context);
        }

        refreshImages();
    }

    /**
     * removeAllViews only drops the row panels; each view also has to be removed from its own row,
     * because addView throws if a view still has a parent.
     */
    private void clearLayout() {
        mPnlLabels.removeAllViews();
        ViewParent parent;
        parent = mSunrise.getParent();
        if (parent != null && parent instanceof ViewGroup) ((ViewGroup)parent).removeView(mSunrise);
        parent = mNoon.getParent();
        if (parent != null && parent instanceof ViewGroup) ((ViewGroup)parent).removeView(mNoon);
        parent = mSunset.getParent();
        if (parent != null && parent instanceof ViewGroup) ((ViewGroup)parent).removeView(mSunset);
    }
    /**
     * Two rows of equal weight. Sunrise and sunset each get weight 0.5 in the top row, so they
     * split its width evenly.
     */
    private void layoutForSmallSize(Context context) {
        clearLayout();

        LinearLayout pnlTop = new LinearLayout(context);
        mPnlLabels.addView(pnlTop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        {
            ((LinearLayout.LayoutParams)pnlTop.getLayoutParams()).weight = 1;
        }
        LinearLayout pnlBottom = new LinearLayout(context);
        mPnlLabels.addView(pnlBottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        {
            ((LinearLayout.LayoutParams)pnlBottom.getLayoutParams()).weight = 1;
        }

        pnlTop.addView(mSunrise, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        {
            ((LinearLayout.LayoutParams)mSunrise.getLayoutParams()).weight = 0.5f;
        }

        pnlTop.addView(mSunset, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        {
            ((LinearLayout.LayoutParams)mSunset.getLayoutParams()).weight = 0.5f;
        }

        // A 1 px base width lets the weights decide the size. With the filler also at 1 px and
        // weight 0.5, noon gets half of the bottom row.
        pnlBottom.addView(mNoon, 1, ViewGroup.LayoutParams.MATCH_PARENT);
        {
            ((LinearLayout.LayoutParams)mNoon.getLayoutParams()).weight = 0.5f;
        }

        //Empty filler so noon takes only half of the bottom row
        {
            TextView dummy = new TextView(context);
            pnlBottom.addView(dummy, 1, ViewGroup.LayoutParams.MATCH_PARENT);
            ((LinearLayout.LayoutParams)dummy.getLayoutParams()).weight = 0.5f;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The cache may have been recycled by an earlier detach, so the icons are loaded again
        // before the view is shown.
        refreshImages();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the cached bitmaps while the view is off screen. refreshImages reloads them on
        // reattach.
        mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }

    private void refreshImages() {
        mSunrise.setImage(R.drawable.ic_sunrise, mBitmapCache);
        mNoon.setImage(R.drawable.ic_noon, mBitmapCache);
        mSunset.setImage(R.drawable.ic_sunset, mBitmapCache);
    }

    @Override
    public void setLabel(String label) {
        mLabel.setText(label);
    }

    /**
     * Only sun times are shown, so units and values pushed by the caller are ignored.
     */
    @Override
    public void setUnits(String units) {
        //NA
    }

    @Override
    public void setValue(double val) {
        //NA
    }

    @Override
    public void setValue(String val) {
        //NA
    }

    private void refreshTimes() {
        // Reads the provider's latest fix instead of the position passed to onPositionUpdate, so
        // both callers see the same source.
        VRGPSPosition pos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
        final short country = MapSettings.getInstance().getCountry();
        boolean needsRecalc = false;

        // An invalid or missing fix clears the stored position, so the next valid fix always
        // recalculates, and the labels fall through to "--".
        if (pos == null || pos.isValid() == false) {
            needsRecalc = false;
            mLastCalculatedSunsetPosition = null;
        } else if (mLastCalculatedSunsetPosition == null) {
            needsRecalc = true; //First position ever
        } else {
            //Convert both positions to grid coords, then compare them
            VRIntegerPoint currentPos = new VRIntegerPoint(pos.easting(country), pos.northing(country));
            VRIntegerPoint lastCalcPos = new VRIntegerPoint(mLastCalculatedSunsetPosition.easting(country),
                    mLastCalculatedSunsetPosition.northing(country));

            double dif = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(currentPos, lastCalcPos);
            if (dif > 1000) {
                //Only recalculate after moving more than 1 km
                needsRecalc = true;
            }
        }

        String sunrise = "--";
        String sunset = "--";
        String noon = "--";

        if (pos != null && pos.isValid()) {

            // Returning here leaves the labels showing the times from the last calculation.
            if (!needsRecalc) {
                //Same as last calc, no point wasting resources
                return;
            }
            // Stored before computing, so later distance checks measure from this fix.
            mLastCalculatedSunsetPosition = pos;
            sunrise = VRSolarUtils.getSunriseString(pos.latitude(), pos.longitude());
            sunset = VRSolarUtils.getSunsetString(pos.latitude(), pos.longitude());
            noon = VRSolarUtils.getSolarNoonString(pos.latitude(), pos.longitude());
        }

        // Reached only after a recalculation or when there is no valid fix.
        mSunrise.setText(sunrise);
        mNoon.setText(noon);
        mSunset.setText(sunset);
    }

    @Override
    protected void onRecordTrackUpdated(VRTrack track) {

    }

    @Override
    public void prepareField() {
        int titleRes = VRTripViewPicker.titleResourceForFieldType(getFieldType());
        setLabel(getContext().getString(titleRes));
        // If a nearby fix was already computed, this returns early and leaves the labels
        // unchanged.
        refreshTimes();
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
    }

    @Override
    public void onPositionUpdate(VRGPSPosition position) {
        // The position argument is not used. The runnable re-reads the provider on the handler's
        // thread.
        mHandler.post(mRefreshRunnable);
    }

    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTimes();
        }
    };

    /**
     * An auto-sized label with an icon, tinted with the night-mode or normal trip-view text colour
     * chosen once at construction.
     */
    private class ImageAndLabel extends VRAutoSizedLabelView {

        private int mLastAskedImageSize = 0;

        public ImageAndLabel(Context context) {
            super(context);
            final boolean nightMode = UserSettings.getInstance().isNightMode();
            int color = getResources().getColor(nightMode ? R.color.vr_night_mode_text : R.color.tripview_text_value_normal);

            VRImageView imgView = new VRImageView(context);
            imgView.setOverlayColorStandard(color);
            setMaxWidthPercentage(0.75f);
            setTextColor(color, color); //Normal label color of tripview
            setDuplicateParentStateEnabled(true);
            setImgView(imgView);
            setImgSpace(ScreenUtils.dp(1));

            // Requests the larger of 25 dp and 8% of the screen's smaller width. For example, a
            // 1080 px minimum width gives 86 px if 25 dp is smaller. The final size is still
            // capped by setImageSize.
            setImageSize(Math.max(ScreenUtils.dp(25), (int) (MiscUtils.getScreenMinWidth(context) * 0.08)));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The height cap depends on the view's height, so the last requested size is reapplied
            // whenever the size changes.
            setImageSize(mLastAskedImageSize);
        }

        /**
         * Keeps the unclamped request so the icon can grow back after a resize, then caps it at
         * 55% of the height. For a height of 100, a request of 86 becomes 55. Before layout the
         * height is 0, so the size is 0 until onSizeChanged runs.
         */
        public void setImageSize(int sz) {
            mLastAskedImageSize = sz;
            //Limit the image to a little over half of the view height
            final int calculatedHeight = (int) (getHeight() * 0.55f);
            if (sz > calculatedHeight) {
                sz = calculatedHeight;
            }
            setImgSize(sz);
            invalidate();
        }

        public void setImage(int resId, VRBitmapCache cache) {
            getImgView().setImage(resId, cache);
        }
    }
}
