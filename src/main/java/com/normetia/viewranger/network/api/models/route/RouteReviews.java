/*
 * Wraps one page of route reviews with paging counts; the review list itself sits inside an
 * embedded wrapper.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteReviews implements Serializable {

    private int total_items;
    private int page;
    private int page_count;
    private int page_size;

    private Embedded _embedded;


    static class Embedded implements Serializable {
        ArrayList<RouteReview> routes_rating;
    }

    public RouteReviews(){
    }

    public int getTotalReviews() {
        return total_items;
    }

    public int getPage(){
        return page;
    }

    public ArrayList<RouteReview> getRoutesRating(){
        // Reads the list straight from _embedded without checking the wrapper for null.
        return _embedded.routes_rating;
    }

}
