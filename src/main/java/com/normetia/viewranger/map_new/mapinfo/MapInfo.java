/*
 * Declares the name, id and country id that each map entry exposes on top of the observable model
 * contract.
 */
package com.normetia.viewranger.map_new.mapinfo;

import com.normetia.viewranger.models.ObservableModel;

/**
 * Interface for map entry.
 */
public interface MapInfo extends ObservableModel {

    String getName();

    String getId();

    String getCountryId();
}
