/*
 * Holds one lozenge API result together with the map bounds it was fetched for and its fetch time.
 * PromoLozengeUtils checks these to decide whether to reuse the result.
 */
package com.normetia.viewranger.ui.promo_panel;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;

public class PromoLozengeCacheModel
{
    public VRCoordinateRect bounds;
    public PromoPanelApiModel model;
    /**
     * Fetch time in milliseconds, set by saveToCache after construction.
     */
    public long mApiTimeStamp;

    public PromoLozengeCacheModel(PromoPanelApiModel model, VRCoordinateRect bounds)
    {
        this.bounds = bounds;
        this.model = model;
    }
}
