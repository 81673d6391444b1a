/*
 * Holds the top level of a feed response: the list of feed items and the metadata that describes
 * paging and counts.
 */
package com.normetia.viewranger.network.api.models.feed;

import java.util.ArrayList;

public class UserFeedModel {

    private FeedMetadataModel feedMetadata;
    private ArrayList<FeedItemModel> items;

    public ArrayList<FeedItemModel> getItems() {
        return this.items;
    }

    public FeedMetadataModel getFeedMetadata() {
        return this.feedMetadata;
    }

}
