/*
 * Serializable model of one route, with null-tolerant getters that flatten nested media and
 * embedded author, category and difficulty objects. Page is the only value changed after
 * construction, through setPage.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RouteInfo implements Serializable {
    private String id;
    private String name;
    private Media media;
    private String shortDescription;
    private int page;
    private String image;
    private String overviewImage;
    private String routeOnlyOverviewImage;
    private String lastModifiedDate;
    private String audio;
    private float length;
    private float rating;
    private int price;
    private HashMap<String, String> altitudeGraph;
    private String supplyDate;
    private boolean isOwned;
    private String href;

    private Point startPoint;

    private Embedded _embedded;

    public boolean isOwned() {
        return isOwned;
    }

    public String getAudio() {
        return audio;
    }

    /**
     * Returns the value of whichever key the HashMap iterator gives first. HashMap order is
     * unspecified, so the result is only predictable with a single entry. A null or empty map
     * gives null.
     */
    public String getAltitudeGraph() {
        if (altitudeGraph == null || altitudeGraph.isEmpty()) {
            return null;
        }
        Iterator<String> iter = altitudeGraph.keySet().iterator();
        String key = iter.next();
        return altitudeGraph.get(key);
    }

    public ArrayList<String> getMediaImages() {
        // Returns the stored list itself, so changes made by a caller show up in this object.
        return media == null ? null : media.images;
    }

    public User getAuthor() {
        return _embedded == null ? null : _embedded.author;
    }

    public RouteCategory getCategory() {
        return _embedded == null ? null : _embedded.category;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getImage() {
        return image;
    }

    public String getOverviewImage() {
        return overviewImage;
    }

    public String getrouteOnlyOverviewImage() {
        return routeOnlyOverviewImage;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public float getLength() {
        return length;
    }

    public float getRating() {
        return rating;
    }

    public int getDifficulty() {
        // Reduces the embedded difficulty to its id, and uses 0 when either _embedded or
        // difficulty is missing.
        return (_embedded == null || _embedded.difficulty == null) ? 0 : _embedded.difficulty.getId();
    }

    public int getPrice() {
        return price;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public String getHref() {
        return href;
    }

    /**
     * Holder for linked resources; any field may be null, and the getters pass that through as
     * null.
     */
    static class Embedded implements Serializable {
        public User author;
        public Difficulty difficulty;
        public RouteCategory category;
    }

    static class Media implements Serializable {
        public ArrayList<String> images;
    }

}
