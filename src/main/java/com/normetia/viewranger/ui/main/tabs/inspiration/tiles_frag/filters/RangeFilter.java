/*
 * Length range filter over an int-array resource of thresholds. The range is stored as a pair of
 * indices into that array under two preference keys. show() opens a dialog with a range bar whose
 * ticks are those indices. Slider moves update mCurrentRange, and Apply saves it, relabels the
 * button and notifies the listener only when it differs from mSavedRange. The last index is
 * labelled "Max", and getValue returns the threshold values at the saved indices.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.materialrangebar.RangeBar;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views.LengthView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;

public class RangeFilter extends BaseFilter {

    private int[] mItems;
    private int[] mSavedRange;
    private int[] mCurrentRange;

    private final int mItemsListeId;

    public RangeFilter(View parent, int imageView, String imageViewText, String buttonText, int itemsListId,
                       OnFilterChanged callback) {
        super(parent, imageView, imageViewText, buttonText, callback);
        mItemsListeId = itemsListId;
        mItems = getContext().getResources().getIntArray(itemsListId);


        int minRange = sharedPreferences.getInt("preference_filter_range_form", -1);
        int maxRange = sharedPreferences.getInt("preference_filter_range_to", -1);
        // With 6 items, a stored pair (1,5) is restored, while (2,6) or (-1,3) is ignored and
        // mSavedRange stays null.
        if (minRange >= 0 && maxRange > 0 && maxRange <= mItems.length - 1) {
            mSavedRange = new int[]{minRange, maxRange};
            LengthView lengthView = (LengthView) mButton;
            lengthView.update(getText(minRange), getText(maxRange));

        }
    }

    @Override
    public void show() {
        // Once a saved range exists, slider edits work on a copy, so mSavedRange changes only on
        // apply. Otherwise the span starts at 0..last index.
        if (mSavedRange == null) {
            mCurrentRange = new int[]{0, mItems.length - 1};
        } else {
            mCurrentRange = new int[]{mSavedRange[0], mSavedRange[1]};
        }
        // The first opening records the full span as mSavedRange, so getValue is non-null after
        // any dialog opening, even one that is cancelled.
        if (mSavedRange == null) {
            mSavedRange = new int[]{mCurrentRange[0], mCurrentRange[1]};
        }
        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Length - Open");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(mTitle);
        builder.customView(R.layout.inspiration_filter_length_range, false);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.positiveText(R.string.dialog_button_apply);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Length - Cancel");
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                // An unchanged range writes nothing, logs no apply and does not call the listener.
                if (mSavedRange == null || mSavedRange[0] != mCurrentRange[0] || mSavedRange[1] != mCurrentRange[1]) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("preference_filter_range_form", mCurrentRange[0]);
                    editor.putInt("preference_filter_range_to", mCurrentRange[1]);
                    editor.apply();

                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Length - Apply");

                    LengthView lengthView = (LengthView) mButton;
                    lengthView.update(getText(mCurrentRange[0]), getText(mCurrentRange[1]));
                    // mSavedRange now refers to the same array as mCurrentRange. show() replaces
                    // mCurrentRange with a fresh copy before the next edit.
                    mSavedRange = mCurrentRange;
                    mListener.filterChanged();
                }
            }

        });
        // The custom view exists only once the dialog is shown, so the range bar is set up after
        // show().
        View customView = builder.show().getCustomView();

        final TextView fromText = (TextView) customView.findViewById(R.id.length_from_text);
        final TextView toText = (TextView) customView.findViewById(R.id.length_to_text);
        final RangeBar rangeBar = (RangeBar) customView.findViewById(R.id.rangebar);
        // Ticks run from 0 to the last index, so pin indices are array indices.
        rangeBar.setTickHeight(0);
        rangeBar.setTickStart(0);
        rangeBar.setTickEnd(mItems.length - 1);
        rangeBar.setRangePinsByIndices(mSavedRange[0], mSavedRange[1]);

        fromText.setText(getUnit(mSavedRange[0]));
        toText.setText(getUnit(mSavedRange[1]));

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // An index of -1 leaves its label as it is.
                if (leftPinIndex != -1) {
                    fromText.setText(getUnit(leftPinIndex));
                }
                if (rightPinIndex != -1) {
                    toText.setText(getUnit(rightPinIndex));
                }

                // Only in-bounds spans with distinct pins are stored. If both pins sit on 3, the
                // labels show 3 while mCurrentRange keeps the previous span.
                if (leftPinIndex >= rangeBar.getTickStart() && rightPinIndex <= rangeBar.getTickEnd() && leftPinIndex != rightPinIndex) {
                    mCurrentRange[0] = leftPinIndex;
                    mCurrentRange[1] = rightPinIndex;
                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Length - Slider");
                }
            }
        });
    }

    public ArrayList<Integer> getValue() {
        if (mSavedRange == null)
            return null;
        // Clamps the upper index to the last entry before the lookup.
        int to = Math.min(mItems.length - 1, mSavedRange[1]);
        ArrayList<Integer> values = new ArrayList<>();
        values.add(mItems[mSavedRange[0]]);
        values.add(mItems[to]);
        return values;
    }

    /**
     * Any index but the last gets the number followed by the length-unit abbreviation for 10000 in
     * the user's length type. The last index gets only "Max".
     */
    private String getUnit(int index) {
        if (index == -1) {
            return "";
        }

        if (index == mItems.length - 1) {// check the last item
            return getText(index);
        } else {
            int distanceType = DistanceFormatter.getTypeForLength(10000, UserSettings.getInstance().getLengthType());
            String unit = DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(), distanceType);
            String text = getText(index) + " " + unit;
            return text;
        }
    }

    /**
     * A negative index gives "", an index at or past the last entry gives "Max", and any other
     * index gives its threshold value as text.
     */
    private String getText(int index) {
        if (index < 0) {
            return "";
        }
        if (index >= mItems.length - 1) {// check the last item
            return "Max";
        }
        return mItems[index] + "";
    }


}
