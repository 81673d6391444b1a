/*
 * Shows the map overlay for choosing an area to save offline, and builds one of two layouts
 * depending on whether the online-map selection manager has a saved-map editor. While the view is
 * attached, it listens to the shared map view's position, zoom and cursor-mode streams. Debounced
 * position and zoom changes rerun updateProgressText, which reselects grid cells inside the
 * visible area, shows the resulting text, enables or disables the download button, and resizes the
 * scale bar. Clicks from either layout go to the VRMapUIActionsListener given to setEventListener,
 * so that listener should be set before the user can interact.
 */
package com.normetia.viewranger.android.map.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.mapoptions.MapOptionsActivity;
import com.normetia.viewranger.ui.tips.ToolTipsDialog;
import com.normetia.viewranger.ui.tips.tooltip.TooltipDrawable;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Overlay view that rebuilds its children whenever updateUi picks a different layout, and keeps
 * references only to the widgets the current layout uses.
 */
public class VRDownloadGridModeView extends LinearLayout implements View.OnClickListener, VRMapLayoutView.VRMapUiModeView {
    private View mBtnDownload;
    private VRMapUIActionsListener mListener = null;
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    /**
     * Created in onAttachedToWindow and released in onDetachedFromWindow, so it exists only while
     * the view is attached.
     */
    Subscription mCursorPositionSubscription = null;
    private Subscription mCursorModeSubscription;
    private VRDownloadGridBottomBarView mButtonBar = null;
    private View mToolbar;
    /**
     * 0 until a layout has been built, 1 for the programmatic layout, 2 for the inflated
     * online-map layout; starting at 0 makes the first updateUi always build one.
     */
    private int mCurrentUi = 0;
    /**
     * Set when the locate-me button centres on GPS, cleared when the cursor mode leaves TRACK_GPS;
     * updateFabIcon picks the button tint from it.
     */
    private boolean mZoomedOnGps;
    /**
     * Indicator of the newest selection run in updateProgressText; each new run cancels the
     * previous one so a stale result is not displayed.
     */
    private CancelIndicator mUpdateProgressCancel = null;
    private FloatingActionButton locateMeFab;
    private TextView mText;
    private VRScaleBarView mScaleBar;

    public VRDownloadGridModeView(Context context) {
        super(context);

        new Handler();

        Analytics.logEvent(Analytics.Category.SOMR, Analytics.Action.Show, "SaveOfflineScreen");

        // Because mCurrentUi is still 0 here, this call always builds one of the two layouts.
        updateUi();
    }

    private void updateUi() {
        // Layout 2 (online maps) is chosen only when a saved-map editor exists; otherwise layout
        // 1.
        int targetUi = VRApplication.getApp().getOnlineMapSelectionManager().getSavedMapEditor() != null ? 2 : 1;

        // Rebuilding only on a change keeps repeated calls, such as those from
        // setSelectedLayerText, from re-inflating the views and dropping their listeners.
        if (mCurrentUi != targetUi) {
            mCurrentUi = targetUi;
            if (targetUi == 2) {
                initUiForOnlineMaps();
            } else {
                initUiForVRCMaps();
            }
        }
    }

