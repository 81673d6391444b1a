/*
 * Wraps a navigation arrow view, drawn in its map floating-button mode, as the content of a
 * circular field panel on the map.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;

import com.normetia.viewranger.android.map.VRNaviArrowView;

public class VRMapNaviArrow extends VRMapCircleFieldPanel
{
    private VRNaviArrowView mNaviArrow;

    public VRMapNaviArrow(Context c) {
        super(c, false);
        mNaviArrow = new VRNaviArrowView(c, null);
        mNaviArrow.setDrawMode(VRNaviArrowView.NaviArrowDrawMode.MapFab);
        setView(mNaviArrow);
    }

}
