/*
 * Reports the area the user settles on to the retained-area tracker. Centre and zoom changes are
 * merged and debounced by half a second. Once movement pauses, the visible bounds are passed on
 * together with the layer id that the hybrid provider gives for the current zoom.
 */
package com.normetia.viewranger.map_new;

import android.content.Context;
import android.util.AttributeSet;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.somr.RetainSOMRs;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class InteractiveRetainMapView extends InteractiveMapView {

    public InteractiveRetainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getCenterCoordinateChangedObservable().mergeWith(getZoomChangedObservabled()).debounce(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                ITileProvider provider = getMapDrawer().getTileProvider();
                // Any other provider type is ignored, so nothing is reported unless a
                // HybridTileProvider is active.
                if (provider != null && provider instanceof HybridTileProvider) {
                    HybridTileProvider hybridTileProvider = (HybridTileProvider) provider;
                    // The fractional zoom is truncated toward zero, so a zoom of 12.7 is looked up
                    // as zoom 12.
                    int zoom = (int) getMapDrawer().getZoom();
                    int layerId = hybridTileProvider.getLayerForStep(hybridTileProvider.getStepForZoom(zoom));
                    VRCoordinateRect mapBounds = getVisibleBounds();
                    RetainSOMRs.getInstance().onMapAreaViewed(layerId, mapBounds);
                }
            }
        });
    }
}
