/*
 * Bounds read from XML attributes by the Simple XML framework; every side is optional, so each
 * getter returns null when its attribute is missing, and other attributes are ignored because the
 * root is not strict.
 */
package com.normetia.viewranger.map_new.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * Map bounds in the map's coordinates ({@code <bounds north south east west/>}).
 */
@Root(strict = false)
public class BoundsModel implements Serializable {

    @Attribute(required = false)
    private Integer north;

    @Attribute(required = false)
    private Integer south;

    @Attribute(required = false)
    private Integer east;

    @Attribute(required = false)
    private Integer west;

    public Integer getNorth() {
        return north;
    }

    public Integer getSouth() {
        return south;
    }

    public Integer getEast() {
        return east;
    }

    public Integer getWest() {
        return west;
    }
}
