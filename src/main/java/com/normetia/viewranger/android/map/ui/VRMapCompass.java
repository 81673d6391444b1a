package com.normetia.viewranger.android.map.ui;

/**
 * A circle field panel with the aqua effect off and the default, non-red colours.
 */
public class VRMapCompass extends VRMapCircleFieldPanel
{
    protected VRMapCompass()
    {
        super(null, false);
    }
}
