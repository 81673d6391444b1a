package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.controls.VRCircleButton;

/**
 * A VRCircleButton inside a round ring of the outer border colour, so it stands out where it
 * overlaps the panels of MainPanel. Clicks go to the circle button.
 */
class BorderCircleButton extends FrameLayout {
    private VRCircleButton mCircleButton;
    private GradientDrawable mBorder = new GradientDrawable();

    public BorderCircleButton(Context context) {
        super(context);
        mBorder.setShape(GradientDrawable.OVAL);
        setBackgroundDrawable(mBorder);
        mCircleButton = new VRCircleButton(context);
        addView(mCircleButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public VRCircleButton getCircleButton() {
        return mCircleButton;
    }

    public void setOuterBorderColor(int color) {
        mBorder.setColor(color);
    }

    public void setOuterBorderWidth(int width) {
        setPadding(width, width, width, width);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mCircleButton.setOnClickListener(l);
    }
}
