/*
 * Bundles prepared share content for one item: email subject and body, a plain text body, tweet
 * text and a URL, each returned unchanged by its getter.
 */
package com.normetia.viewranger.network.api.models.feed;

public class FeedShareAction {

    private String emailBody;
    private String emailSubject;
    private String textBody;
    private String tweet;
    private String url;

    public String getEmailBody() {
        return this.emailBody;
    }

    public String getEmailSubject() {
        return this.emailSubject;
    }

    public String getTextBody() {
        return this.textBody;
    }

    public String getTweet() {
        return this.tweet;
    }

    public String getUrl() {
        return this.url;
    }
}
