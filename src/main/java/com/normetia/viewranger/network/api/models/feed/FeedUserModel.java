/*
 * Describes one user row on a feed card: a title, a templated subtitle, an image spec with its
 * scale mode, and a right-hand button with its text and FeedAction.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedUserModel {

    private String title;
    private FeedStringModel subTitle;
    private String userButtonRightText;
    private String contentScaleMode;
    private FeedImageModel imageSpecification;
    private FeedAction userButtonRightAction;


    public FeedAction getRightAction() {
        return this.userButtonRightAction;
    }

    public String getUserTitle() {
        return this.title;
    }

    public FeedStringModel getUserSubTitle() {
        return this.subTitle;
    }

    public String getUserButtonText() {
        return this.userButtonRightText;
    }

    public FeedImageModel getUserImgSpec() {
        return this.imageSpecification;
    }

    public String getUserContentScaleMode() {
        return this.contentScaleMode;
    }
}
