/*
 * Holds a created review's id, star rating and text; this class has no setters, so callers can
 * only read them.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;

public class CreatedRouteReview implements Serializable {

    private String id;
    private int rating;
    private String review;

    public String getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }

}
