/*
 * Renders a feed card that lists suggested users to follow. bindData sets the card title and
 * attaches a new FollowListAdapter built from the card body's user list, so each bind replaces the
 * previous adapter rather than updating it. The adapter inflates one row per user, and its
 * FollowListItemViewHolder fills in the name, subtitle, follow button and avatar. Tapping a row
 * turns the user's image-spec action into a deep-link intent asynchronously and starts it on the
 * main thread.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.network.api.models.feed.FeedUserModel;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.FeedFollowButton;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedWhoToFollowView extends FeedBaseView {
    private TextView mProfileTitle;
    private RecyclerView mRecyclerView;

    public FeedWhoToFollowView(Context context) {
        // The same "WhoToFollow" card type is set on every row's FeedFollowButton in
        // FollowListItemViewHolder.
        super(context, R.layout.listitem_feeds_whotofollow, "WhoToFollow");
        mProfileTitle = findViewById(R.id.card_body_title);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    protected void bindData(FeedItemModel model) {
        mProfileTitle.setText(model.getCardBody().getCardTitle());
        // Building a fresh adapter on each bind means a recycled card view never shows the
        // previous model's users.
        FollowListAdapter adapter = new FollowListAdapter(model);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Keeps the whole FeedItemModel as well as its user list because each row's follow button is
     * bound with the parent card model too.
     */
    public class FollowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<FeedUserModel> mList = new ArrayList<>();
        private FeedItemModel model;
        public FollowListAdapter(FeedItemModel model){
            this.model = model;
            mList = model.getCardBody().getUsers();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_feeds_whotofollowlist, parent, false);
            return new FollowListItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((FollowListItemViewHolder) holder).setDetails(mList.get(holder.getAdapterPosition()), position != mList.size() - 1);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is read again from getAdapterPosition() when the click happens, not
                    // captured at bind time, so the click acts on the item the holder currently
                    // shows; with no image spec or no action the tap does nothing.
                    if (mList.get(holder.getAdapterPosition()).getUserImgSpec() != null
                            && mList.get(holder.getAdapterPosition()).getUserImgSpec().getAction() != null) {
                        // getDeepLinkIntent returns an observable; observeOn moves delivery to the
                        // main thread before startActivity is called with the card's context.
                        IntentHelper.getDeepLinkIntent(getContext(), mList.get(holder.getAdapterPosition()).getUserImgSpec().getAction(), false, Analytics.SourceAction.Feed, false)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Intent>() {
                                    @Override
                                    public void call(Intent intent) {
                                        getContext().startActivity(intent);
                                    }
                                });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class FollowListItemViewHolder extends RecyclerView.ViewHolder {
            private TextView profileTitle;
            private TextView profileSubTitle;
            private FeedFollowButton profileAction;
            private UrlImageView profileImage;
            private View mDivider;

            public FollowListItemViewHolder(View itemView) {
                super(itemView);
                profileTitle = itemView.findViewById(R.id.card_body_title);
                profileSubTitle = itemView.findViewById(R.id.card_body_subtitle);
                profileAction = itemView.findViewById(R.id.card_follow_action);
                profileAction.setCardType("WhoToFollow");
                profileImage = itemView.findViewById(R.id.card_body_profile_image);
                mDivider = itemView.findViewById(R.id.divider);
            }

            public void setDetails(FeedUserModel feedItemModel, boolean shouldShowDivider) {

                // INVISIBLE rather than GONE keeps the divider's space, so the last row has the
                // same height as the others.
                if (shouldShowDivider) {
                    mDivider.setVisibility(View.VISIBLE);
                } else {
                    mDivider.setVisibility(View.INVISIBLE);
                }

                profileTitle.setText(feedItemModel.getUserTitle());
                if (feedItemModel.getUserSubTitle() != null)
                    profileSubTitle.setText(feedItemModel.getUserSubTitle().getSubTitleString());

                // getRightAction() is used without a null check, so every user in the card must
                // carry a right action with a follow action.
                profileAction.bindData(feedItemModel.getUserButtonText(), feedItemModel.getUserTitle(), model, feedItemModel.getRightAction().getFollowAction());

                // Clearing the URL first stops a recycled row from keeping the previous user's
                // image; when the image spec is null the row is left with no image set here.
                profileImage.setImageUrl(null);
                if (feedItemModel.getUserImgSpec() != null) {
                    if (null != feedItemModel.getUserImgSpec().getPlaceHolder()) {
                        String placeholder = feedItemModel.getUserImgSpec().getPlaceHolder().getSolidColor();
                        if (null != placeholder) {
                            // The placeholder drawable is built from the spec's solid colour at
                            // 48dp by 48dp.
                            profileImage.setImageDrawable(feedItemModel.getUserImgSpec().getPlaceHolder().getPlaceholderDrawable(getContext(), ScreenUtils.dp(48.0f), ScreenUtils.dp(48.0f), placeholder));
                        }
                    }

                    if (null != feedItemModel.getUserImgSpec().getImageUrl()) {
                        profileImage.setImageUrl(feedItemModel.getUserImgSpec().getImageUrl(), true);
                    }else{
                        // Without an image URL the generic empty-profile drawable replaces any
                        // placeholder set just above.
                        profileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
                    }
                }
            }
        }
    }
}
