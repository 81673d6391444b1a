/*
 * Product shop item. Its price field feeds the base class's fallback price, and it takes its
 * change notifications from the linked available-map info.
 */
package com.normetia.viewranger.network.api.models.shop;

import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;

import rx.Observable;

public class ShopApiProductModel extends AbstractShopApiItemModel {

    public boolean isTileDownloadGrid;
    public String name;
    public String image;

    public String supplierName;
    public String supplierImage;

    public int countryId;
    public String mapRegistryId;

    public ShopApiPriceModel price;

    public String buyButtonText;
    public String id;
    public String shopLink;
    public String subtitle;

    public String type;


    public PremiumMapApiModel.AvailableMapInfo availableMap = null;

    @Override
    public Observable<Object> getModificationObservable() {
        // When the available map has a parent map, the parent's observable is returned instead of
        // the map's own. Without map info there is nothing to observe and null is returned.
        if (availableMap != null) {
            if (availableMap.parentMap != null) {
                return availableMap.parentMap.getModificationObservable();
            }
            return availableMap.getModificationObservable();
        }
        return null;
    }

    public Boolean owned;
}
