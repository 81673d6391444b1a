/*
 * A placeholder trip field with no data. It stacks a label, which prepareField fills with an
 * empty-track string, above an italic hint. Each data and navigation callback from VRTripFieldView
 * is overridden with an empty body, so updates leave the view unchanged.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRTripFieldBlankView extends VRTripFieldView {
    private TextView mLabel;

    public VRTripFieldBlankView(Context context, ContainerType type) {
        super(context, type);

        // The Map container uses the map text colour and others use the tripview value colour;
        // only the hint applies it.
        int textColor = (type == ContainerType.Map) ? getResources().getColor(R.color.mapTripViewTextColor) : getResources().getColor(R.color.tripview_text_value_normal);

        LinearLayout vlay = new LinearLayout(context);
        vlay.setOrientation(LinearLayout.VERTICAL);
        vlay.setGravity(Gravity.CENTER_HORIZONTAL);

        addView(vlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mLabel = new TextView(context);
        // The label gets 4 dp of top padding only.
        int paddingHide = ScreenUtils.dp(4);
        mLabel.setPadding(0, paddingHide, 0, 0);
        formatLabelTextView(mLabel);
        formatLabelBackground(mLabel);

        vlay.addView(mLabel, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // hint.
        TextView hint = new TextView(context);
        // The hint mirrors its parent's pressed and focused state.
        hint.setDuplicateParentStateEnabled(true);
        hint.setGravity(Gravity.CENTER);
        hint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        hint.setTextSize(10);
        hint.setTextColor(textColor);
        hint.setText(context.getString(R.string.trackview_hint));
        int paddingLeftRight = ScreenUtils.dp(2);
        hint.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        vlay.addView(hint, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // addView on a LinearLayout gives the hint LinearLayout.LayoutParams, so the cast holds.
        // Weight 1 lets the hint take the vertical space left below the label.
        LinearLayout.LayoutParams hintLayParams = (LinearLayout.LayoutParams) hint.getLayoutParams();
        hintLayParams.weight = 1.0f;
    }

    @Override
    public void prepareField() {
        Context c = getContext();
        // The label text is set here rather than in the constructor, so it shows only after
        // prepareField is called.
        mLabel.setText(c.getString(R.string.trackview_empty));
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {

    }

    @Override
    public void setValue(double value) {

    }

    @Override
    public void setUnits(String units) {

    }

    @Override
    public void setLabel(String value) {

    }

    /**
     * String values are ignored like numeric ones, so the label keeps its empty-track text.
     */
    @Override
    public void setValue(String value) {

    }

    @Override
    public void onPositionUpdate(VRGPSPosition pos) {

    }

    @Override
    protected void onRecordTrackUpdated(VRTrack track) {

    }
}
