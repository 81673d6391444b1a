/*
 * Draws a horizontal bar whose left part is filled in proportion to a value from 0 to 1. The
 * constructor loads four colour sets from resources: normal and focused, for both the track and
 * the filled part. On each draw, focus or pressed state picks one pair. The full track is painted
 * first and the filled part over its left end, so the fill stays on top. setValue clamps its input
 * and invalidates, which schedules that draw.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import com.normetia.viewranger.R;

public class VRProgressBar extends View {
    /**
     * The constructor sets this to 1, and it is the border width passed to both fills.
     */
    private int mBorderWidth = 2;
    /**
     * Fraction of the width shown as filled, kept within 0 to 1 by setValue.
     */
    private float mValue = 0f;

    private VRBackground.Colors mColorsBackNormal = new VRBackground.Colors();
    private VRBackground.Colors mColorsBackFocused = new VRBackground.Colors();
    private VRBackground.Colors mColorsSelectionNormal = new VRBackground.Colors();
    private VRBackground.Colors mColorsSelectionFocused = new VRBackground.Colors();
    private VRCorners mCorners = new VRCorners();
    private Rect mRectToDraw = new Rect();
    private Rect mRectLineBack = new Rect();
    private Rect mRectSelected = new Rect();
    /**
     * Colour pair chosen afresh at the start of each draw and read only inside draw.
     */
    private VRBackground.Colors mDrawColors = null;
    private VRBackground.Colors mDrawColorsSelection = null;

    public VRProgressBar(Context context) {
        super(context);
        mBorderWidth = 1;
        mCorners.setAll(0);

        mColorsBackNormal.topColor=getResources().getColor(R.color.slider_back_normal_top);
        mColorsBackNormal.btmColor=getResources().getColor(R.color.slider_back_normal_btm);
        mColorsBackNormal.borderColor=getResources().getColor(R.color.slider_back_normal_border);

        mColorsBackFocused.topColor=getResources().getColor(R.color.slider_back_focused_top);
        mColorsBackFocused.btmColor=getResources().getColor(R.color.slider_back_focused_btm);
        mColorsBackFocused.borderColor=getResources().getColor(R.color.slider_back_focused_border);

        mColorsSelectionNormal.topColor=getResources().getColor(R.color.slider_selection_normal_top);
        mColorsSelectionNormal.btmColor=getResources().getColor(R.color.slider_selection_normal_btm);
        mColorsSelectionNormal.borderColor=getResources().getColor(R.color.slider_selection_normal_border);

        mColorsSelectionFocused.topColor=getResources().getColor(R.color.slider_selection_focused_top);
        mColorsSelectionFocused.btmColor=getResources().getColor(R.color.slider_selection_focused_btm);
        mColorsSelectionFocused.borderColor=getResources().getColor(R.color.slider_selection_focused_border);
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        // Out-of-range input is clamped rather than rejected: 1.5 becomes 1, -0.2 becomes 0, and
        // 0.4 stays 0.4.
        mValue = Math.min(1f, Math.max(value, 0f));
        invalidate();
    }

    /**
     * The getters hand back the live colour objects, so a caller can change colours in place. Such
     * changes show on the next draw, as nothing here invalidates for them.
     */
    public VRBackground.Colors getColorsBackNormal() {
        return mColorsBackNormal;
    }

    public VRBackground.Colors getColorsBackFocused() {
        return mColorsBackFocused;
    }

    public VRBackground.Colors getColorsSelectionNormal() {
        return mColorsSelectionNormal;
    }

    public VRBackground.Colors getColorsSelectionFocused() {
        return mColorsSelectionFocused;
    }

    public VRCorners getCorners() {
        return mCorners;
    }

    @Override
    public void draw(Canvas canvas) {
        mRectToDraw.set(0, 0, getWidth(), getHeight());
        mRectLineBack.set(mRectToDraw);
        // The cast truncates toward zero. A 200 px wide view at value 0.333 gets a 66 px fill, and
        // at value 0 the fill rect has zero width.
        int selectedWidth = (int) (mRectLineBack.width() * mValue);
        mRectSelected.set(
                mRectLineBack.left,
                mRectLineBack.top,
                mRectLineBack.left + selectedWidth,
                mRectLineBack.bottom);
        // Pressed counts the same as focused here, so a touch shows the focused colours even on a
        // view that cannot take focus.
        if (isFocused() || isPressed()) {
            mDrawColors = mColorsBackFocused;
            mDrawColorsSelection = mColorsSelectionFocused;
        } else {
            mDrawColors = mColorsBackNormal;
            mDrawColorsSelection = mColorsSelectionNormal;
        }
        Draw.fillRectWith(canvas, mRectLineBack, mCorners,
                mDrawColors.topColor,
                mDrawColors.btmColor,
                Draw.GradientDirection.FromTop,
                mDrawColors.borderColor,
                mBorderWidth,
                false, false, null, null);
        // A disabled bar shows only the track, leaving the current value unshown.
        if (isEnabled()) {
            Draw.fillRectWith(canvas, mRectSelected, mCorners,
                    mDrawColorsSelection.topColor,
                    mDrawColorsSelection.btmColor,
                    Draw.GradientDirection.FromTop,
                    mDrawColorsSelection.borderColor,
                    mBorderWidth,
                    false, false, null, null);
        }
    }
}
