/*
 * Holds a route tag's text and its colour string, with a getter for each.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;

public class RouteTags implements Serializable {

    private String tag;
    private String tagColour;

    public RouteTags()
    {
    }

    public String getTag() {
        return tag;
    }

    public String getTagColour() {
        return tagColour;
    }
}
