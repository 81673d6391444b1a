/*
 * Callbacks that report cursor-mode changes, map state changes and object selection.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.overlay.VRBaseObject;

public interface VRMapViewListener
{
    void cursorModeChanged(int newMode);

    void onMapStateChanged(String state);

    void objectSelected(VRBaseObject object);
}
