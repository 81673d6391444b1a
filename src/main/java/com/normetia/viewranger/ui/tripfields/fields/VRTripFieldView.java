/*
 * Provides the shared base for one trip-statistic tile: a static factory picks a concrete subclass
 * from an integer field type, and the base class then feeds that view live data while it is on
 * screen. On attach it registers for settings changes and subscribes to GPS, recorded-track and
 * navigation observables. Each event is delivered on the main thread to abstract hooks that the
 * subclass implements, and detach cancels them all. Field types that need it also get an interval
 * timer that pulls the same data through refreshValues. In the TripView container, a custom
 * pressed-state background turns a long press into the field-type picker or the target-speed
 * dialog.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.controls.VRGradientDrawable;
import com.normetia.viewranger.android.settings.VRSettingsChangedListener;
import com.normetia.viewranger.android.settings.VRSettingsChangedListenerKeeper;
import com.normetia.viewranger.android.tripview.VRTripTargetSpeedDialog;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.android.tripview.trackcontrolpanel.VRTrackControlPanelTripField;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.VRTripFieldUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Subclasses supply prepareField, the value, unit and label setters, and the three data hooks; the
 * base class decides when each hook runs.
 */
public abstract class VRTripFieldView extends RelativeLayout implements VRSettingsChangedListener {
    /**
     * Stays -1 until setFieldType runs; the factory sets it before returning any view.
     */
    private int mFieldType = -1;
    private ContainerType mContainerType = ContainerType.TripView;

    /**
     * The container decides styling: only TripView gets the pressable background, while
     * MapTitleBar, MapDisplay and Map get the smaller secondary text size. It is also passed to
     * the field picker.
     */
    public enum ContainerType {
        TripView,
        MapTitleBar,
        MapDisplay,
        Map,
        MapBottomSheet
    };

    /**
     * Unknown is used while the view has zero width or height.
     */
    protected enum SizeType {
        Unknown,
        Small,
        Big
    }
    /**
     * Non-null only while the field type needs interval refresh; it is started and stopped by
     * window attach and detach.
     */
    private VRUiRefreshOnInterval mRefreshTimer = null;
    /**
     * Filled by listenersRegister and emptied by listenersDeregister, so at most one set of
     * subscriptions is live per attach.
     */
    private Set<Subscription> mSubscriptions = new HashSet<>();
    private VRTripViewPickerListener mOnFieldTypeChanged = null;
    /**
     * Set when settings change while detached, so prepareField runs once on the next attach.
     */
    private boolean mNeedsToPrepare = false;
    private boolean mAttached = false;
    private SizeType mCurrentSizeType = SizeType.Unknown;
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels.
     */
    public static int TEXT_SIZE_SECONDARY_TRIPVIEW = 12;
    public static int TEXT_SIZE_SECONDARY_MAPS_TITLE_BAR = 8;

    public VRTripFieldView(Context context, ContainerType containerType) {
        super(context);
        this.mContainerType = containerType;
    }

    protected abstract void prepareField();

    protected abstract void setUnits(String units);

    protected abstract void setValue(double value);

    protected abstract void setValue(String value);

    protected abstract void setLabel(String text);

    /**
     * Null labels are ignored. Horizontal padding is half the resulting pixel text size; for
     * example, a size that resolves to 24 px gives 12 px of padding on each side.
     */
    protected void formatLabelTextView(TextView myText) {
        if (myText == null) return;
        int color = getResources().getColor(R.color.mapTripViewTextColor);
        // Lets the label take the pressed state from this view, so it reacts together with the
        // TripBackground overlay.
        myText.setDuplicateParentStateEnabled(true);
        myText.setSingleLine();
        myText.setGravity(Gravity.CENTER);
        myText.setTextColor(color);
        myText.setTextSize(secondaryTextSize());
        int horzPadding = (int) (myText.getTextSize() / 2f);
        myText.setPadding(horzPadding, myText.getPaddingTop(), horzPadding, myText.getPaddingBottom());
    }

    /**
     * No-op by default; subclasses can override it to style a label background.
     */
    protected void formatLabelBackground(View myBackground) { }

