/*
 * Holds a numeric rating value with its description and review text, and is used for both the
 * rating and the review of a card.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedReviewModel {

    private float value;
    private String description;
    private String review;

    public String getDescription() {
        return this.description;
    }

    public String getReview() {
        return this.review;
    }

    public float getValue() {
        return this.value;
    }

}
