/*
 * Header row shared by the feed cards: showData fills an optional profile image, an HTML headline
 * and an optional timestamp from the item's header and card date. The image is hidden when the
 * header has no image specification. Otherwise it is cleared, given a 48dp placeholder color if
 * one exists, and then loaded from its URL, or set to the default profile drawable when the app
 * icon is "profile". Tapping the image resolves the image specification's action into an intent
 * and starts it.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemHeader;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.main.tabs.profile.feed.utils.TimeStampUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedHeaderView extends LinearLayout {

    private UrlImageView mProfileImage;
    private HtmlTextView mHeadline;
    private TextView mTimestamp;

    public FeedHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

		// Inflating with attachToRoot true makes this view the parent of the layout's children, so
		// the findViewById calls below can find them.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.listitem_feeds_header,this,true);

		mProfileImage = (UrlImageView)findViewById(R.id.card_profile_image);
		mHeadline = (HtmlTextView)findViewById(R.id.card_headline);
		mTimestamp = (TextView)findViewById(R.id.card_timestamp);
	}

	public void showData(FeedItemModel feedItemModel) {
        final FeedItemHeader headerModel = feedItemModel.getCardHeader();

        if (headerModel.getImageSpecification() != null) {
            mProfileImage.setVisibility(VISIBLE);
            // Clearing the URL first keeps a reused header from showing the previous item's image.
            mProfileImage.setImageUrl(null);
            if (headerModel.getImageSpecification().getPlaceHolder() != null) {
                String solidColor = headerModel.getImageSpecification().getPlaceHolder().getSolidColor();
                if(solidColor != null)
                    mProfileImage.setImageDrawable(headerModel.getImageSpecification()
                            .getPlaceholderDrawable(getContext(), ScreenUtils.dp(48), ScreenUtils.dp(48), solidColor));
            }
            if (headerModel.getImageSpecification().getImageUrl() != null) {
                mProfileImage.setImageUrl(headerModel.getImageSpecification().getImageUrl(), true);
            } else if (headerModel.getImageSpecification().getAppIcon() != null && headerModel.getImageSpecification().getAppIcon().equals("profile")) {
                mProfileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
            }
        } else mProfileImage.setVisibility(GONE);

        mProfileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.getDeepLinkIntent(getContext(), headerModel.getImageSpecification().getAction(),
                        false, Analytics.SourceAction.Feed, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        getContext().startActivity(intent);
                    }
                });
            }
        });

        // The headline is set from an HTML string, and underlines are then removed from its links.
        mHeadline.setHtmlFromString(headerModel.getHeadline().getHeadlineString(), false);
        mHeadline.removeUnderlineForLinks();

        // A null card date hides the timestamp; otherwise TimeStampUtils formats the date with
        // this view's context.
        if (feedItemModel.getCardDate() != null) {
            mTimestamp.setText(TimeStampUtils.getFormattedTimeStamp(getContext(), feedItemModel.getCardDate()));
            mTimestamp.setVisibility(VISIBLE);
        } else
            mTimestamp.setVisibility(GONE);
    }

    public void setCardType(String cardType){

    }
}
