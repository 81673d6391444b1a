/*
 * Holds a card header made of an image spec and a headline wrapper whose only content is a string;
 * both fields are public and also have getters.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedItemHeader {
    public FeedImageModel imageSpecification;
    public FeedHeaderHeadline headline;

    public FeedImageModel getImageSpecification() {
        return this.imageSpecification;
    }

    public FeedHeaderHeadline getHeadline() {
        return headline;
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing FeedItemHeader.
     */
    public class FeedHeaderHeadline {
        public String string;

        public String getHeadlineString() {
            return string;
        }
    }
}
