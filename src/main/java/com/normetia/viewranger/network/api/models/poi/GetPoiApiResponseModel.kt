/*
 * API response holding POIs and deleted ids, each null when absent.
 */
package com.normetia.viewranger.network.api.models.poi

class GetPoiApiResponseModel {
    var pois: ArrayList<PoiApiModel>? = null

    var deleted: ArrayList<Long>? = null
}
