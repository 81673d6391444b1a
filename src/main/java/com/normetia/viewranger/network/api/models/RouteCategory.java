/*
 * Serializable model of a route category from the web API, with a nested icon that holds several
 * image URL variants.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class RouteCategory implements Serializable {
    private int id;
    private int category_id;
    private String name;
    private String verb;
    private String adjective;
    private Icon icon;

    public int getId() {
        return id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public String getVerb() {
        return verb;
    }

    public String getAdjective() {
        return adjective;
    }

    /**
     * Uses the png500 URL when present and falls back to png; png90 and svg are not consulted.
     */
    public String getIcon() {
        return icon.png500 != null ? icon.png500 : icon.png;
    }

    class Icon implements Serializable {
        String png;
        String png90;
        String png500;
        String svg;
    }
}
