/*
 * Describes one remote map layer as read by Simple XML from a layer element. Nearly every
 * attribute and element is optional, so absent values stay null. Most getters pass fields through,
 * but several derive values: bounds become VRRectangle or VRCoordinateRect objects tagged with the
 * country, the preset pre-cache list yields its highest-zoom entry, and numeric flags become
 * booleans or defaults. The country is not in the XML and starts at 17 until setCountry is called.
 * getCountryId, the coordinate getters, canBePartOfHybridMap and treatError404asNoError all read
 * the country, so its value at call time shapes their results.
 */
package com.normetia.viewranger.map_new.mapinfo;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map_new.data.BoundsModel;
import com.normetia.viewranger.map_new.data.CacheDetailsModel;
import com.normetia.viewranger.map_new.data.UnRestrictedFeatureModel;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import rx.Observable;

/**
 * Remote map which can be updated and downloaded by user.
 */
@Root(strict=false)
public class OnlineMapInfo implements MapInfo, Serializable {

    @Attribute(required=false)
    private String URL;

    @Attribute(required=false)
    private Integer maxLayer;

    @Attribute(required=false)
    private Integer maxPreCacheZoom;

    @Attribute(required=false)
    private Integer maxPreCacheTiles;

    @Attribute(required=false)
    private Integer minLayer;

    @Attribute(required=false)
    private String desc;

    @Attribute(required=false)
    private String name;

    @Attribute(required=false)
    private String layerID;

    // Not parsed from the XML; set via setCountry()
    private short country = 17;

    @Attribute(required=false)
    private Integer avTileSizeBytes;

    @Attribute(required=false)
    private String canDrawPurchaseURL;

    @Attribute(required=false)
    private String type;

    @Attribute(required=false)
    private Integer maxTotalTilesAtMaxZoom;

    // Subscription data
    @Attribute(required=false)
    private String subscriptionName;

    @Attribute(required=false)
    private String subscriptionID;

    @Attribute(required=false)
    private String subscriptionType;

    @Attribute(required=false)
    private Long subStarts;

    @Attribute(required=false)
    private String subscriptionManagement;

    /** Deeplink URL used to renew subscription **/
    @Attribute(required=false)
    private String renewalDeeplink;

    /** Days before a subscription expires when the expiry warning should be shown **/
    @Attribute(required=false)
    private Integer expiryWarnDays;

    /**
     * Not inline, so presetPreCache entries are expected inside a wrapping element; the field is
     * null when that wrapper is absent, which makes canSaveRegion false.
     */
    @ElementList(entry="presetPreCache", required=false)
    private List<CacheDetailsModel> presetPreCacheList;

    @Element(required=false)
    private String copyright;

    @Element(required=false)
    private BoundsModel bounds;

    @Element(required=false)
    private BoundsModel geographicBounds;

    @Element(required=false)
    private BoundsModel drawSafeBounds;

    @Attribute(required=false)
    private Integer canDrawMap;

    @Element(required=false)
    private String supplierLogoURL;

    @Attribute(required=false)
    private Integer tileSize;

    @Deprecated
    @Attribute(required=false)
    private String inAppStoreUrlUpgradeSubscription;

    @Element(required=false)
    private String preview;

    @Attribute(required=false)
    private Integer numScale;

    @Element(required=false)
    private UnRestrictedFeatureModel unrestrictedFeature;

    @Attribute(required=false)
    private Integer countRangeZoomMin;

    @Attribute(required=false)
    private Integer countRangeZoomMax;

    @Element(required=false)
    private String longDescription;

    @Attribute(required=false)
    private String protectTile;

    /** Maximum number of cached unprotected tiles **/
    @Attribute(required = false)
    private Integer maxUnprotectedCacheCount;

    @Attribute(required = false)
    private Integer expires;

    /**
     * getMaximumThreads substitutes 1 when this attribute is absent.
     */
    @Attribute(required = false)
    private Integer maximumThreads;

    // ========================================================
    // Getters
    // ========================================================

    /**
     * Returns the list of the preset pre-cache details.
     */
    public List<CacheDetailsModel> getPresetPreCacheList(){
        return presetPreCacheList;
    }