    /**
     * Reached only through navigationStateRecalculated, and only for field types that require
     * navigation.
     */
    protected abstract void onNavigationStateRecalculatedSecondStep();

    protected abstract void onRecordTrackUpdated (VRTrack track);
    protected abstract void onPositionUpdate(VRGPSPosition position);

    // called when the size category of the field changes
    public void onSizeTypeChanged(SizeType sizeType) {

    }

    /**
     * prepareField runs first so the subclass sees the new type. The timer is only created here
     * and starts on the next onAttachedToWindow. An existing timer is reused when moving between
     * two types that refresh on an interval.
     */
    protected void setFieldType(int fieldType) {
        this.mFieldType = fieldType;
        prepareField(); // some stuff needs to happen depending on field type.
        if (VRTripFieldUtils.requiresRefreshOnInterval(fieldType)) {
            if (mRefreshTimer == null) {
                mRefreshTimer = new VRUiRefreshOnInterval(1000, new Runnable() {
                    @Override
                    public void run() {
                        refreshValues();
                    }
                });
            }
        } else {
            // The reference is cleared before the old timer is stopped, so it can no longer call
            // refreshValues.
            VRUiRefreshOnInterval oldTimer = mRefreshTimer;
            mRefreshTimer = null;
            if (oldTimer != null) {
                oldTimer.detachedFromWindow();
            }
        }
    }

    public int getFieldType() {
        return mFieldType;
    }

    public ContainerType getContainerType() {
        return mContainerType;
    }

    /**
     * Without a listener, showFieldTypePicker does nothing and a long press opens no picker.
     */
    public void setOnFiledTypeChanged(VRTripViewPickerListener listener) {
        this.mOnFieldTypeChanged = listener;
    }

    /**
     * Called once per long press from TripBackground.draw. Locked types ignore it; target-speed
     * types open the speed dialog, which can still lead to the picker; all other types open the
     * picker directly.
     */
    private void itemWasClicked() {
        if (VRTripFieldUtils.fieldTypeCannotBeChanged(mFieldType)) {
            return;
        }
        if (VRTripFieldUtils.requiresTargetSpeedAdjustment(mFieldType)) {
            showSpeedAdjustmentDialog();
            return;
        }
        showFieldTypePicker();

    }

    private void showFieldTypePicker() {
        if (mOnFieldTypeChanged != null) {
            VRTripViewPicker.show(getContext(), mContainerType, mOnFieldTypeChanged);
        }
    }

    private void showSpeedAdjustmentDialog() {
        VRTripTargetSpeedDialog.Mode mode = VRTripTargetSpeedDialog.Mode.TargetSpeed;
        VRTripTargetSpeedDialog.show(getContext(), mode, new VRTripTargetSpeedDialog.VRTripTargetSpeedDialogListener() {
                    @Override
                    public void showFieldTypePicker() {
                        VRTripFieldView.this.showFieldTypePicker();
                    }

                    @Override
                    public void setTargetSpeed(float newSpeedMPS) {
                        // The value is stored and then broadcast; while attached, this view is
                        // itself a registered listener, so settingsChanged re-runs prepareField.
                        UserSettings.getInstance().setTripViewTargetSpeed(newSpeedMPS);
                        VRSettingsChangedListenerKeeper.getInstance().informListenersOfUpdate(); // updates TripViews and other places
                    }

                    @Override
                    public float getTargetSpeed() {
                        return UserSettings.getInstance().getTripViewTargetSpeed();
                    }
                }
        );

    }

    /**
     * TripView and MapBottomSheet get 12, and the three map containers get 8.
     */
    protected float secondaryTextSize() {
        if (mContainerType != ContainerType.MapTitleBar &&
            mContainerType != ContainerType.MapDisplay &&
            mContainerType != ContainerType.Map) {
            return TEXT_SIZE_SECONDARY_TRIPVIEW;
        }
        return TEXT_SIZE_SECONDARY_MAPS_TITLE_BAR;
    }

    protected void setTextSizeForSecondaryLabel(TextView myLabel) {
        if (myLabel != null) {
            myLabel.setTextSize(secondaryTextSize());
        }
    }

