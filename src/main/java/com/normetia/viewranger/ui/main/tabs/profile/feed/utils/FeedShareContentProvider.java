/*
 * Supplies share text for a feed action, wrapping a ShareContent in an Observable that emits once
 * for each channel. The generic, Twitter and email variants all use the action's email subject and
 * URL and differ only in which action text becomes the body.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.utils;

import com.normetia.viewranger.network.api.models.feed.FeedShareAction;
import com.normetia.viewranger.ui.share.ShareContentProvider;

import rx.Observable;

public class FeedShareContentProvider extends ShareContentProvider
{
    /**
     * Action whose share texts are read each time a content getter is called, so later changes to
     * it show up in content built afterwards.
     */
    private FeedShareAction mAction;

    public FeedShareContentProvider(FeedShareAction action)
    {
        this.mAction = action;
    }

    @Override
    public Observable<ShareContent> getGenericContent()
    {
        ShareContent content = new ShareContent();

        // The generic share uses the action's plain text body rather than the tweet or email body.
        content.text = mAction.getTextBody();
        content.subject = mAction.getEmailSubject();
        content.url = mAction.getUrl();

        return Observable.just(content);
    }

    @Override
    public Observable<ShareContent> getTwitterContent()
    {
        ShareContent content = new ShareContent();

        // Twitter content takes its text from the action's tweet string.
        content.text = mAction.getTweet();
        content.subject = mAction.getEmailSubject();
        content.url = mAction.getUrl();

        return Observable.just(content);
    }

    @Override
    public Observable<ShareContent> getEmailContent()
    {
        ShareContent content = new ShareContent();

        // Email content uses the longer email body alongside the shared subject.
        content.text = mAction.getEmailBody();
        content.subject = mAction.getEmailSubject();
        content.url = mAction.getUrl();

        return Observable.just(content);
    }


}
