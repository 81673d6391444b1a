package com.normetia.viewranger.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager the old phone UI builds in code for its tabbed and paged views.
 */
public class VRViewPager extends ViewPager {

    public VRViewPager(Context context) {
        super(context);
    }

    public VRViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