    /**
     * Returns an empty string instead of throwing when the resource lookup fails, for example with
     * an unknown id.
     */
    protected String str(int res) {
        try {
            return getResources().getString(res);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null both when no view has the id and when the view found is not a TextView.
     */
    protected TextView getTextViewById(int id) {
        View view = findViewById(id);
        if (view == null) {
            return null;
        }
        if (!(view instanceof TextView)) {
            return null;
        }
        TextView textView = (TextView) view;
        return textView;
    }

    // Background that fades in while pressed and opens the field picker on a long press.
    private class TripBackground extends Drawable {
        /**
         * Marks the start of a press, so the press time and the fired flag reset once per press.
         */
        private boolean mLastWasPressed = false;
        private VRGradientDrawable mFocusDrawable = null;
        private long mTimePressStarted = 0L;
        /**
         * Makes sure a single press fires itemWasClicked at most once.
         */
        private boolean mFiredClick = false;
        private Rect mRect = new Rect();
        /**
         * Fade level reached while pressed; the release tail fades down from this level.
         */
        private double mLastPressedProgress = 0;
        private long mLastPressedTime = 0;
        /**
         * Time of the last long-press action, used to hold the overlay briefly after it fires.
         */
        private long mLastClickTime = 0;
        private int mBackColor = 0xff000000;

        public TripBackground() {
            mBackColor = getResources().getColor(R.color.tripview_back_color);
        }

        /**
         * Built on first use, so the night or day gradient is chosen by the mode at that moment
         * and kept afterwards.
         */
        private void initDrawableIfNot() {
            if (mFocusDrawable == null) {
                int startColor = 0;
                int endColor = 0;
                if (UserSettings.getInstance().isNightMode()) {
                    startColor = getResources().getColor(R.color.vr_night_mode_focus_top);
                    endColor = getResources().getColor(R.color.vr_night_mode_focus_bottom);

                } else {
                    startColor = getResources().getColor(R.color.tripview_field_background_pressed_start);
                    endColor = getResources().getColor(R.color.tripview_field_background_pressed_end);
                }
                mFocusDrawable = new VRGradientDrawable();
                mFocusDrawable.setColors(new int[]{startColor, endColor},
                        new float[]{0, 1});
            }
        }

        @Override
        public void draw(Canvas canvas) {
            boolean isButtonDown = false;
            // getDrawableState here is the enclosing view's state, because Drawable has no such
            // method.
            int[] states = getDrawableState();
            for (int i = 0; i < states.length; i++) {
                if (states[i] == android.R.attr.state_pressed) {
                    isButtonDown = true;
                    break;
                }
            }
            final int DURATION = 550;
            final int TAIL_DURATION = 1300;

            // getWidth and getHeight are the enclosing view's size, so the overlay covers the
            // whole field.
            mRect.set(0, 0, getWidth(), getHeight());
            // The base colour is painted every frame, below the overlay.
            canvas.drawColor(mBackColor);
            if (isButtonDown) {
                if (!mLastWasPressed) {
                    mTimePressStarted = System.currentTimeMillis();
                    mFiredClick = false;
                }
                mLastWasPressed = true;
                // Capped at 1, so alpha stays in the 0 to 255 range however long the press lasts.
                double fraction = (System.currentTimeMillis() - mTimePressStarted) /
                        (double) DURATION;
                if (fraction > 1) {
                    fraction = 1;
                }
                mLastPressedProgress = fraction;
                initDrawableIfNot();
                mFocusDrawable.setBounds(mRect);
                mFocusDrawable.setAlpha((int) (fraction * 255));
                mFocusDrawable.draw(canvas);
                double UI_PRESS_TIME = 600;
                if (System.currentTimeMillis() - mTimePressStarted > UI_PRESS_TIME &&
                        !mFiredClick) {
                    mFiredClick = true;
                    itemWasClicked();
                    mLastClickTime = System.currentTimeMillis();
                }
                mLastPressedTime = System.currentTimeMillis();
                VRTripFieldView.this.invalidate();

            } else {
                mLastWasPressed = false;
                // Zero means no tail animation is pending.
                if (mLastPressedTime > 0) {
                    double fraction = System.currentTimeMillis() - mLastPressedTime;
                    fraction /= (double) TAIL_DURATION;
                    if (fraction > 1) {
                        // Resetting to zero stops further invalidation until the next press.
                        mLastPressedTime = 0;
                    } else {
                        // Within 300 ms after the long-press action, the fraction is forced to 0,
                        // so the overlay stays at its pressed level instead of starting to fade at
                        // once.
                        if (System.currentTimeMillis() - mLastClickTime < 300) {
                            fraction = 0;
                        }
                        initDrawableIfNot();
                        mFocusDrawable.setBounds(mRect);
                        mFocusDrawable.setAlpha((int) (mLastPressedProgress * 255 * (1 - fraction)));
                        mFocusDrawable.draw(canvas);
                        VRTripFieldView.this.invalidate();
                    }
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Runs on every attach. Only TripView containers become clickable and focusable, so only they
     * can reach the long-press logic in TripBackground.
     */
    private void setStyle() {

        if (mFieldType == 38) {
            // no pressable background for the track control panel field
            return;
        }
        if (mContainerType != ContainerType.TripView) {
            return;
        }
        this.setClickable(true);
        this.setFocusable(true);
        TripBackground background = new TripBackground();
        // The same TripBackground instance is passed for both states, so one object tracks the
        // press timing.
        setBackgroundDrawable(MiscUtils.getStateListDrawable(background, background));
    }

    /**
     * Same as the four-argument form with isBeacon set to false.
     */
    public static VRTripFieldView getViewForType(Context context, int fieldType,
                                                 ContainerType containerType) {
        return getViewForType(context, fieldType, containerType, false);
    }

    /**
     * Any number not listed, including -1, falls back to VRTripFieldBlankView. isBeacon reaches
     * only the text view. setFieldType is called after construction, so the subclass's
     * prepareField runs with its fields set.
     */
    public static VRTripFieldView getViewForType(Context context, int fieldType,
                                                 ContainerType containerType, boolean isBeacon) {
        VRTripFieldView view = null;
        switch (fieldType) {
            case 41:
                view = new VRTripFieldClockView(context, containerType, VRTripFieldClockView.ClockMode.TrackDuration);
                break;
            case 3:
                view = new VRTripFieldClockView(context, containerType, VRTripFieldClockView.ClockMode.TimeOfDay);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 40:
            case 48:
            case 52:
            case 53:
            case 54:
            case 56:
            case 57:
            case 58:
                view = new VRTripFieldTextView(context, containerType, isBeacon);
                break;
            case 42:
            case 44:
            case 45:
                view = new VRTripFieldSpeedometerView(context, containerType);
                break;
            case 43:
                view = new VRTripFieldPaceDialView(context, containerType);
                break;
            case 50:
                view = new VRTripFieldHRView(context, containerType);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 55:
                view = new VRTripFieldGraphView(context, containerType);
                break;
            case 22:
                view = new VRTripFieldNaviArrowView(context, containerType);
                break;
            case 2:
                view = new VRTripFieldCompassView(context, containerType);
                break;
            case 4:
                view = new VRTripFieldSunriseNoonView(context, containerType);
                break;
            case 38:
                view = new VRTrackControlPanelTripField(context, containerType);
                break;
        }
        if (view == null) {
            view = new VRTripFieldBlankView(context, containerType);
        }
        view.setFieldType(fieldType);
        return view;
    }

    /**
     * Gate for navigation updates; non-navigation fields skip the subclass step.
     */
    public void navigationStateRecalculated() {
        if (!VRTripFieldUtils.requiresNavigation(mFieldType)) {
            return;
        }
        onNavigationStateRecalculatedSecondStep();
    }

    /**
     * Pulls the current state instead of waiting for events; the attach step and the interval
     * timer both use it. The position hook is skipped when there is no recent fix, while the track
     * hook gets null when there is no controller.
     */
    public void refreshValues() {
        navigationStateRecalculated();
        VRGPSPosition lastPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).
                getRecentGpsPosition(-1);
        if (lastPosition != null) {
            onPositionUpdate(lastPosition);
        }
        VRRecordTrackController c = VRRecordTrackControllerKeeper.getInstance(this.getContext());
        onRecordTrackUpdated((c != null ? c.getRecordTrack() : null));
    }

    /**
     * Each stream drops events under backpressure instead of buffering them, and is observed on
     * the main thread so the hooks can touch views. GPS nulls are filtered out before the hook
     * runs.
     */
    private void listenersRegister() {
        VRSettingsChangedListenerKeeper.getInstance().addListener(this);
        Subscription gpsSubscription = VRLocationProvider.getGpsInstance().
                getPassiveGpsLocationObservable(true).
                onBackpressureDrop().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<VRGPSPosition>() {
                    @Override
                    public void call(VRGPSPosition vrGPSPosition) {
                        if (vrGPSPosition == null) {
                            return;
                        }
                        onPositionUpdate(vrGPSPosition);
                    }
                });
        mSubscriptions.add(gpsSubscription);
        Subscription trackSubscription = RecordTrackObservable.getObservable(true).
                onBackpressureDrop().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
                    @Override
                    public void call(RecordTrackObservable.TrackEvent trackEvent) {
                        onRecordTrackUpdated(trackEvent.track);
                    }
                });
        mSubscriptions.add(trackSubscription);
        Subscription navigationSubscription = NavigatorController.getInstance().getUpdateObservable().
                onBackpressureDrop().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        navigationStateRecalculated();
                    }
                });
        mSubscriptions.add(navigationSubscription);
    }

    /**
     * The iterator removes each subscription after cancelling it, leaving the set empty, so the
     * next attach does not add duplicates.
     */
    private void listenersDeregister() {
        VRSettingsChangedListenerKeeper.getInstance().removeListener(this);
        for (Iterator<Subscription> i = mSubscriptions.iterator(); i.hasNext();) {
            Subscription subscription = i.next();
            subscription.unsubscribe();
            i.remove();
        }
    }

    /** Subclasses should implement and not forget to call super! */
    @Override
    protected void onAttachedToWindow() {
        // mAttached is set first, so a settings change during attach prepares at once. Listeners
        // and the timer start before refreshValues fills in initial values, and any deferred
        // prepareField runs last.
        mAttached = true;
        setStyle();
        super.onAttachedToWindow();
        listenersRegister();
        if (mRefreshTimer != null) {
            mRefreshTimer.attachedToWindow();
        }
        refreshValues();
        if (mNeedsToPrepare) {
            prepareField();
            mNeedsToPrepare = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first, so later settings changes are deferred until the view is attached again.
        mAttached = false;
        super.onDetachedFromWindow();
        listenersDeregister();
        if (mRefreshTimer != null) {
            mRefreshTimer.detachedFromWindow();
        }
    }

    @Override
    public void settingsChanged() {
        if (mAttached) {
            prepareField();
        } else {
            mNeedsToPrepare = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SizeType sz = calculateSizeType();
        if (sz != mCurrentSizeType) {
            mCurrentSizeType = sz;
            onSizeTypeChanged(sz);
        }
    }

    /**
     * Zero width or height gives Unknown, and tablets are always Big. Otherwise the threshold is a
     * quarter of the screen width in landscape and half in portrait, using integer division; on a
     * 1080-wide portrait screen, 540 or less is Small and 541 is Big.
     */
    protected SizeType calculateSizeType() {
        if (getWidth() * getHeight() == 0) {
            return SizeType.Unknown;
        }
        if (ScreenUtils.isTablet()) {
            return SizeType.Big;
        }
        if (MiscUtils.isInLandScape(getContext())) {
            if (getWidth() <= MiscUtils.getScreenCurrentWidth(getContext()) / 4) {
                return SizeType.Small;
            } else {
                return SizeType.Big;
            }
        } else {
            if (getWidth() <= MiscUtils.getScreenCurrentWidth(getContext()) / 2) {
                return SizeType.Small;
            } else {
                return SizeType.Big;
            }
        }
    }
}
