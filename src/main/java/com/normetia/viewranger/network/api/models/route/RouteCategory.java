/*
 * Describes a route's category by ids, name, verb and adjective, plus an icon that is stored as
 * several image URLs.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;

public class RouteCategory implements Serializable {

    private int id;
    private int category_id;
    private Icon icon;
    private String name;
    private String verb;
    private String adjective;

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
     * Prefers the 500-size PNG and falls back to the plain PNG only when png500 is null; an empty
     * string still counts as present.
     */
    public String getIcon() {
        return icon.png500 == null ? icon.png : icon.png500;
    }

    class Icon implements Serializable {
        String png;
        String png90;
        String png500;
        String svg;
    }
}
