/*
 * Describes one route attribute by id, name and text, and maps attribute ids to drawable icons for
 * display.
 */
package com.normetia.viewranger.network.api.models.route;

import com.normetia.viewranger.android.R;

import java.io.Serializable;

public class RouteAttributes implements Serializable {

    private String attributeId;
    private String attributeName;
    private String attributeText;

    public RouteAttributes(){
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeText() {
        return attributeText;
    }

    /**
     * Uses the id passed in, not this object's own attributeId field, so callers must pass the id
     * they want. Ids match only as exact strings, so "3" gives the dog icon while "03" or "9"
     * falls to the default.
     */
    public int getAttributeIcon(String attributeId) {
        switch (attributeId) {
            case ("1"):
                return R.drawable.ic_attribute_parking;
            case ("3"):
                return R.drawable.ic_attribute_dog;
            case ("6"):
                return R.drawable.ic_attribute_toilet;
            case ("4"):
                return R.drawable.ic_attribute_refreshments;
            case ("2"):
                return R.drawable.ic_attribute_family;
            case ("7"):
                return R.drawable.ic_attribute_wheelchair;
            case ("5"):
                return R.drawable.ic_attribute_transport;
            case ("8"):
                return R.drawable.ic_attribute_fees;
            default:
                // Zero is returned for any id outside "1" to "8", so callers must check for it
                // before using the result as a drawable.
                return 0;
        }
    }

}
