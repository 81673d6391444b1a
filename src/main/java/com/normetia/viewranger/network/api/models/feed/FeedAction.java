/*
 * Groups the three kinds of action a feed element can carry, a URL to open, a follow toggle and
 * share content, each exposed through its own getter and any of which may be null.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedAction {

    private FeedUrlAction urlAction;
    private FeedFollowAction FollowAction;
    private FeedShareAction ShareAction;

    public FeedFollowAction getFollowAction() {
        return this.FollowAction;
    }

    public FeedShareAction getShareAction() {
        return this.ShareAction;
    }

    public FeedUrlAction getUrlAction() {
        return this.urlAction;
    }

}
