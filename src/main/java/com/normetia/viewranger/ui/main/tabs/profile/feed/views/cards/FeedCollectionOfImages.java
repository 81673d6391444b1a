/*
 * Card with a header and a wrapping row of tappable images, one per image model in the card body.
 * bindData fills the header, clears the flow layout when the new list has entries, and then
 * inflates and appends one image cell per model. Each cell shows a placeholder color, then the
 * remote image or a default profile drawable, and opens the image model's deep link when tapped.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedImageModel;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedCollectionOfImages extends FeedBaseView {

    private FeedHeaderView mHeader;
    private FlowLayout mImageCollection;

    public FeedCollectionOfImages(Context context) {
        super(context, R.layout.listitem_feeds_collectionofimages, "CollectionOfImages");

        mHeader = (FeedHeaderView) findViewById(R.id.header);
        mImageCollection = (FlowLayout) findViewById(R.id.imageCollection);
    }

    @Override
    protected void bindData(FeedItemModel model) {

        mHeader.showData(model);

        ArrayList<FeedImageModel> feedImageModels = model.getCardBody().getImages();

        // Old cells are removed only when the new list is non-empty; with an empty list the cells
        // already shown stay in place.
        if(!feedImageModels.isEmpty()){
            mImageCollection.removeAllViews();
        }

        for (FeedImageModel image : feedImageModels){
            showImageCollection(image);
        }
    }

    private void showImageCollection(final FeedImageModel mImageModel){

        // Passing false as attachToRoot inflates the cell with the flow layout's layout params
        // without adding it; addView at the end adds it once it is set up.
        final View mImageLayout = LayoutInflater.from(getContext())
                .inflate(R.layout.listitem_feeds_profilelist, mImageCollection, false);

        UrlImageView mProfileImage = (UrlImageView) mImageLayout.findViewById(R.id.card_body_profile_image);

        mProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The 36dp placeholder color is set first so the cell shows a color while the URL loads;
        // with no URL the default profile drawable replaces it below.
        if(mImageModel.getPlaceHolder() != null){
            String solidColor = mImageModel.getPlaceHolder().getSolidColor();

            if(solidColor != null) {
                mProfileImage.setImageDrawable(mImageModel
                        .getPlaceHolder()
                        .getPlaceholderDrawable(getContext(), ScreenUtils.dp(36), ScreenUtils.dp(36), solidColor));
            }
        }
        if (mImageModel.getImageUrl() != null) {
            mProfileImage.setImageUrl(mImageModel.getImageUrl(), true);
        } else
            mProfileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));

        mProfileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deep-link intent arrives through an observable and is observed on the main
                // thread before the activity is started.
                IntentHelper.getDeepLinkIntent(getContext(), mImageModel.getAction(),
                        false, Analytics.SourceAction.Feed, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        getContext().startActivity(intent);
                    }
                });
            }
        });

        mImageCollection.addView(mImageLayout);

    }
}
