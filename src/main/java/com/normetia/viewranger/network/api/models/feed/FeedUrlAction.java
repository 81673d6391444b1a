/*
 * Holds the single URL a URL action points to, stored in a public field.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedUrlAction {

    public String url;

}
