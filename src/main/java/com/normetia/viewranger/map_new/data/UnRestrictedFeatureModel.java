/*
 * Holds the optional elements of an unrestricted-feature block read by Simple XML. getMinZoom and
 * getMaxTilesAtMin turn a missing zoom minimum or tile count into -1, while the remaining getters
 * return null when absent.
 */
package com.normetia.viewranger.map_new.data;

import org.simpleframework.xml.Element;

/**
 * Unrestricted feature
 */

public class UnRestrictedFeatureModel {

    @Element(required = false)
    private String canSavePurchaseURL;

    @Element(required = false)
    private Integer unrestrictedPreCacheZoomMin;

    @Element(required = false)
    private Integer unrestrictedMaxTilesAtMin;

    @Element(required = false)
    private Integer unrestrictedPreCacheZoomMax;

    @Element(required = false)
    private Integer unrestrictedMaxPreCacheTiles;

    public String getCanSavePurchaseUrl() {
        return canSavePurchaseURL;
    }

    public void setCanSavePurchaseUrl(String url) {
        this.canSavePurchaseURL = url;
    }

    public Integer getUnrestrictedMaxTilesAtMin() {
        return unrestrictedMaxTilesAtMin;
    }

    /**
     * A block with no unrestrictedPreCacheZoomMin gives -1 here, whereas
     * getUnrestrictedMaxTilesAtMin would return null for its own missing value.
     */
    public int getMinZoom() {
        return unrestrictedPreCacheZoomMin == null ? -1 : unrestrictedPreCacheZoomMin;
    }

    public int getMaxTilesAtMin() {
        return unrestrictedMaxTilesAtMin == null ? -1 : unrestrictedMaxTilesAtMin;
    }
}
