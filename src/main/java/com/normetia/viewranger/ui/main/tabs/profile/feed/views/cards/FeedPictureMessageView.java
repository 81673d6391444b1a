/*
 * Card with a header, a large image, a title and an optional subtitle; tapping it logs a press
 * event and opens the card action's deep link. bindData fills the header and resets the image to a
 * fixed aspect ratio and a solid placeholder color. It then starts a bitmap load through
 * ImageService, using a Thumbor URL built from the image URL. One load is held at a time in
 * mImageSubscription, and each new load cancels the previous one, so a late bitmap from an earlier
 * model cannot replace the current image.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.network.api.models.feed.FeedStringModel;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.functions.Action1;

public class FeedPictureMessageView extends FeedBaseView {

    private FeedHeaderView mHeader;

    private UrlImageView mCardImage;
    private TextView mCardTitle;
    private TextView mCardSubTitle;

    /**
     * Pending bitmap load for the bound model; loadImage unsubscribes and replaces it.
     */
    private Subscription mImageSubscription;

    public FeedPictureMessageView(Context context) {
        super(context, R.layout.listitem_feeds_picturewithmessage, "PictureWithMessage");

        mHeader = (FeedHeaderView) findViewById(R.id.header);

        mCardImage = (UrlImageView) findViewById(R.id.card_body_image);
        mCardTitle = (TextView) findViewById(R.id.card_body_title);
        mCardSubTitle = (TextView) findViewById(R.id.card_body_subtitle);
    }

    @Override
    protected void bindData(final FeedItemModel model) {

        mHeader.showData(model);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open(model);
            }
        });

        // The body's image specification and its placeholder are dereferenced without checks, so
        // both must be present for this card type.
        String imageUrl = model.getCardBody().getImageSpecification().getImageUrl();

        mCardImage.setImageUrl(null);
        mCardImage.setAspectRatio(1.8947369f); //PLACE HOLDER ASPECT RATIO

        String solidColor = model.getCardBody().getImageSpecification().getPlaceHolder().getSolidColor();

        if (solidColor != null) {
            // The first two characters of the color string are removed and '#' is prepended before
            // Color.parseColor reads it.
            mCardImage.setImageDrawable(new ColorDrawable(Color.parseColor("#" + solidColor.substring(2))));
        }

        loadImage(imageUrl);

        if (model.getCardBody().getCardTitle() != null) {
            mCardTitle.setText(model.getCardBody().getCardTitle());
        }

        FeedStringModel subTitle = model.getCardBody().getSubTitle();
        // The subtitle view is shown only when a subtitle model exists; a null replaced string
        // leaves the view's existing text.
        if (subTitle != null) {
            mCardSubTitle.setVisibility(VISIBLE);
            String replacedSubtitle = subTitle.getReplacedSubTitle();

            if (replacedSubtitle != null) {
                mCardSubTitle.setText(replacedSubtitle);
            }
        } else {
            mCardSubTitle.setVisibility(GONE);
        }
    }

    private void open(final FeedItemModel model) {
        // The press event is logged before the deep link is resolved, whether or not an intent
        // follows.
        Analytics.logEvent(Analytics.Category.Feeds, Analytics.Action.Press, "PictureWithMessage_link");
        IntentHelper.getDeepLinkIntent(getContext(), model.getCardAction(),
                false, Analytics.SourceAction.Feed, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
            @Override
            public void call(Intent intent) {
                getContext().startActivity(intent);
            }
        });
    }

    private void loadImage(String imageUrl) {
        // Cancelling comes first, so a null URL also stops any earlier load and the placeholder
        // stays shown.
        if (mImageSubscription != null) {
            mImageSubscription.unsubscribe();
            mImageSubscription = null;
        }
        if (imageUrl != null) {
            if (mCardImage != null) {
                try {
                    // If building the URL throws IllegalArgumentException, no load starts and the
                    // placeholder remains.
                    ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(imageUrl);
                    mImageSubscription = ImageService.getService()
                            .loadBitmap(builder.toUrl())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Bitmap>() {
                                @Override
                                public void call(Bitmap bitmap) {
                                    // A null bitmap leaves the placeholder in place.
                                    if (bitmap != null) {
                                        mCardImage.setImageBitmap(bitmap);
                                    }
                                }
                            });
                } catch (IllegalArgumentException e) {

                }
            }
        }
    }
}
