/*
 * Holds the content of one feed card: title, body text, user rows, background, logo and other
 * images, rating and review, a templated subtitle, and a button with its action. Apart from the
 * getters, only getCardTitleAction works on the data, reading a link out of the HTML title.
 */
package com.normetia.viewranger.network.api.models.feed;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.normetia.viewranger.network.api.models.User;

import java.util.ArrayList;

public class FeedItemBody {

    private String title;
    private String bodyText;
    private ArrayList<FeedUserModel> users;
    private FeedImageModel background;
    private FeedImageModel logo;
    private FeedImageModel imageSpecification;

    private FeedReviewModel rating;
    private FeedReviewModel review;

    private FeedStringModel subTitle;

    private String buttonText;

    private ArrayList<FeedImageModel> images;
    // Premium banner
    public User.PremiumBanner premiumBanner;
    private FeedAction buttonAction;


    public String getCardTitle() {
        return this.title;
    }

    public String getCardBodyText() {
        return this.bodyText;
    }

    public ArrayList<FeedUserModel> getUsers() {
        return this.users;
    }

    public FeedImageModel getImageSpecification() {
        return this.imageSpecification;
    }

    public FeedStringModel getSubTitle() {
        return this.subTitle;
    }

    public String getButtonText() {
        return this.buttonText;
    }

    public ArrayList<FeedImageModel> getImages() {
        return this.images;
    }

    public FeedAction getButtonAction() {
        return this.buttonAction;
    }

    public FeedReviewModel getReview() {
        return this.review;
    }

    public FeedReviewModel getRating() {
        return this.rating;
    }

    /**
     * Parses the title as HTML and returns the target of the first link, or null when there is
     * none; for example, the title "<a href='x'>Hi</a> there" yields "x".
     */
    public String getCardTitleAction(){
        Spannable s = new SpannableString(Html.fromHtml(this.title));
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        return spans.length > 0 ? spans[0].getURL() : null;
    }

    public FeedImageModel getBackground() {
        return this.background;
    }

    public FeedImageModel getLogo() {
        return this.logo;
    }


}
