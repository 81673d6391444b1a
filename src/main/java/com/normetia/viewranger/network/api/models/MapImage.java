/*
 * Carries a single image string, readable only through its getter.
 */
package com.normetia.viewranger.network.api.models;

public class MapImage {

    private String image;

    public String getImage() {
        return image;
    }
}
