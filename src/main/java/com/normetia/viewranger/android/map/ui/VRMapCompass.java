/*
 * Circle field panel with the aqua effect off and the non-red colour scheme.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;

public class VRMapCompass extends VRMapCircleFieldPanel
{
    protected VRMapCompass(Context context)
    {
        super(context, false);
    }
}