    private void initUiForOnlineMaps() {
        setOrientation(VERTICAL);
        // Both layouts use this same container, so the previous layout's children must be removed
        // before the new ones are added.
        removeAllViews();

        // Passing this as the root attaches the inflated children here, so the ids below are
        // searched within this view.
        View view = inflate(getContext(), R.layout.download_area_select, this);
        View tooltip = view.findViewById(R.id.tooltip);

        View viewById = view.findViewById(R.id.mapoptions);
        viewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = MapOptionsActivity.createIntent(getContext(),
                        true, false, VRMapView.getVRMapView().getCenterCoordinate());
                getContext().startActivity(intent);
            }
        });

        // When the flag is set, the map-options button runs a scale animation, and the tooltip
        // drawn above it then fades out.
        if (UserSettings.getInstance().hasShownSaveAreaTooltip()) {

            LayoutParams mapOptionsLp = (LayoutParams) viewById.getLayoutParams();
            // Sizes come from the button's layout params minus 12dp. This assumes fixed pixel
            // sizes rather than MATCH_PARENT or WRAP_CONTENT, which are negative constants.
            // Example: height 120px with dp(12)=36px gives 84, so i is 42.
            int width = mapOptionsLp.width - ScreenUtils.dp(12.0f);
            int height = mapOptionsLp.height - ScreenUtils.dp(12.0f);
            int i = height / 2;
            Drawable toolbarBg = new TooltipDrawable(2, 12, i, -429825695);
            ((TooltipDrawable) toolbarBg).setCornerRadius(4.0f);
            ((TooltipDrawable) toolbarBg).setPointerWidth(width / 2);
            ((TooltipDrawable) toolbarBg).setPointerHeight(i);
            if (tooltip != null) {
                // Padding is read before setBackground and restored afterwards, because setting a
                // background drawable can replace the view's padding with the drawable's own.
                int paddingTop = tooltip.getPaddingTop();
                int paddingBottom = tooltip.getPaddingBottom();
                int paddingLeft = tooltip.getPaddingLeft();
                int paddingRight = tooltip.getPaddingRight();

                tooltip.setBackground(toolbarBg);
                tooltip.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                tooltip.setVisibility(View.VISIBLE);
            }

            // The tooltip fades only after this animation ends, so the two animations play one
            // after the other.
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_anim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (tooltip != null) {
                        animateToolTip(tooltip);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewById.startAnimation(anim);
        } else {
            tooltip.setVisibility(View.GONE);
        }

        mBtnDownload = view.findViewById(R.id.button_download);
        mBtnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(Analytics.Category.SOMR, Analytics.Action.Press, "SaveOfflineScreen - Download");

                // With no listener the press is only logged.
                if (mListener != null) {
                    mListener.actionsDownloadGridDownloadClicked();
                }
            }
        });

        mScaleBar = view.findViewById(R.id.scalebar);
        // Captured as final so the click handlers below use the map view that existed when the
        // layout was built.
        final VRMapView mapView = VRMapView.getVRMapView();

        locateMeFab = view.findViewById(R.id.locateMe);
        locateMeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        locateMeFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a map view there is nothing to centre, so the press does nothing.
                if (mapView == null) {
                    return;
                }

                // The work is handed to FeatureNeedsGPSDialog as a Runnable, and that class
                // decides whether and when it runs.
                FeatureNeedsGPSDialog.showDialogForLowAccuracyLocations((Activity) getContext(), new Runnable() {
                    @Override
                    public void run() {

                        // cursor mode 1 snaps the map to the GPS position
                        if (mapView.getMapCursorMode() != VRMapCursorMode.TRACK_GPS){
                            mapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
                        }
                        // After centring, the flag is set and the icon refreshed, so the button
                        // shows the green tint until the cursor-mode stream clears the flag.
                        mapView.centerOnLastGps();
                        if (!mZoomedOnGps) {
                            mZoomedOnGps = true;
                        }

                        updateFabIcon();
                    }
                });
            }
        });

        // Clears any map item selection while the area is being chosen.
        mapView.select(null);

        mText = view.findViewById(R.id.text_require);

        // top toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                getListener().actionsCancelMapDownloadMode();
            }
        });

        // Item id 1 is the value the menu listener below matches to open the help pages.
        MenuItem helpItem = toolbar.getMenu().add(0, 1, 1, "Help");
        helpItem.setIcon(R.drawable.ic_misc_help_white);
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == 1) {
                    // The titles, descriptions and illustrations are parallel arrays: index 0 and
                    // index 1 describe the two help pages.
                    String[] titles = new String[]{
                            getContext().getString(R.string.routes_options_create_somr),
                            getContext().getString(R.string.map_area_select_onboarding_screen2_title)
                    };

                    String[] desc = new String[]{
                            getContext().getString(R.string.map_area_select_onboarding_screen1_description),
                            getContext().getString(R.string.map_area_select_onboarding_screen2_description)
                    };

                    int[] illustrations = new int[]{
                            R.drawable.tooltip_pinch_map,
                            R.drawable.tooltip_downloading_map
                    };

                    ToolTipsDialog dialog = ToolTipsDialog.newInstance(getContext(), titles, desc, illustrations);

                    dialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "Tooltip");
                    dialog.setDismissListener(new ToolTipsDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            dialog.dismiss();
                        }
                    });

                    return true;
                }

                // Returning false for any other id leaves that item to default handling.
                return false;
            }
        });

        // mToolbar holds a Toolbar in this layout and a VRDownloadGridTopBar in the other; the
        // instanceof checks elsewhere use this to tell the layouts apart.
        mToolbar = toolbar;
    }

    /**
     * Fades the view out and then sets it GONE in onAnimationEnd, because an animation only
     * changes drawing and the view would otherwise still take up layout space.
     */
    private void animateToolTip(final View tooltip) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_slow);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltip.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tooltip.startAnimation(anim);
    }

    /**
     * Builds the layout in code from top to bottom: top bar, a weight-1 filler that pushes
     * everything below it to the bottom, a row with the download button, and the bottom button
     * bar.
     */
    private void initUiForVRCMaps() {
        setOrientation(VERTICAL);
        removeAllViews();

        VRDownloadGridTopBar topBar = new VRDownloadGridTopBar(getContext());
        mToolbar = topBar;
        // View.setElevation exists only from API 21, so older devices get a flat bar.
        if (Build.VERSION.SDK_INT >= 21) {
            topBar.setElevation(ScreenUtils.dp(4.0f));
        }
        // Both top-bar controls and the download button use this class's onClick, which tells them
        // apart by identity.
        topBar.getComboView().setOnClickListener(this);
        topBar.getBackButton().setOnClickListener(this);
        addView(topBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        View filler = new View(getContext());
        addView(filler, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams = (LayoutParams) filler.getLayoutParams();
        // The weight is set on the params that addView just created; the change takes effect at
        // the next layout pass.
        layoutParams.weight = 1.0f;

        LinearLayout downloadButtonContainer = new LinearLayout(getContext());
        addView(downloadButtonContainer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        AppCompatButton downloadButton = new AppCompatButton(getContext());

        downloadButton.setBackgroundResource(R.drawable.button_solid_green);
        downloadButton.setText(R.string.search_downloadPopup_title);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setOnClickListener(this);
        mBtnDownload = downloadButton;
        downloadButtonContainer.addView(downloadButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams = (LayoutParams) mBtnDownload.getLayoutParams();
        // The bottom and left margins of the button both get the same small_padding dimension.
        layoutParams.bottomMargin = layoutParams.leftMargin = VRApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.small_padding);

        // The placeholder's weight of 1 takes the spare width, so the button stays at the left.
        View placeholder = new View(getContext());   // empty view filling the remaining width
        downloadButtonContainer.addView(placeholder, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        ((LayoutParams) placeholder.getLayoutParams()).weight = 1.0f;

        // Only this layout creates a bottom bar; setButtonsVisibility and setEventListener forward
        // to it only when it is non-null.
        VRDownloadGridBottomBarView buttonBar = new VRDownloadGridBottomBarView(getContext());
        addView(buttonBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mButtonBar = buttonBar;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases cached bitmaps and stops both streams before detaching, so the callbacks no
        // longer touch views that are off screen.
        mBitmapCache.clearAndRecycle();

        if (mCursorPositionSubscription !=null) {
            mCursorPositionSubscription.unsubscribe();
        }
        if (mCursorModeSubscription!=null) {
            mCursorModeSubscription.unsubscribe();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {

        final VRMapView mapView = VRMapView.getVRMapView();
        // Position and zoom events are cast to Object so they can be merged and share one
        // subscriber. The 500 ms debounce turns a burst of pans or zooms into one update 500 ms
        // after the last event. observeOn moves the callback to the main thread, because it
        // changes views.
        mCursorPositionSubscription = Observable.merge(mapView.getPositionObservable().cast(Object.class), mapView.getZoomObservable().cast(Object.class)).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object aLong) {
                updateProgressText();
            }
        });

        // Cursor-mode changes are debounced by 200 ms. When the mode leaves TRACK_GPS the GPS flag
        // is cleared, so the button turns grey. The button is null in the programmatic layout, so
        // this is skipped there.
        mCursorModeSubscription = mapView.getCursorModeObservable().debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                if (locateMeFab != null) {
                    if (mapView.getMapCursorMode() != VRMapCursorMode.TRACK_GPS) {
                        mZoomedOnGps = false;
                    }

                    updateFabIcon();
                }
            }
        });

        // Runs once straight away, because the debounced stream would otherwise leave the text
        // empty until the map first moves.
        updateProgressText();
        super.onAttachedToWindow();
    }

    /**
     * Shows/hides buttons.
     */
    /**
     * The button that picks the map (layer) to save; null in the layout that has none.
     */
    public View getComboView() {
        // Looks the view up by id on each call; the returned view is null when the current layout
        // has no view with that id.
        return findViewById(R.id.mapoptions);
    }

    public View getDownloadButton() {
        return mBtnDownload;
    }

    public void setButtonsVisibility(boolean showBtnSaveRoute, boolean showBtnSaveWaypoint, boolean showBtnSharePhoto, boolean showBtnRate) {
        if (mButtonBar != null) {
            mButtonBar.setButtonsVisibility(showBtnSaveRoute, showBtnSaveWaypoint, showBtnSharePhoto, showBtnRate);
        }
    }

    public VRMapUIActionsListener getListener() {
        return mListener;
    }

    public void setEventListener(VRMapUIActionsListener listener) {
        mListener = listener;

        if (mButtonBar != null) {
            mButtonBar.setListener(getListener());
        }
    }

    @Override
    public void setEventListener(VRMapUIActionsListener listener, VRMapLayoutView layoutView) {
        setEventListener(listener);
    }

    @Override
    public void onClick(View v) {
        // Without a listener no click is handled.
        if (mListener == null) {
            return;
        }

        // The top-bar checks apply only in the programmatic layout. In the inflated layout the
        // download button has its own listener, so it never reaches this method.
        if (mToolbar instanceof VRDownloadGridTopBar && v == ((VRDownloadGridTopBar) mToolbar).getComboView()) {
            mListener.actionsDownloadGridComboClicked();
        } else if (mToolbar instanceof VRDownloadGridTopBar && v == ((VRDownloadGridTopBar) mToolbar).getBackButton()) {
            mListener.actionsCancelMapDownloadMode();
        } else if (v == mBtnDownload) {
            mListener.actionsDownloadGridDownloadClicked();
        }
    }

    /**
     * Both fields are set by either layout during construction, so this can be called any time
     * after the constructor.
     */
    public void animateIn() {
        mBtnDownload.startAnimation(Animations.inFromBottom());
        mToolbar.startAnimation(Animations.inFromTop());
    }

    public void setSelectedLayerText(String selectedLayerText) {
        // updateUi runs first so that, if the editor appeared or went away, the title is set on
        // the newly built layout.
        updateUi();

        if (mToolbar instanceof Toolbar) {
            ((Toolbar) mToolbar).setTitle(selectedLayerText);
        }

        if (mToolbar instanceof VRDownloadGridTopBar) {
            ((VRDownloadGridTopBar) mToolbar).setSelectedLayerText(selectedLayerText);
        }
    }

    /**
     * When a saved-map editor exists, replaces the selection with the grid cells inside the
     * visible area, converts the result to display text, and shows it. Separately, it recomputes
     * the scale bar from the visible area.
     */
    public void updateProgressText() {
        final VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }

        final SOMREditor selectionManager = mapView.getOnlineMapSelectionManager();
        if (selectionManager != null && selectionManager.getSavedMapEditor() != null) {
            // Cancelling the previous run before starting this one means only the newest request
            // can update the text.
            if (mUpdateProgressCancel != null) {
                mUpdateProgressCancel.cancel();
            }

            final CancelIndicator cancel = new CancelIndicator();
            mUpdateProgressCancel = cancel;


            VRCoordinateRect rect = mapView.getVisibleAreaAsCoordinate();
            // Clearing first makes the selection match only the current view instead of adding to
            // earlier ones.
            selectionManager.clearSelection();

            selectionManager.addAllSelectionsWithinRect(rect, cancel).flatMap(new Func1<Boolean, Observable<String>>() {
                @Override
                public Observable<String> call(Boolean success) {

                    // A cancelled run emits null, and the subscriber below drops it.
                    if (cancel != null && cancel.isCancelled()) {
                        return Observable.just(null);
                    }

                    // A failed selection shows the generic unknown-error string in place of the
                    // size info.
                    if (!success) {
                        return Observable.just(getContext().getString(R.string.errorcontent_unknownError));
                    }

                    return selectionManager.getMapDownloadSelectionInfo();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String mapDownloadSelectionInfo) {
                    // Checked again here because cancellation can happen after flatMap but before
                    // delivery on the main thread.
                    if (mapDownloadSelectionInfo != null && (cancel == null || !cancel.isCancelled())) {
                        setProgressText(mapDownloadSelectionInfo, selectionManager.isMaxSelectionGridRectanglesSelected());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Errors from either stage are shown in an error-details dialog, and the text
                    // is left unchanged.
                    UnknownErrorDetailsDialog.show(getContext(), throwable);
                }
            });
        }

        // This runs whether or not a saved-map editor exists, once the scale bar and a centre
        // coordinate are available.
        if (mScaleBar != null && mapView.getCenterCoordinate() != null) {

            VRRectangle rect = mapView.getVisibleRect();

            VRRectangle visibleArea = mapView.getVisibleArea();
            VRENCoordinate topLeft = new VRENCoordinate(visibleArea.getTopLeft(),MapSettings.getInstance().getCountry());
            VRENCoordinate topRight = new VRENCoordinate(visibleArea.getTopRight(),MapSettings.getInstance().getCountry());
            // Ground distance across the top edge of the visible area, using MapSettings' country
            // for the coordinate conversion.
            double width = topLeft.distanceTo(topRight);
            double scaleBarWidth = rect.width();
            double hypotenuse = width * 10.0;

            double screenInches = Math.abs(scaleBarWidth);
            // Example: a top edge of 2000 m and a visible rect 1000 wide give hypotenuse 20000, so
            // metersPerInch is 20000 / 1000 = 20.
            double metersPerInch = hypotenuse / screenInches;
            double startingPixels = 1;

            mScaleBar.recalculateBarLength(startingPixels, metersPerInch);
        }
    }

    /**
     * When the maximum number of grid rectangles is selected, the text gets a fixed ARGB colour
     * and download is disabled; otherwise the theme's primary text colour is used and download is
     * enabled.
     */
    private void setProgressText(CharSequence progressText, boolean maxSelectionSizeExceeded) {
        if (mText != null) {
            if (maxSelectionSizeExceeded) {
                mText.setTextColor(0xffd41d33);
                mBtnDownload.setEnabled(false);
            } else {
                mText.setTextColor(getResources().getColor(R.color.textPrimary));
                mBtnDownload.setEnabled(true);
            }

            mText.setText(progressText);
        }

        // In the programmatic layout mText is null, so the text goes only to the top bar.
        if (mToolbar instanceof VRDownloadGridTopBar) {
            ((VRDownloadGridTopBar) mToolbar).setProgressText(progressText);
        }
    }

    /**
     * Called from the locate-me action and the cursor-mode stream: grey when not centred on GPS,
     * colorPrimaryGreen when centred.
     */
    private void updateFabIcon() {
        if (!mZoomedOnGps) {
            locateMeFab.setColorFilter(0xff7f7f7f);
        } else {
            locateMeFab.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));
        }
    }
}
