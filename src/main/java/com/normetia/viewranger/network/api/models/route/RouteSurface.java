/*
 * Holds a route surface's id and name; only the name is exposed.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;

public class RouteSurface implements Serializable {

    private int id;
    private String name;

    public RouteSurface() {
    }

    public String getSurfaceName() {
        return name;
    }
}
