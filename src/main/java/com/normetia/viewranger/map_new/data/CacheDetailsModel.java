package com.normetia.viewranger.map_new.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A preset pre-cache range of an online map layer: its name, the zoom range and the tile limit at
 * the lowest zoom ({@code <presetPreCache name zoomMin zoomMax maxTilesAtMin/>}).
 */
@Root(name = "presetPreCache", strict = false)
public class CacheDetailsModel implements Serializable {

    @Attribute(required = false)
    private String name;

    @Attribute(required = false)
    private Integer zoomMin;

    @Attribute(required = false)
    private Integer zoomMax;

    @Attribute(required = false)
    private Integer maxTilesAtMin;

    public String getName() {
        return name;
    }

    public Integer getZoomMin() {
        return zoomMin;
    }

    public Integer getZoomMax() {
        return zoomMax;
    }

    public Integer getMaxTilesAtMin() {
        return maxTilesAtMin;
    }
}
