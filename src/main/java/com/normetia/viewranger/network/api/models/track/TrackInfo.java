/*
 * Summary of a track as listed by the server, with scalar fields plus author and category nested
 * in an _embedded object. getAuthor and getCategory unwrap that object, each giving null when it
 * is absent.
 */
package com.normetia.viewranger.network.api.models.track;

import com.normetia.viewranger.network.api.models.LatitudeLongitudePoint;
import com.normetia.viewranger.network.api.models.Pagination;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.route.RouteCategory;

import java.io.Serializable;

public class TrackInfo implements Serializable {

    public int id;
    public String name;
    public float distance;
    public LatitudeLongitudePoint startPoint;
    public String overviewImage;
    public Media media;
    public Pagination _links;
    public boolean isPublic;
    public int hasMedia;

    /**
     * Private, so author and category are reached only through the getters below.
     */
    private Embedded _embedded;

    public User getAuthor() {
        if (_embedded == null) {
            return null;
        }
        return _embedded.author;
    }

    public RouteCategory getCategory() {
        if (_embedded == null) {
            return null;
        }
        return _embedded.category;
    }

    /**
     * Returns hasMedia only when the caller's id equals this track's id, else 0; for example
     * getHasMedia(7) on track 7 gives hasMedia, while on track 8 it gives 0.
     */
    public int getHasMedia(int id) {
        if (id == this.id) {
            return hasMedia;
        }
        return 0;
    }

    static class Embedded implements Serializable {
        public User author;
        public RouteCategory category;
    }

    public class Media implements Serializable {
        public int PicasaCount;
        public int FlickrCount;
        public int TwitterCount;
        public int UserPhotosCount;
        public int TotalCount;
    }
}
