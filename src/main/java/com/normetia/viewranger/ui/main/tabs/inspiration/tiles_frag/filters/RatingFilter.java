/*
 * Star-rating filter whose applied value is held only in memory, with -1 meaning none. show()
 * opens a StarsView set to the applied value. Star taps and clear write to tempValue. Apply copies
 * tempValue into mValue, updates the RatingView button and notifies the listener only when the
 * value changed, and Cancel only logs.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views.RatingView;
import com.normetia.viewranger.ui.views.StarsView;

public class RatingFilter extends BaseFilter {

    private int mValue = -1;
    /**
     * Pending choice from the open dialog. show() does not reset it, so it keeps the last tapped
     * or cleared value.
     */
    private int tempValue = -1;

    public RatingFilter(View parent, int imageView, String imageViewText, String buttonText, OnFilterChanged callback) {
        super(parent, imageView, imageViewText, buttonText, callback);
    }

    @Override
    public void show() {

        final StarsView starsView = new StarsView(getContext(), true, true, getContext().getResources().getColor(R.color.accentBlue), 0xFFAAAAAA);

        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Rating - Open");

        starsView.setRating(mValue);
        starsView.setListener(new StarsView.StarClickLister() {
            @Override
            public void star(int rating) {
                tempValue = rating;
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Rating - Star");
            }

            @Override
            public void clear() {
                tempValue = -1;
            }
        });

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(mTitle);
        builder.customView(starsView, false);
        builder.positiveText(com.normetia.viewranger.android.R.string.dialog_button_apply);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // If mValue and tempValue are both 3, Apply leaves the button as it is and the
                // listener is not called.
                if (mValue == tempValue) {
                    return;
                } else {
                    mValue = tempValue;
                    ((RatingView) mButton).update(mValue);
                    mListener.filterChanged();
                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Rating - Apply");
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Rating - Cancel");
            }
        });
        builder.show();
    }

    /**
     * Returns the last applied rating, or -1 if none has been applied.
     */
    public Integer getValue() {
        return mValue;
    }

}
