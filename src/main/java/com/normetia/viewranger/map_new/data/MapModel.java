/*
 * Holds one map entry read by Simple XML: its name and country code come from attributes, and its
 * layers from repeated inline layer elements.
 */
package com.normetia.viewranger.map_new.data;

import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class MapModel {

    @Attribute
    private String name;

    @Attribute
    private Integer symCountryCode;

    /**
     * Because required is false, getLayers returns null when no layer element appears.
     */
    @ElementList(entry="layer", type=OnlineMapInfo.class, inline=true, required=false)
    private List<OnlineMapInfo> layer;

    public List<OnlineMapInfo> getLayers() {
        return layer;
    }

    public String getName() {
        return name;
    }

    public Integer getCountry(){
        return symCountryCode;
    }

}
