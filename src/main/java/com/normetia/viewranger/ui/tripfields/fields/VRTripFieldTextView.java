/*
 * Shows one trip statistic (a label, a value and a units caption) in a trip view panel, choosing
 * what to compute from the integer field type that getFieldType returns. prepareField fills the
 * field once from the record track, the navigator, the GPS provider or height data.
 * onPositionUpdate, onRecordTrackUpdated and onNavigationStateRecalculatedSecondStep refresh the
 * same field types as new data arrives, and the pressure and barometric fields poll observables
 * between attach and detach. Every change goes through setLabel, setValue and setUnits, which skip
 * unchanged text and pass the change, with the view's Handler, to MiscUtils.runOnUIThreadOrPost.
 * Asynchronous statistics are observed on the Android main thread before they reach those setters.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.util.VRSolarUtils;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.LocationStats;
import com.normetia.viewranger.location.MapCalibratedBarometricAltitude;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRNavigationStats;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.VRTripFieldUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.cancel.ActivityCancelIndicator;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.util.SubscriptionList;

public class VRTripFieldTextView extends VRTripFieldView {

    /**
     * Position at which the sunrise, sunset and solar noon strings were last computed.
     * onPositionUpdate measures from it to decide whether a kilometre has been covered, and null
     * makes the next accurate fix recompute.
     */
    private VRGPSPosition mLastCalculatedSunsetPosition = null;
    /**
     * Last GPS position written by field type 7, in grid coordinates for the map country, and read
     * back through getGPSPositionValue. prepareField sets it to null when it finds no recent
     * coordinate.
     */
    private VRDoublePoint mLastGPSPosition = null; // X = Easting, Y = Northing
    /**
     * Formats headings to exactly one decimal place: 123.456 becomes "123.5" and 90 becomes
     * "90.0".
     */
    private DecimalFormat singleDecimalFormat = new DecimalFormat("0.0");
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds the view.
     * It is passed to MiscUtils.runOnUIThreadOrPost with each label, value and units change.
     */
    private Handler mHandler;
    private TextView mLabel = null;
    /**
     * mValue is used for every container except the secondary bottom-sheet layout, which uses
     * mValueTextView and mUnitsTextView instead. The constructor leaves exactly one of mValue and
     * mValueTextView non-null, and the value and units setters branch on that.
     */
    private VRAutoSizedLabelView mValue = null;
    private TextView mValueTextView = null;
    private TextView mUnitsTextView = null;
    /**
     * Used only by the time-of-day field in onRecordTrackUpdated. It is created on first use and
     * then reused for each update.
     */
    private Calendar mCalendar = null;
    /**
     * Holds the polling subscriptions for pressure and barometric altitude. It is replaced on
     * every attach and unsubscribed on detach.
     */
    private SubscriptionList mSubscription = null;
    /**
     * Built from the context and passed to the distance, height, duration and speed statistics
     * calls on the record track. The heart-rate calls take no indicator.
     */
    private CancelIndicator mCancelIndicator;

    /**
     * Builds a vertical stack with the label above the value, styled by container. Map-style
     * containers get a single-line ellipsized label and weighted rows, the bottom sheet gets
     * start-aligned text, and any other container gets a two-line label with side margins on the
     * value. isPrimary matters only for MapBottomSheet, where it picks the auto-sized value over
     * the plain value and units pair.
     */
    public VRTripFieldTextView(final Context context, ContainerType containerType, boolean isPrimary) {
        super(context, containerType);
        mCancelIndicator = new ActivityCancelIndicator(context);
        mHandler = new Handler();
        final boolean nightMode = UserSettings.getInstance().isNightMode();
        int primaryTextColor;

        // Base text colour. Map and MapBottomSheet use fixed colours, and other containers switch
        // to the night-mode colour when night mode is on. Further down, map-style containers may
        // replace these through setTextColor.
        if (containerType == ContainerType.Map) {
            primaryTextColor = getResources().getColor(R.color.mapTripViewTextColor);
        } else if (containerType == ContainerType.MapBottomSheet) {
            primaryTextColor = getResources().getColor(R.color.textPrimary);
            getResources().getColor(R.color.accentBlue);
        } else {
            primaryTextColor = getResources().getColor(R.color.tripview_text_value_normal);
            if (nightMode) {
                primaryTextColor = getResources().getColor(R.color.vr_night_mode_text);
            }
        }

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        mLabel = new TextView(context);

        // textSize is applied only to map-style containers, further down; other containers keep
        // the fixed 14 dip set next. On screens with density below 1.4 it grows by a fifth, so 12
        // becomes 14.4.
        float textSize = secondaryTextSize();
        //We must increase the size of screen text for the small screen devices
        if (ScreenUtils.getDensity() < 1.4) {
            textSize *= 1.2;
        }
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mLabel.setTextColor(primaryTextColor);
        mLabel.setMaxLines(2);
        linearLayout.addView(mLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside the bottom sheet the value is an auto-sized label that carries the units as its
        // caption, centred, with a 10 dp caption placed 6 dp from the value.
        if (containerType != ContainerType.MapBottomSheet) {
            mValue = new VRAutoSizedLabelView(context);
            mValue.setTextColor(primaryTextColor, primaryTextColor);
            mValue.setCaptionTextColor(primaryTextColor, primaryTextColor);
            mValue.setCaptionTextSize(ScreenUtils.dp(10));
            mValue.setCaptionSpace(ScreenUtils.dp(6));
            mValue.setCaptionAlign(VRAutoSizedLabelView.HAlign.Center);
            mValue.setDuplicateParentStateEnabled(true);
            linearLayout.addView(mValue, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Primary bottom-sheet fields use an auto-sized label capped at the large heading
            // size, with no caption styling. Secondary ones place a plain value TextView and a
            // units TextView side by side in a horizontal row padded 4 dp on the right.
            if (isPrimary) {
                mValue = new VRAutoSizedLabelView(context);
                mValue.setTextColor(primaryTextColor, primaryTextColor);
                mValue.setContainerType(containerType);
                mValue.setMaxTextSize((int) getResources().getDimension(R.dimen.primary_large_heading_textsize));
                mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                linearLayout.addView(mValue, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mValueTextView = new TextView(context);
                mValueTextView.setTextColor(primaryTextColor);
                mValueTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                mUnitsTextView = new TextView(context);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(0, 0, ScreenUtils.dp(4), 0);
                linearLayout.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(mValueTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(mUnitsTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // The map-style containers are MapTitleBar, MapDisplay, Map and MapBottomSheet. Their
        // label is one line, ellipsized at the end and sized from textSize instead of the fixed 14
        // dip.
        if (containerType == ContainerType.MapTitleBar ||
                containerType == ContainerType.MapDisplay ||
                containerType == ContainerType.Map ||
                containerType == ContainerType.MapBottomSheet) {
            if (containerType != ContainerType.MapBottomSheet) {
                mLabel.setPadding(ScreenUtils.dp(8), 0, ScreenUtils.dp(8), 0);
                mLabel.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            }
            if (containerType == ContainerType.MapBottomSheet) {
                mLabel.setPadding(0, 0, ScreenUtils.dp(4), 0);
            }
            mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            mLabel.setEllipsize(TextUtils.TruncateAt.END);
            mLabel.setMaxLines(1);
            mLabel.setSingleLine();
            if (containerType == ContainerType.MapBottomSheet) {
                mLabel.setGravity(Gravity.START);
            } else {
                mLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The cast holds because addView with a width and height creates
                // LinearLayout.LayoutParams. Zero height with weights of 1 for the label and 1.3
                // for the value splits the vertical space in that ratio: a field 92 px tall gives
                // the label 40 px and the value 52 px.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLabel.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.weight = 1;
            }

            if (mValue != null && containerType != ContainerType.MapBottomSheet) {
                // These limits go to the auto-sized label: 1 for height and 0.78 for width. The
                // caption is also shrunk to 8 dp and placed 3 dp from the value.
                mValue.setMaxHeightPercentage(1);
                mValue.setMaxWidthPercentage(0.78f);
                mValue.setCaptionSpace(ScreenUtils.dp(3));
                mValue.setCaptionTextSize(ScreenUtils.dp(8));
                mValue.setCaptionAlign(VRAutoSizedLabelView.HAlign.Center);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mValue.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.weight = 1.3f;
            }

            if (containerType == ContainerType.MapBottomSheet) {
                // Only the secondary bottom-sheet layout has these views. The value uses the large
                // heading size and the units the tertiary size, set 4 dp to the right of the
                // value; both sizes are raw pixels from dimension resources.
                if (mValueTextView != null) {
                    mValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.primary_large_heading_textsize));
                }

                if (mUnitsTextView != null) {
                    mUnitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tertiary_textsize));
                    LinearLayout.LayoutParams unitsLayoutParams = (LinearLayout.LayoutParams) mUnitsTextView.getLayoutParams();
                    unitsLayoutParams.leftMargin = ScreenUtils.dp(4);
                }
            }
            // Colours set here replace those from the constructor's first step. MapTitleBar and
            // MapDisplay reach the last branch: without night mode they switch to a light grey
            // label and caption with a white value, and in night mode they keep the night-mode
            // colour chosen above.
            if (containerType == ContainerType.Map) {
                int mapTripviewTextColor = getResources().getColor(R.color.mapTripViewTextColor);
                setTextColor(mapTripviewTextColor, mapTripviewTextColor, mapTripviewTextColor, containerType);
            } else if (containerType == ContainerType.MapBottomSheet) {
                int textSecondaryColor = getResources().getColor(R.color.textSecondary);
                int textPrimaryColor = getResources().getColor(R.color.textPrimary);
                setTextColor(textSecondaryColor, textPrimaryColor, textSecondaryColor, containerType);
            } else {
                if (!nightMode)
                    setTextColor(Color.LTGRAY, Color.WHITE, Color.LTGRAY, containerType);
            }
        } else {
            // Other containers allow two label lines and give the value 8 dp side margins and
            // weight 1, so the value takes the height the wrapped label leaves.
            mLabel.setMaxLines(2);
            if (mValue != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mValue.getLayoutParams();
                layoutParams.leftMargin = layoutParams.rightMargin = ScreenUtils.dp(8);
                layoutParams.weight = 1;
            }
        }
    }

    /**
     * The size is in pixels and applies only to the plain value TextView of a secondary
     * bottom-sheet field. For auto-sized values the call does nothing.
     */
    public void setValueTextSize(float size) {
        //If this is using mValueTextView, not new VRAutoSizedLabelView
        if (mValueTextView != null) {
            mValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Always recolours the label. The auto-sized value and its caption are recoloured only outside
     * the bottom sheet, so a primary bottom-sheet value keeps the colour given in the constructor.
     * In the bottom sheet, the plain value and units views take the value and caption colours when
     * they exist.
     */
    public void setTextColor(int labelTextColor, int valueTextColor, int captionTextColor, ContainerType containerType) {
        mLabel.setTextColor(labelTextColor);
        if (mValue != null && containerType != ContainerType.MapBottomSheet) {
            mValue.setTextColor(valueTextColor, valueTextColor);
            mValue.setCaptionTextColor(captionTextColor, captionTextColor);
        }
        if (containerType == ContainerType.MapBottomSheet) {
            if (mValueTextView != null) {
                mValueTextView.setTextColor(valueTextColor);
            }
            if (mUnitsTextView != null) {
                mUnitsTextView.setTextColor(captionTextColor);
            }
        }

    }

    @Override
    public void setLabel(String label) {
        if (mLabel == null) return;
        String txt = (label != null ? label.replace(":", "").trim() : "");
        if (txt.equals(mLabel.getText())) return;
        MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
            @Override
            public void run() {
                mLabel.setText(txt);
            }
        });
    }

    /**
     * Reads back whichever value view exists. It returns null only if neither view was created.
     */
    public String getValue() {
        if (mValue != null) return mValue.getText();
        if (mValueTextView != null) return mValueTextView.getText().toString();
        return null;
    }

    /**
     * Returns the grid position last written by the GPS position field. It is null if that field
     * never ran or if prepareField found no coordinate.
     */
    public VRDoublePoint getGPSPositionValue() {
        return mLastGPSPosition;
    }

    /**
     * Calls {@link #setValue(String, String)} passing a null measure text.
     *
     * @param valueString the value string
     */
    @Override
    public void setValue(String valueString) {
        setValue(valueString, null);
    }

    /**
     * Sets the value text; a null value shows the invalid value string for the field type.
     *
     * @param valueString the value string
     * @param measureText the text used to measure the label, or null to keep the current one
     */
    private void setValue(String valueString, String measureText) {
        // Skip updates once the activity is finishing
        if(getContext() instanceof Activity && ((Activity)getContext()).isFinishing()){
            return;
        }
        // Branches on the constructor's rule that only one value view exists. In both branches a
        // null value becomes the invalid-value string for this field and container type, and a
        // value equal to the current text returns without posting, so repeated identical updates
        // cost nothing.
        if (mValue != null) {
            // The only caller in this class passes null, so the measure text is never changed from
            // here.
            if (measureText != null) {
                mValue.setMeasureText(measureText);
            }
            if (valueString == null)
                valueString = VRTripFieldUtils.getInvalidValueStringForType(getFieldType(), getContainerType());
            if (valueString.equals(mValue.getText()))
                return;
            // Copied to a final local because valueString may have been reassigned above, and the
            // Runnable can capture only an effectively final variable.
            final String txt = valueString;
            MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                @Override
                public void run() {
                    mValue.setText(txt);
                }
            });
        } else if (mValueTextView != null) {
            if (valueString == null)
                valueString = VRTripFieldUtils.getInvalidValueStringForType(getFieldType(), getContainerType());
            if (valueString.equals(mValueTextView.getText().toString()))
                return;
            final String txt = valueString;
            MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                @Override
                public void run() {
                    mValueTextView.setText(txt);
                }
            });
        }
    }

    @Override
    public void setValue(double valueDouble) {
        setValue(DecimalFormat.getInstance().format(valueDouble));
    }

    /**
     * Rounds to a whole number in the default locale using half-even rounding: 1013.5f becomes
     * "1,014" and 1012.5f becomes "1,012". The pressure field shows its readings this way.
     */
    public void setValue(float valueFloat) {
        NumberFormat formater = DecimalFormat.getInstance();
        formater.setMaximumFractionDigits(0);
        formater.setMinimumFractionDigits(0);
        setValue(formater.format(valueFloat));
    }

    @Override
    public void setUnits(String units) {
        if (units == null) units = "";
        if (mValue != null) {
            String caption = mValue.getCaption();
            if ((caption != null) && units.equalsIgnoreCase(caption)) return;
            final String txt = units;
            MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                @Override
                public void run() {
                    mValue.setCaption(txt);
                }
            });
        } else if (mUnitsTextView != null) {
            String txt = mUnitsTextView.getText().toString();
            if ((txt != null) && units.equalsIgnoreCase(txt)) return;
            final String str = units;
            MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                @Override
                public void run() {
                    mUnitsTextView.setText(str);
                }
            });
        }
    }

    @Override
    public void prepareField() {
        setUnits(""); // default - set later

        // Each source may be missing: the record controller, its track, the navigator or the GPS
        // holder can be null. Each case then falls back on its own, usually to the invalid-value
        // string via setValue(null).
        VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance();
        VRTrack currentRecordTrack = recordController != null ? recordController.getRecordTrack() : null;
        NavigatorController theNavigatorController = NavigatorController.getInstance();
        INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = theNavigatorController.getCurrentNavigator();
        VRGPSHolder gpsHolder = VRApplication.getGps();
        LocationStats locationStats = VRLocationProvider.getGpsInstance(getContext()).getLocationStats();
        // Read once and captured by the asynchronous callbacks below, so a unit change after this
        // call shows only on the next prepareField.
        final int unitType = UserSettings.getInstance().getLengthType();
        setLabel(str(VRTripViewPicker.titleResourceForFieldType(getFieldType(), true)));

        switch (getFieldType()) {
            // Time of day starts as the invalid value with empty units; onRecordTrackUpdated fills
            // in the clock.
            case 40:
                setValue(null);
                setUnits(null);
                break;
            // The four height statistics (gain, loss, max, min) arrive asynchronously, and both
            // value and units are derived from the delivered height. Without a record track, the
            // units are derived from 0.0 and the value shows the invalid string.
            case 18: // height gain
                if (currentRecordTrack != null) {
                    currentRecordTrack.getStats().getHeightGain(mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                            setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                        }
                    });
                } else {
                    setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                    setValue(null);
                }
                break;
            case 19: // height loss
                if (currentRecordTrack != null) {
                    currentRecordTrack.getStats().getHeightLoss(mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                            setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                        }
                    });
                } else {
                    setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                    setValue(null);
                }
                break;
            case 20: // max height
                if (currentRecordTrack != null) {
                    currentRecordTrack.getStats().getMaxHeight(mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                            setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                        }
                    });
                } else {
                    setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                    setValue(null);
                }
                break;
            case 21: // min height
                if (currentRecordTrack != null) {
                    currentRecordTrack.getStats().getMinHeight(mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                            setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                        }
                    });
                } else {
                    setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                    setValue(null);
                }
                break;
            case 23: // bearing
                // The navigator's angle is in radians, so 1.5708 becomes 90.0 degrees and shows as
                // "90". A negative angle shows the invalid value.
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double a = Math.toDegrees(currentNavigator.getBearingAngle());
                    if (a >= 0) {
                        setValue("" + Math.round(a));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 28: // name of next target
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    // Shows the name of the navigator's next interesting target. The navigation
                    // refresh later takes the name from VRNavigationStats.getNameNext instead.
                    setValue(currentNavigator.getNextInterestingTarget().getName());
                } else {
                    setValue(null);
                }
                break;
            case 24: // name of end
                // This test uses the controller's navigating flag rather than the navigator's.
                if ((theNavigatorController.isNavigating())
                        && (currentNavigator != null)) {
                    setValue(VRNavigationStats.Companion.getInstance().getNameEnd(theNavigatorController, currentNavigator));
                } else {
                    setValue(null);
                }
                break;
            case 32: // current segment distance
                // The units start from a zero distance so that a unit shows before any value. When
                // a distance is available, the units are computed again from it, because the unit
                // call takes the distance as input. The distance to finish and distance to target
                // cases follow the same order.
                setUnits(VRUnits.writeLengthUnitToString(0.0, unitType));
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double dist = currentNavigator.getCurrentSegmentDistance();
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), dist, unitType, false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(VRApplication.getAppContext(), dist, unitType));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 25: // distance to finish
                setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), 0.0, unitType));
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double dist = currentNavigator.getDistanceToFinish();
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(getContext(), dist, unitType, false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), dist, unitType));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 29: // distance to target
                setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), 0.0, unitType));
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    // Reads the navigator's own distance to target; the navigation refresh later
                    // uses VRNavigationStats.getDistanceToInterestingTarget.
                    double dist = currentNavigator.getDistanceToTarget();
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(getContext(), dist, unitType, false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), dist, unitType));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 7: // GPS position
                setLabel(str(R.string.trackview_gps_position));
                // With no GPS holder nothing is written, so the field keeps its earlier value.
                // Easting and northing are truncated to whole numbers before formatting: 412345.8
                // becomes 412345.
                if (gpsHolder != null) {
                    VRCoordinate coordinate = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1);
                    if (coordinate != null) {
                        mLastGPSPosition = coordinate.getEN(MapSettings.getInstance().getCountry());
                        setValue(VRUnits.writeCoordinatesToString((int) mLastGPSPosition.x, (int) mLastGPSPosition.y, unitType, true));
                    } else {
                        mLastGPSPosition = null;
                        setValue(null);
                    }
                }
                break;
            case 8: // GPS speed
                setUnits(VRUnits.getSpeedUnitAbbreviation(unitType));
                // The recent position's speed in km/h is converted to metres per second.
                // speedMetresPerSecondToString then picks the user's unit and whether to show a
                // decimal.
                VRGPSPosition lastPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
                if (lastPosition != null) {
                    setValue(speedMetresPerSecondToString(VRUnits.convertSpeedToMetresPerSecond(3, lastPosition.speedInKph()), unitType));
                } else {
                    setValue(null);
                }
                break;
            case 9: { // GPS heading
                VRGPSPosition position = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
                // A heading of zero or below counts as missing and shows the invalid value.
                if (position != null && position.heading() > 0) {
                    setValue(singleDecimalFormat.format(position.heading()));
                } else {
                    setValue(null);
                }
                break;
            }
            case 10: // GPS altitude
                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                // Altitude uses the same path as live fixes. A null recent position reaches
                // onPositionUpdate and shows the invalid value there.
                onPositionUpdate(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1));
                break;
            case 14: // distance
                setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), 0.0, unitType));
                if (currentRecordTrack != null) {
                    currentRecordTrack.getStats().getDistance(true, mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            // A NaN distance shows a dash rather than the invalid-value string,
                            // and the units are still derived from it.
                            if (Double.isNaN(value)) {
                                setValue("-");
                            } else {
                                setValue(DistanceFormatter.writeLengthToString(getContext(), value, unitType, false));
                            }
                            setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), value, unitType));
                        }
                    });
                } else {
                    setValue(null);
                }
                break;
            case 15: // duration
                if (currentRecordTrack != null) {
                    // Here the duration always uses the hours, minutes and seconds form;
                    // onRecordTrackUpdated drops the hours when under one hour.
                    currentRecordTrack.getStats().getDuration(mCancelIndicator)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long value) {
                            setValue(VRUnits.writeHoursMinutesSecondsFromMillis(value));
                        }
                    });
                } else {
                    setValue(null);
                }
                break;
            case 11: // average speed
                setUnits(VRUnits.getSpeedUnitAbbreviation(unitType));
                if (currentRecordTrack != null) {
                    // The average speed is returned synchronously as a double, and NaN shows as a
                    // dash.
                    double avSpeed = currentRecordTrack.getStats().getAverageSpeedBlocking(mCancelIndicator);
                    if (Double.isNaN(avSpeed)) {
                        setValue("-");
                    } else {
                        setValue(speedMetresPerSecondToString(avSpeed, unitType));
                    }
                } else {
                    setValue(null);
                }
                break;
            case 12: // average moving speed
                setUnits(VRUnits.getSpeedUnitAbbreviation(unitType));
                if (currentRecordTrack != null) {
                    double avSpeed = currentRecordTrack.getStats().getAverageMovingSpeedBlocking(mCancelIndicator);
                    // NaN needs no separate check here because speedMetresPerSecondToString turns
                    // it into a dash.
                    setValue(speedMetresPerSecondToString(avSpeed, unitType));
                } else {
                    setValue(null);
                }
                break;
            case 13: // max speed
                setUnits(VRUnits.getSpeedUnitAbbreviation(unitType));
                // The maximum speed comes from the record controller, so it shows whenever a
                // controller exists, even if no track is being recorded.
                if (recordController != null) {
                    setValue(speedMetresPerSecondToString(recordController.getMaximumRecordedGPSSpeed(), unitType));
                } else {
                    setValue(null);
                }
                break;
            case 16: // time moving
                if (currentRecordTrack != null) {
                    // Moving and stationary times are fetched synchronously and written as hours,
                    // minutes and seconds.
                    long ms = currentRecordTrack.getStats().getDurationWhileMovingBlocking(mCancelIndicator);
                    setValue(VRUnits.writeHoursMinutesSecondsFromMillis(ms));
                } else {
                    setValue(null);
                }
                break;
            case 17: // time stationary
                if (currentRecordTrack != null) {
                    long ms = currentRecordTrack.getStats().getDurationWhileStationaryBlocking(mCancelIndicator);
                    setValue(VRUnits.writeHoursMinutesSecondsFromMillis(ms));
                } else {
                    setValue(null);
                }
                break;
            case 52: // max heart rate
                if (currentRecordTrack != null) {
                    // The rate is a double, so 142 bpm shows as "142.0", while zero or below means
                    // no data and shows a dash. Without a track, the heart-rate fields show "-"
                    // with "bpm" rather than the invalid-value string.
                    double avHR = currentRecordTrack.getStats().getMaxHeartRateBlocking();
                    if (avHR > 0) {
                        setValue("" + avHR);
                    } else {
                        setValue("-");
                    }
                    setUnits("bpm");
                } else {
                    setValue("-");
                    setUnits("bpm");
                }
                break;
            case 54: // average heart rate
                if (currentRecordTrack != null) {
                    double avHR = currentRecordTrack.getStats().getAverageHeartRateBlocking();
                    if (avHR > 0) {
                        setValue("" + avHR);
                    } else {
                        setValue("-");
                    }
                    setUnits("bpm");
                } else {
                    setValue("-");
                    setUnits("bpm");
                }
                break;
            case 53: // min heart rate
                if (currentRecordTrack != null) {
                    double avHR = currentRecordTrack.getStats().getMinHeartRateBlocking();
                    if (avHR > 0) {
                        setValue("" + avHR);
                    } else {
                        setValue("-");
                    }
                    setUnits("bpm");
                } else {
                    setValue("-");
                    setUnits("bpm");
                }
                break;
            case 31: // time to next target
                // next starts at 0, so when not navigating this field shows a zero duration rather
                // than the invalid value; only a negative estimate shows the invalid value. The
                // variable is declared in the switch's scope, and the following case reuses it.
                long next = 0;
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    next = VRNavigationStats.Companion.getInstance().getEstimatedTimeToInterestingTarget(getContext(), currentNavigator, locationStats);
                }
                if (next >= 0) {
                    setValue(VRUnits.writeHoursMinutesSecondsFromMillis(next));
                } else {
                    setValue(null);
                }
                break;
            case 30: // arrival time at next target
                // Reuses next from the case above, which compiles only because that declaration
                // comes earlier in the switch. Starting at -1 makes the not-navigating path show
                // the invalid value.
                next = -1;
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    next = VRNavigationStats.Companion.getInstance().getEstimatedTimeToInterestingTarget(getContext(), currentNavigator, locationStats);
                }
                if (next >= 0) {
                    // Arrival time is the current time plus the remaining milliseconds, formatted
                    // with the default locale's time style. For example, 90 000 ms remaining at
                    // 14:00:00 shows 14:01:30.
                    setValue(DateFormat.getTimeInstance().format(next + System.currentTimeMillis()));
                } else {
                    setValue(null);
                }
                break;
            case 27: // time to finish
                // As with the time to the next target, starting at 0 shows a zero duration when
                // the navigator or the location stats are missing, or when not navigating.
                long next2 = 0;
                if (currentNavigator != null && locationStats != null) {
                    if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                        next2 = VRNavigationStats.Companion.getInstance().getTimeToEnd(currentNavigator, locationStats);
                    }
                }
                if (next2 >= 0) {
                    setValue(DistanceFormatter.writeHoursMinutesSecondsFromMillis(next2));
                } else {
                    setValue(null);
                }
                break;
            case 26: // arrival time at finish
                // Starting at -1 shows the invalid value when there is no navigation. Otherwise
                // the remaining time is added to the current time and formatted in the locale's
                // time style.
                long nextTo4 = -1;
                if (currentNavigator != null && locationStats != null) {
                    if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                        nextTo4 = VRNavigationStats.Companion.getInstance().getTimeToEnd(currentNavigator, locationStats);
                    }
                }
                if (nextTo4 >= 0) {
                    setValue(DateFormat.getTimeInstance().format(nextTo4 + System.currentTimeMillis()));
                } else {
                    setValue(null);
                }
                break;
            case 48: // elevation from height data
                // The recent coordinate's latitude and longitude are looked up in height data,
                // with no cancel indicator. A NaN result means no data at that point and shows the
                // invalid value.
                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                VRCoordinate coordinate = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1);
                if (coordinate != null) {
                    HeightProvider hp = HeightProvider.getInstance();
                    hp.getHeightLatLon(coordinate.getLatitude(), coordinate.getLongitude(), null)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            if (Double.isNaN(value)) {
                                setValue(null);
                            } else {
                                setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                            }
                        }
                    });
                } else {
                    setValue(null);
                }
                break;
            case 33: // velocity made good
                // The label is replaced by the abbreviated title. VMG is a speed in metres per
                // second, and NaN shows the invalid value.
                setUnits(VRUnits.getSpeedUnitAbbreviation(unitType));
                setLabel(str(R.string.trackview_vmg_abbr));
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    final double vmg = VRNavigationStats.Companion.getInstance().getVMG(currentNavigator);
                    if (Double.isNaN(vmg)) {
                        setValue(null);
                    } else {
                        setValue(DistanceFormatter.writeSpeedMetresPerSecondToString(getContext(), vmg, unitType, false));
                    }
                } else {
                    setValue(null);
                }
                break;
            case 4: { // sunrise / sunset
                // Sunrise, sunset and solar noon share the three text slots: sunrise in the label,
                // sunset in the value and solar noon in the units. The height unit set first is
                // overwritten in both branches. Only a valid and accurate fix is used, and it is
                // stored so that onPositionUpdate skips recomputing until the user moves a
                // kilometre.
                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                VRGPSPosition currentPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
                if (currentPosition != null && currentPosition.isValid() && currentPosition.isAccurate()) {
                    mLastCalculatedSunsetPosition = currentPosition;
                    setLabel(VRSolarUtils.getSunriseString(currentPosition.latitude(), currentPosition.longitude()));
                    setValue(VRSolarUtils.getSunsetString(currentPosition.latitude(), currentPosition.longitude()));
                    setUnits(VRSolarUtils.getSolarNoonString(currentPosition.latitude(), currentPosition.longitude()));
                } else {
                    // Without a usable fix, each slot shows its localised title followed by ":
                    // --".
                    setLabel(str(R.string.trackview_sunrise) + ": --");
                    setValue(str(R.string.trackview_sunset) + ": --");
                    setUnits(str(R.string.trackview_solarNoon) + ": --");
                }
            }
            break;
            case -1: {
                // Type -1 clears the label, units and value to empty strings.
                setLabel("");
                setUnits("");
                setValue("");
            }
            break;
        }
    }

    @Override
    public void onPositionUpdate(VRGPSPosition lastPosition) {
        final short country = MapSettings.getInstance().getCountry();
        final int unitType = UserSettings.getInstance().getLengthType();
        switch (getFieldType()) {
            case 4: { // sunrise / sunset
                if (lastPosition != null && lastPosition.isValid() && lastPosition.isAccurate()) {
                    // Both positions are projected to integer grid points for the current country
                    // before measuring. After moving 800 m nothing changes; at 1200 m the strings
                    // are recomputed and this fix becomes the new reference.
                    VRIntegerPoint currentPosition = new VRIntegerPoint(lastPosition.easting(country), lastPosition.northing(country));
                    double distanceBetweenPointsMetres;
                    if (mLastCalculatedSunsetPosition != null) {
                        VRIntegerPoint lastCalculatedSunsetPosition = new VRIntegerPoint(mLastCalculatedSunsetPosition.easting(country), mLastCalculatedSunsetPosition.northing(country));
                        VRCoordConvertor convertor = VRCoordConvertor.getConvertor();
                        distanceBetweenPointsMetres = convertor.distanceBetweenPointsMetres(currentPosition, lastCalculatedSunsetPosition);
                    } else {
                        // Nothing calculated yet, so calculate now
                        distanceBetweenPointsMetres = 1000;
                    }
                    // Only recalculate after moving at least a kilometre
                    if (distanceBetweenPointsMetres >= 1000) {
                        mLastCalculatedSunsetPosition = lastPosition;
                        setLabel(VRSolarUtils.getSunriseString(lastPosition.latitude(), lastPosition.longitude()));
                        setValue(VRSolarUtils.getSunsetString(lastPosition.latitude(), lastPosition.longitude()));
                        setUnits(VRSolarUtils.getSolarNoonString(lastPosition.latitude(), lastPosition.longitude()));
                    }
                }
                break;
            }
            case 48: { // elevation from height data
                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, unitType));
                // Unlike sunrise and sunset, this needs no accuracy check: a valid fix is enough
                // to start a height lookup.
                if (lastPosition != null && lastPosition.isValid()) {
                    HeightProvider.getInstance().getHeightLatLon(lastPosition.latitude(), lastPosition.longitude(), null)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            if (Double.isNaN(value)) {
                                setValue(null);
                            } else {
                                setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, unitType, false));
                                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, unitType));
                            }
                        }
                    });
                } else {
                    setValue(null);
                }
                break;
            }
            case 7: { // GPS position
                // The GPS position, speed and heading branches call methods on lastPosition with
                // no null check, so they need a non-null position. The coordinates here are
                // formatted with the unit-type setting rather than the length type that
                // prepareField passes.
                mLastGPSPosition = new VRDoublePoint(lastPosition.easting(country), lastPosition.northing(country));
                setValue(VRUnits.writeCoordinatesToString(lastPosition.easting(country), lastPosition.northing(country), UserSettings.getInstance().getUnitType(), true));
                break;
            }
            case 8: { // GPS speed
                // Speed and heading show only when the fix reports valid course data; otherwise
                // they show the invalid value. This speed goes through VRUnits directly rather
                // than speedMetresPerSecondToString.
                if (lastPosition.courseDataValid()) {
                    setValue(VRUnits.writeSpeedMetresPerSecondToString(VRUnits.convertSpeedToMetresPerSecond(3, lastPosition.speedInKph()), unitType, false));
                } else {
                    setValue(null);
                }
                break;
            }
            case 9: { // GPS heading
                if (lastPosition.courseDataValid()) {
                    setValue(singleDecimalFormat.format(lastPosition.heading()));
                } else {
                    setValue(null);
                }
                break;
            }
            case 10: { // GPS altitude
                // Altitude needs the fix to report valid altitude data. The height shown comes
                // from VRGPSHolder.getGPSAltitude for that fix.
                if (lastPosition != null && lastPosition.altitudeDataValid()) {
                    setValue(DistanceFormatter.writeHeightToString(getContext(), VRGPSHolder.getGPSAltitude(lastPosition), unitType, false));
                } else {
                    setValue(null);
                }
                break;
            }
        }
    }

    @Override
    protected void onRecordTrackUpdated(VRTrack currentRecordTrack) {
        if (getFieldType() == 40) { // time of day
            // At 14:05:09 the value reads "2:05:09" and the units read "PM", both upper-cased. The
            // "aa" pattern gives the locale's AM/PM marker.
            if (mCalendar == null) mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            setValue(android.text.format.DateFormat.format("h:mm:ss", mCalendar).toString().toUpperCase());
            setUnits(android.text.format.DateFormat.format("aa", mCalendar).toString().toUpperCase());
            return;
        }
        if (currentRecordTrack == null) {
            setValue(null);
            return;
        }

        // Callbacks below read the length type from UserSettings when they run, not when they
        // subscribe.
        VRTrackStats stats = currentRecordTrack.getStats();
        final UserSettings userSettings = UserSettings.getInstance();

        switch (getFieldType()) {
            case 11: // average speed
                // Speeds here are formatted by VRUnits with the user's length type.
                setValue(VRUnits.writeSpeedMetresPerSecondToString(currentRecordTrack.getStats().getAverageSpeedBlocking(mCancelIndicator), userSettings.getLengthType(), false));
                break;
            case 12: // average moving speed
                setValue(VRUnits.writeSpeedMetresPerSecondToString(currentRecordTrack.getStats().getAverageMovingSpeedBlocking(mCancelIndicator), userSettings.getLengthType(), false));
                break;
            case 13: // max speed
                VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance(getContext());
                if (controller != null) {
                    setValue(VRUnits.writeSpeedMetresPerSecondToString(controller.getMaximumRecordedGPSSpeed(), UserSettings.getInstance().getLengthType(), false));
                } else {
                    setValue(null);
                }
                break;
            case 14: // distance
                // Distance is formatted by VRUnits; NaN shows as a dash, and the units are still
                // derived from the value.
                stats.getDistance(true, mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double value) {
                        if (Double.isNaN(value)) {
                            setValue("-");
                        } else {
                            setValue(VRUnits.writeLengthToString(value, UserSettings.getInstance().getLengthType(), false));
                        }
                        setUnits(VRUnits.writeLengthUnitToString(value, UserSettings.getInstance().getLengthType()));
                    }
                });
                break;
            case 18: // height gain
                stats.getHeightGain(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double value) {
                        setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                        setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType()));
                    }
                });
                break;
            case 19: // height loss
                stats.getHeightLoss(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double value) {
                        setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                        setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType()));
                    }
                });
                break;
            case 20: // max height
                stats.getMaxHeight(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double value) {
                        setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                        setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType()));
                    }
                });
                break;
            case 21: // min height
                stats.getMinHeight(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double value) {
                        setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                        setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType()));
                    }
                });
                break;
            case 15: // duration
                stats.getDuration(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long value) {
                        String text = "";

                        // Durations under one hour drop the hours. 3,570,000 ms (59 min 30 s)
                        // takes the minutes-and-seconds form, while 3,600,000 ms takes the hours
                        // form.
                        if (value < DateUtils.HOUR_IN_MILLIS) {
                            text = DistanceFormatter.writeMinutesSecondsFromMillis(value);
                        } else {
                            text = DistanceFormatter.writeHoursMinutesSecondsFromMillis(value);
                        }

                        setValue(text);
                    }
                });
                break;
            case 16: // time moving
                long msMoving = stats.getDurationWhileMovingBlocking(mCancelIndicator);
                setValue(DistanceFormatter.writeHoursMinutesSecondsFromMillis(msMoving));
                break;
            case 17: // time stationary
                long msStationary = stats.getDurationWhileStationaryBlocking(mCancelIndicator);
                setValue(DistanceFormatter.writeHoursMinutesSecondsFromMillis(msStationary));
                break;
            case 54: // average heart rate
                // Same heart-rate rule as prepareField: a positive value prints as a double with
                // "bpm", anything else shows a dash.
                double avHR = stats.getAverageHeartRateBlocking();
                if (avHR > 0) {
                    setValue("" + avHR);
                } else {
                    setValue("-");
                }
                setUnits("bpm");
                break;
            case 52: // max heart rate
                double maxHR = stats.getMaxHeartRateBlocking();
                if (maxHR > 0) {
                    setValue("" + maxHR);
                } else {
                    setValue("-");
                }
                setUnits("bpm");
                break;
            case 53: // min heart rate
                double minHR = stats.getMinHeartRateBlocking();
                if (minHR > 0) {
                    setValue("" + minHR);
                } else {
                    setValue("-");
                }
                setUnits("bpm");
                break;
        }
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
        // Only fields that depend on navigation are updated here
        if (!VRTripFieldUtils.requiresNavigation(getFieldType())) {
            return;
        }
        NavigatorController theNavigatorController = NavigatorController.getInstance();
        INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = theNavigatorController.getCurrentNavigator();

        if (!theNavigatorController.isNavigating()) {
            setValue(null);
            return;
        }

        final UserSettings userSettings = UserSettings.getInstance();
        final LocationStats locationStats = VRLocationProvider.getGpsInstance(getContext()).getLocationStats();
        switch (getFieldType()) {
            case 23: // bearing
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double a = Math.toDegrees(currentNavigator.getBearingAngle());
                    if (a >= 0) {
                        setValue("" + Math.round(a));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 28: // name of next target
                if ((theNavigatorController.isNavigating())
                        && (currentNavigator != null)) {
                    // The next target's name comes from VRNavigationStats here, whereas
                    // prepareField reads it from the navigator's next interesting target.
                    setValue(VRNavigationStats.Companion.getInstance().getNameNext(theNavigatorController, currentNavigator));
                } else {
                    setValue(null);
                }
                break;
            case 24: // name of end
                if ((theNavigatorController.isNavigating())
                        && (currentNavigator != null)) {
                    setValue(VRNavigationStats.Companion.getInstance().getNameEnd(theNavigatorController, currentNavigator));
                } else {
                    setValue(null);
                }
                break;
            case 26: // arrival time at finish
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    long nextTo4 = VRNavigationStats.Companion.getInstance().getTimeToEnd(currentNavigator, locationStats);
                    if (nextTo4 >= 0) {
                        // The arrival time is the remaining milliseconds plus the current time, in
                        // the default locale's time style.
                        setValue(DateFormat.getTimeInstance().format(nextTo4 + System.currentTimeMillis()));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 27: // time to finish
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    long next2 = VRNavigationStats.Companion.getInstance().getTimeToEnd(currentNavigator, locationStats);
                    if (next2 >= 0) {
                        setValue(VRUnits.writeHoursMinutesSecondsFromMillis(next2));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 30: // arrival time at next target
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    long next = VRNavigationStats.Companion.getInstance().getEstimatedTimeToInterestingTarget(getContext(), currentNavigator, locationStats);
                    if (next >= 0) {
                        setValue(DateFormat.getTimeInstance().format(next + System.currentTimeMillis()));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 31: // time to next target
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    long next3 = VRNavigationStats.Companion.getInstance().getEstimatedTimeToInterestingTarget(getContext(), currentNavigator, locationStats);
                    if (next3 >= 0) {
                        setValue(VRUnits.writeHoursMinutesSecondsFromMillis(next3));
                    } else {
                        setValue(null);
                    }
                } else {
                    setValue(null);
                }
                break;
            case 29: // distance to target
                // Distance to next interesting target, it could be a segment or an sequence of adjacent segments
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double dist = VRNavigationStats.Companion.getInstance().getDistanceToInterestingTarget(currentNavigator);
                    // A negative distance means none is available. The value becomes invalid and
                    // the units fall back to the zero-distance unit, so the unit beside it is not
                    // left from an earlier distance. The current segment and finish cases follow
                    // the same rule.
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(getContext(), dist, userSettings.getLengthType(), false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), dist, userSettings.getLengthType()));
                    } else {
                        setValue(null);
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), 0.0, userSettings.getLengthType()));
                    }
                } else {
                    setValue(null);
                }
                break;
            case 32: // current segment distance
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    double dist = currentNavigator.getCurrentSegmentDistance();
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), dist, userSettings.getLengthType(), false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(VRApplication.getAppContext(), dist, userSettings.getLengthType()));
                    } else {
                        setValue(null);
                        setUnits(DistanceFormatter.writeLengthUnitToString(VRApplication.getAppContext(), 0.0, userSettings.getLengthType()));
                    }
                } else {
                    setValue(null);
                }
                break;
            case 25: // distance to finish
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    // Distance to finish comes from VRNavigationStats here, while prepareField
                    // asks the navigator directly.
                    double dist = VRNavigationStats.Companion.getInstance().getDistanceToFinish(currentNavigator);
                    if (dist >= 0) {
                        setValue(DistanceFormatter.writeLengthToString(getContext(), dist, userSettings.getLengthType(), false));
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), dist, userSettings.getLengthType()));
                    } else {
                        setValue(null);
                        setUnits(DistanceFormatter.writeLengthUnitToString(getContext(), 0.0, userSettings.getLengthType()));
                    }
                } else {
                    setValue(null);
                }
                break;
            case 33: // velocity made good
                if ((currentNavigator != null) && currentNavigator.isNavigating()) {
                    final double vmg = VRNavigationStats.Companion.getInstance().getVMG(currentNavigator);
                    // The VMG is passed straight to the formatter with the user's length type.
                    setValue(DistanceFormatter.writeSpeedMetresPerSecondToString(VRApplication.getAppContext(), vmg, userSettings.getLengthType(), false));
                } else {
                    setValue(null);
                }
                break;
        }
    }

    /**
     * Formats a speed in metres per second in the user's unit. NaN gives a dash.
     * VRTripFieldUtils.showDecimalForSpeed decides whether the formatter gets 1, for one decimal
     * digit, or 0, for none.
     */
    protected String speedMetresPerSecondToString(double speedMetresPerSecond, int unitType){
        if(Double.isNaN(speedMetresPerSecond)){
            return "-";
        }
        int showDecimal = VRTripFieldUtils.showDecimalForSpeed(speedMetresPerSecond) ? 1 : 0;
        String speedString = DistanceFormatter.writeSpeedMetresPerSecondToString(getContext(), speedMetresPerSecond, unitType, false, showDecimal);
        return speedString;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        mSubscription = new SubscriptionList();
        if (getFieldType() == 56){ // pressure
            // Each cycle takes at most five readings and emits only the last one when they end.
            // repeatWhen then resubscribes 10 seconds after that completion, so the field changes
            // at most once per cycle.
            mSubscription.add(AltitudeProvider.getInstance(getContext()).getPressureObservable()
                    .limit(5)
                    .last()
                    .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                        @Override
                        public Observable<?> call(Observable<? extends Void> observable) {
                            return observable.delay(10, TimeUnit.SECONDS);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Float>() {
                        @Override
                        public void call(Float value) {
                            // Pressure is shown as a whole number with the localised pressure
                            // unit.
                            setValue(value.floatValue());
                            setUnits(getContext().getString(R.string.units_pressure));
                        }
                    }));
        }

        if (getFieldType() == 57){ // barometric altitude
            // Same five-reading, ten-second cycle as pressure. A NaN altitude shows the invalid
            // value, and the unit is derived from 0.0 rather than from the altitude.
            mSubscription.add(AltitudeProvider.getInstance(getContext()).getAltitudeObservable()
                    .limit(5)
                    .last()
                    .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                        @Override
                        public Observable<?> call(Observable<? extends Void> observable) {
                            return observable.delay(10, TimeUnit.SECONDS);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            if(!Double.isNaN(value)) {
                                setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, UserSettings.getInstance().getLengthType()));
                            } else {
                                setValue(null);
                            }
                        }
                    }));
        }

        if (getFieldType() == 58){ // map calibrated barometric altitude
            // Each completed altitude observable is resubscribed 10 seconds later, with no limit
            // on readings per cycle, so every value it emits reaches the field.
            mSubscription.add(MapCalibratedBarometricAltitude.getInstance(getContext()).getCurrentAltitude(getContext())
                    .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                        @Override
                        public Observable<?> call(Observable<? extends Void> observable) {
                            return observable.delay(10, TimeUnit.SECONDS);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double value) {
                            if(!Double.isNaN(value)) {
                                setValue(DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), false));
                                setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, UserSettings.getInstance().getLengthType()));
                            } else {
                                setValue(null);
                            }
                        }
                    }));
        }
    }
}
