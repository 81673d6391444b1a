/*
 * Card with a header, a body holding a profile image, title and subtitle, and a follow button.
 * Tapping the card opens the deep link of the card's action. bindData fills the header and sets
 * the click handler, then fills the body image and texts. Last, it hands the button text, title,
 * model and follow action to the FeedFollowButton.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemBody;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.FeedFollowButton;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedIconMessageView extends FeedBaseView {

    private FeedHeaderView mHeader;

    private UrlImageView mBodyProfileImage;
    private TextView mProfileTitle;
    private TextView mProfileSubTitle;

    private FeedFollowButton mFollowAction;

    public FeedIconMessageView(Context context) {
        super(context, R.layout.listitem_feeds_iconwithmessage, "IconWithMessage");

        mHeader = (FeedHeaderView) findViewById(R.id.header);

        mBodyProfileImage = (UrlImageView) findViewById(R.id.card_body_profile_image);
        mProfileTitle = (TextView) findViewById(R.id.card_body_title);
        mProfileSubTitle = (TextView) findViewById(R.id.card_body_subtitle);

        mFollowAction = (FeedFollowButton) findViewById(R.id.card_follow_action);
        // The follow button gets this card's type label once, when the card is built.
        mFollowAction.setCardType("IconWithMessage");
    }

    @Override
    protected void bindData(final FeedItemModel model) {
        mHeader.showData(model);

        // The listener is replaced on each bind so that it captures the current model's action.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.getDeepLinkIntent(getContext(), model.getCardAction(),
                        false, Analytics.SourceAction.Feed, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        getContext().startActivity(intent);
                    }
                });
            }
        });

        FeedItemBody feedItemBody = model.getCardBody();

        // Cleared before the new image so a reused card does not keep the previous URL; when the
        // body has no image specification, nothing else is set.
        mBodyProfileImage.setImageUrl(null);
        if (feedItemBody.getImageSpecification() != null) {
            // The 72dp placeholder color is drawn first; a URL then loads over it, and without a
            // URL the default profile drawable replaces it.
            if(feedItemBody.getImageSpecification().getPlaceHolder() != null){
                String solidColor = feedItemBody.getImageSpecification().getPlaceHolder().getSolidColor();
                if(solidColor != null)
                    mBodyProfileImage.setImageDrawable(feedItemBody.getImageSpecification().getPlaceHolder()
                            .getPlaceholderDrawable(getContext(), ScreenUtils.dp(72), ScreenUtils.dp(72), solidColor));
            }
            if (feedItemBody.getImageSpecification().getImageUrl() != null) {
                mBodyProfileImage.setImageUrl(feedItemBody.getImageSpecification().getImageUrl(), true);
            } else
                mBodyProfileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
        }

        // A null title or subtitle leaves that view's current text as it is.
        if (feedItemBody.getCardTitle() != null){
            mProfileTitle.setText(feedItemBody.getCardTitle());
        }
        if (feedItemBody.getSubTitle() != null){
            mProfileSubTitle.setText(feedItemBody.getSubTitle().getSubTitleString());
        }

        // getButtonAction() is dereferenced here, so the body is expected to carry a button
        // action.
        mFollowAction.bindData(feedItemBody.getButtonText(),
                feedItemBody.getCardTitle(), model,
                feedItemBody.getButtonAction().getFollowAction());
    }
}
