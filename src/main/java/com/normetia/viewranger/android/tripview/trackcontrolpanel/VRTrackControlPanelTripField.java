/*
 * Wraps the track control panel as a trip field view. The panel fills the whole field. Each field
 * hook overridden here is empty, so values, labels, units, positions and track updates do not
 * change the panel.
 */
package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

@SuppressLint("ViewConstructor")
public class VRTrackControlPanelTripField extends VRTripFieldView {

    /**
     * Created in the constructor and added as the field's only child view.
     */
    VRTrackControlPanel mController;

    public VRTrackControlPanelTripField(Context context, ContainerType containerType) {
        super(context, containerType);
        addView(mController = new VRTrackControlPanel(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The panel draws and updates itself, so these base-class hooks deliberately do nothing.
     */
    @Override protected void prepareField() {}
    @Override protected void setUnits(String units) { }
    @Override protected void setValue(double x) { }
    @Override protected void setValue(String v) { }
    @Override protected void setLabel(String l) { }
    @Override protected void onPositionUpdate(VRGPSPosition pos) {}
    @Override protected void onRecordTrackUpdated(VRTrack track) { }
    @Override protected void onNavigationStateRecalculatedSecondStep() { }
}
