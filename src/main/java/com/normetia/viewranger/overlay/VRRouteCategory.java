/*
 * Mutable holder for a route category: a numeric id, an icon URL, and three display strings (name,
 * verb and adjective), each with a getter and setter.
 */
package com.normetia.viewranger.overlay;

/**
 * Category
 */
public class VRRouteCategory {

    public enum Texts{
        Name,
        Verb,
        Adjective;
    }

    /**
     * Until a setter runs, the id is 0 and every string field is null.
     */
    private int mId = 0;
    private String mIconUrl = null;
    private String mName = null;
    private String mVerb = null;
    private String mAdjective = null;

    public int getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }
    public String getName() {
        return mName;
    }

    public void setVerb(String verb) {
        this.mVerb = verb;
    }
    public String getVerb() {
        return mVerb;
    }

    public void setAdjective(String adjective) {
        this.mAdjective = adjective;
    }
    public String getAdjective() {
        return mAdjective;
    }
}
