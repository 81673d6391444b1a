/*
 * Carries paging and summary data for a feed response: card counts, page number, the start and end
 * dates of the feed, and whether to show the new-content dot.
 */
package com.normetia.viewranger.network.api.models.feed;

import java.util.Date;

public class FeedMetadataModel {
    private int totalCards;
    private int feedCards;
    private boolean showNewContentDot;
    private int page;
    private Date feedEndDate;
    private Date feedStartDate;

    public Date getFeedStartDate() {
        return this.feedStartDate;
    }

    public Date getFeedEndDate() {
        return this.feedEndDate;
    }

    public int getTotalCards() {
        return this.totalCards;
    }

    public int getFeedCards() {
        return this.feedCards;
    }

    public int getPage() {
        return this.page;
    }

    public boolean isShowNewContentDot() {
        return this.showNewContentDot;
    }

}