    /**
     * Gets the preset pre-cache item with the highest max zoom for this map.
     *
     * @return the PreCacheDetails or null if none exist
     */
    public CacheDetailsModel getBestPresetPreCacheItem() {
        CacheDetailsModel bestPreCacheDetails = null;

        List<CacheDetailsModel> preCacheDetails = getPresetPreCacheList();

        if ((preCacheDetails != null) && (preCacheDetails.isEmpty() == false)) {

            Iterator<CacheDetailsModel> it = preCacheDetails.iterator();

            while (it.hasNext()) {

                CacheDetailsModel thisOne = it.next();

                // Strict greater-than keeps the earliest entry among equal maxima; e.g. zoomMax
                // values 12, 15, 15 select the second entry.
                if (((bestPreCacheDetails == null) || (thisOne.getZoomMax().intValue() > bestPreCacheDetails.getZoomMax().intValue()))) {
                    bestPreCacheDetails = thisOne;
                }
            }
        }
        return bestPreCacheDetails;

    }

    /**
     * Gets the bounds of the map.
     *
     * @return the bounds, or null if not defined
     */
    public BoundsModel getBounds() {
        return bounds;
    }

    /**
     * Get bounds as a VRRectangle.
     */
    public VRRectangle getBoundsRect() {
        if(bounds == null) return null;
        // Edges are passed as west, south, east, north, each narrowed with intValue, unlike the
        // coordinate variants that widen to long.
        return new VRRectangle(
                bounds.getWest().intValue(),
                bounds.getSouth().intValue(),
                bounds.getEast().intValue(),
                bounds.getNorth().intValue());
    }

    /**
     * Get bounds as an ENCoordinate Rectangle.
     */
    public VRCoordinateRect getCoordinateBounds() {
        if (bounds == null) {
            return null;
        }
        // The south-west corner comes first, then north-east, and both carry the country held when
        // this is called.
        return new VRCoordinateRect(
                new VRENCoordinate(bounds.getWest().longValue(), bounds.getSouth().longValue(), getCountry()),
                new VRENCoordinate(bounds.getEast().longValue(), bounds.getNorth().longValue(), getCountry()));
    }

    /**
     * Get geographicBounds as a VRRectangle.
     * If not defined will be null
     */
    public VRRectangle getGeographicBoundsRect() {
        if(geographicBounds == null) return null;
        return new VRRectangle(
                geographicBounds.getWest().intValue(),
                geographicBounds.getSouth().intValue(),
                geographicBounds.getEast().intValue(),
                geographicBounds.getNorth().intValue());
    }

    /**
     * Get geographicBounds as a ENCoordinate Rectangle.
     * If not defined will be null
     */
    public VRCoordinateRect getCoordinateGeographicBounds() {
        if (geographicBounds == null) {
            return null;
        }
        // Same corner layout as getCoordinateBounds, built from geographicBounds instead.
        return new VRCoordinateRect(
                new VRENCoordinate(geographicBounds.getWest().longValue(), geographicBounds.getSouth().longValue(), getCountry()),
                new VRENCoordinate(geographicBounds.getEast().longValue(), geographicBounds.getNorth().longValue(), getCountry()));
    }

    /**
     * Get drawSaveBounds as a ENCoordinate Rectangle.
     * If not defined will be null
     */
    public VRCoordinateRect getDrawSaveBounds() {
        if (drawSafeBounds == null) {
            return null;
        }
        // Same corner layout again, built from drawSafeBounds.
        return new VRCoordinateRect(
                new VRENCoordinate(drawSafeBounds.getWest().longValue(), drawSafeBounds.getSouth().longValue(), getCountry()),
                new VRENCoordinate(drawSafeBounds.getEast().longValue(), drawSafeBounds.getNorth().longValue(), getCountry()));
    }


    /**
     * Get the best bounding box for a map
     *
     * preferred order is
     *  - Geographic bounds
     *  - Bounds
     */
    public VRCoordinateRect getCoordinateGeographicBoundsOrBounds(){
        // A null from the geographic variant falls through to plain bounds, so the result is null
        // only when neither element was present.
        VRCoordinateRect rect = getCoordinateGeographicBounds();
        if(rect != null)
            return rect;
        return getCoordinateBounds();
    }

