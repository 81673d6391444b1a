/*
 * A layout with gradient strips along its top and/or bottom edge, each fading from the shadow
 * colour to transparent. It can be built in code with a given height, position and thickness, or
 * from XML attributes; both paths end in build. On API 21 and later it stays GONE unless
 * alwaysShow is set, and the setVisibility override keeps it GONE. Otherwise build creates both
 * strips hidden and setShadows shows those chosen by the position constant.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class ShadowView extends RelativeLayout {

    private boolean alwaysShow;

    /**
     * Default tint; the XML shadow_tint attribute or setShadowColor replaces it.
     */
    private int shadowColor = 0x80AEAEAE;
    private int shadowHeight;

    public static final int NONE = 0;
    public static final int BOTTOM = 1;
    public static final int TOP = 2;
    /**
     * BOTH equals BOTTOM | TOP, but setShadows compares each value explicitly rather than testing
     * bits.
     */
    public static final int BOTH = 3;
    private int shadowPosition = NONE;

    private View bottomShadow;
    private View topShadow;

    public ShadowView(Context context, int height, int shadowPosition, int shadowHeight, boolean alwaysShow) {
        super(context);
        // Full width with the given height in pixels.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        this.shadowPosition = shadowPosition;
        this.shadowHeight = shadowHeight;
        this.alwaysShow = alwaysShow;
        build();

    }

    public ShadowView(Context context, int height, int shadowPosition, boolean alwaysShow) {
        this(context, height, shadowPosition, ScreenUtils.dp(4), alwaysShow);
    }

    public ShadowView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowView, 0, 0);
        try {
            shadowPosition = a.getInteger(R.styleable.ShadowView_shadow_position, NONE);
            alwaysShow = a.getBoolean(R.styleable.ShadowView_shadow_always_show, false);
            shadowHeight = a.getDimensionPixelSize(R.styleable.ShadowView_shadow_thickness, ScreenUtils.dp(4));
            shadowColor = a.getColor(R.styleable.ShadowView_shadow_tint, shadowColor);
        } finally {
            a.recycle();
        }
        build();
    }

    private void build() {
        // When built, the current visibility is reapplied; on API 21+ without alwaysShow, build
        // returns before creating the strips, so setShadows and setShadowColor must not be called
        // on such an instance.
        int visibility = getVisibility();
        if (Build.VERSION.SDK_INT >= 21 && !alwaysShow) {
            setVisibility(GONE);
            return;
        }
        setVisibility(visibility);
        createBottomShadow();
        createTopShadow();
        setShadows(shadowPosition);
    }

    /**
     * Only turns strips on, so a later call with NONE or a single side leaves earlier strips
     * visible.
     */
    public void setShadows(int shadows) {
        if (shadows == BOTTOM || shadows == BOTH) {
            bottomShadow.setVisibility(VISIBLE);
        }
        if (shadows == TOP || shadows == BOTH) {
            topShadow.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        // Any requested visibility becomes GONE on API 21+ unless alwaysShow is set.
        if (Build.VERSION.SDK_INT >= 21 && !alwaysShow) {
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    public void setShadowColor(final int shadowColor) {
        this.shadowColor = shadowColor;
        // Both gradients are rebuilt, each running from the tint at its outer edge to transparent
        // inward.
        topShadow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {this.shadowColor, 0x00000000}));
        bottomShadow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {this.shadowColor, 0x00000000}));
    }

    private void createTopShadow() {
        topShadow = EmptyView.withHeight(getContext(), shadowHeight);
        topShadow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {shadowColor, 0x00000000}));
        RelativeLayout.LayoutParams params = (LayoutParams) topShadow.getLayoutParams();
        // Starts hidden until setShadows selects TOP or BOTH.
        topShadow.setVisibility(GONE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topShadow.setLayoutParams(params);
        addView(topShadow);

    }

    private void createBottomShadow() {
        bottomShadow = EmptyView.withHeight(getContext(), shadowHeight);
        bottomShadow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {shadowColor, 0x00000000}));
        RelativeLayout.LayoutParams params = (LayoutParams) bottomShadow.getLayoutParams();
        // Pinned to the parent's bottom edge; hidden until setShadows selects BOTTOM or BOTH.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomShadow.setVisibility(GONE);
        bottomShadow.setLayoutParams(params);
        addView(bottomShadow);

    }
}
