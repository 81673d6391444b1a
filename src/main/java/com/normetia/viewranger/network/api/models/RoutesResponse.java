/*
 * Embedded API response that also carries a latitude and a longitude.
 */
package com.normetia.viewranger.network.api.models;

public class RoutesResponse extends EmbeddedResponse {

    public double latitude;
    public double longitude;

}
