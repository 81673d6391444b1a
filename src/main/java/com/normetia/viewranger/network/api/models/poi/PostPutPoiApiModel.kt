/*
 * Wraps a single PoiApiModel under a poi property.
 */
package com.normetia.viewranger.network.api.models.poi

class PostPutPoiApiModel(
    var poi: PoiApiModel
)
