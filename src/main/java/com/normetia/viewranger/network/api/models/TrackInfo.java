/*
 * Serializable track summary. Author and category sit in a private embedded object that the
 * getters read, returning null when that object is absent.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.network.api.models.route.RouteCategory;

import java.io.Serializable;

public class TrackInfo implements Serializable {

    public int id;

    public boolean isPublic;

    public int hasMedia;

    public String name;

    public float distance;

    public String overviewImage;

    public LatitudeLongitudePoint startPoint;

    public Pagination _links;

    private Embedded _embedded;

    public User getAuthor() {
        if (_embedded == null) {
            return null;
        }
        return this._embedded.author;
    }

    public RouteCategory getCategory() {
        if (_embedded == null) {
            return null;
        }
        return this._embedded.category;
    }

    /**
     * Returns hasMedia only when the caller's id equals this track's id, otherwise 0. For example,
     * with id 7, asking with 7 yields hasMedia and asking with 8 yields 0.
     */
    public int getHasMedia(int _id) {
        if (_id == id) {
            return hasMedia;
        }
        return 0;
    }

    /**
     * Filled from the embedded section of the payload; when it is missing, both getters return
     * null.
     */
    static class Embedded implements Serializable {

        public User author;

        public RouteCategory category;
    }


}