    public String getPreview() {
        return preview;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getDesc(){
        return desc;
    }

    public String getLongDescription(){
        return longDescription;
    }

    public Integer getNumScale(){
        return numScale;
    }

    @Override
    public String getName() {
        // A missing name attribute reads as "-" rather than null, so this never returns null.
        if (name == null) {
            return "-";
        }
        return name;
    }

    @Override
    public String getId() {
        return layerID;
    }

    /**
     * Get country id
     */
    @Override
    public String getCountryId() {
        // Returns the decimal form of the short, e.g. "17" before setCountry has been called.
        return String.valueOf(country);
    }

    public Integer getTileSize() {
        return tileSize;
    }

    public int getIdAsInt(){
        // Yields -1 both for a missing layerID and for one that is not a decimal int, e.g. "abc"
        // or "99999999999".
        if(layerID == null) return -1;
        int iLayerId = -1;
        try {
            iLayerId = Integer.parseInt(layerID);
        }catch(NumberFormatException e){

        }
        return iLayerId;
    }

    /**
     * Get map type.
     */
    public String getType(){
        return type;
    }

    /**
     * Get drawing URL.
     */
    public String getURL(){
        return URL;
    }

    public String getCanDrawPurchaseURL(){
        return canDrawPurchaseURL;
    }

    public boolean getCanDrawMap() {
        if (canDrawMap == null) {
            return false;
        }
        // The Integer is unboxed for the comparison, so only 1 yields true; 0, 2 or a missing
        // attribute (handled above) yield false.
        return (canDrawMap == 1) ? true : false;
    }

    public UnRestrictedFeatureModel getUnRestrictedFeature() {
        return unrestrictedFeature;
    }

    public Integer getMaxLayer() {
        return maxLayer;
    }

    public Integer getMaxPreCacheTiles() {
        return maxPreCacheTiles;
    }

    public Integer getMaxPreCacheZoom() {
        return maxPreCacheZoom;
    }

    public Integer getMinLayer() {
        return minLayer;
    }

    public Integer getAvTileSizeBytes() {
        return avTileSizeBytes;
    }

    public Integer getMaxUnprotectedCacheCount() {
        return maxUnprotectedCacheCount;
    }

    public Integer getCountRangeZoomMin() {
        return countRangeZoomMin;
    }

    public Integer getCountRangeZoomMax() {
        return countRangeZoomMax;
    }

    public Integer getExpires() {
        return expires;
    }

    public Integer getMaxTotalTilesAtMaxZoom() {
        return maxTotalTilesAtMaxZoom;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public Integer getMaximumThreads() {
        return maximumThreads == null ? 1 : maximumThreads;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public String getIconURL(){
        return supplierLogoURL;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public String getSubscriptionManagement() {
        return subscriptionManagement;
    }

    public String getRenewalDeeplink() {
        return renewalDeeplink;
    }

    public Integer getExpiryWarnDays() {
        return expiryWarnDays;
    }

    /**
     * Does this map currently support saving a region of map?
     *
     * @return if we can save a region of this map
     */
    public boolean canSaveRegion(){
        // True exactly when getBestPresetPreCacheItem would find a candidate, that is, when the
        // list exists and has at least one entry.
        if( (getPresetPreCacheList() != null) && (getPresetPreCacheList().isEmpty() == false) ){
            return true;
        }else {
            return false;
        }
    }

    public void setCountry(short country){
        this.country = country;
    }

    public short getCountry() {
        return country;
    }

    /**
     * Get tile size in metres at the Numscale level.
     * @return - tile size in metres
     *         - or -1 if tile size or scale is not known.
     */
    public int getTileSizeMetersAtMaxStep() {
        int tileSizeMeters = -1;
        if ( (getTileSize() != null) &&
             (getNumScale() != null)  ) {

            int tileSize  = getTileSize();   //Pixels
            int scaleSize = getNumScale();   //Divided by 10000
            // Integer arithmetic truncates: tileSize 256 and numScale 25000 give 256 * 25000 /
            // 10000 = 640, while numScale 3 gives 0.
            tileSizeMeters = tileSize * scaleSize / 10000;
        }
        return tileSizeMeters;
    }

    /**
     * Returns subscription start date when the subscription applies to
     * a specific date range
     */
    public Long getSubStarts() {
        return subStarts;
    }

    public boolean canBePartOfHybridMap() {
        if (numScale == null) {
            return false;
        } else if (getCountry() == 17) {
            return false;
        } else {
            return (getCountry() > 0);
        }
    }

    public boolean treatError404asNoError() {
        // True for any country except 0 and the default 17; unlike canBePartOfHybridMap, it
        // ignores numScale and counts negative countries as true.
        return (country != 0) && (country != 17);
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }

}
