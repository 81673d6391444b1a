/*
 * Adds latitude and longitude fields to the EmbeddedResponse it extends.
 */
package com.normetia.viewranger.network.api.models.route;

import com.normetia.viewranger.network.api.models.EmbeddedResponse;

public class RoutesResponse extends EmbeddedResponse {

	public double latitude;
	public double longitude;

}
