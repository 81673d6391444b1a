/*
 * Card with a title, body text and an optional button that opens the share sheet for the button's
 * share action. bindData sets 24dp vertical padding and narrows the bottom padding to 16dp when a
 * button is shown. When there is no button text, it hides the button and clears its listener.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.main.tabs.profile.feed.utils.FeedShareContentProvider;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class FeedMessageButtonView extends FeedBaseView {

    private TextView mCardTitle;
    private TextView mCardSubTitle;
    private Button mAction;
    private View mParent;

    public FeedMessageButtonView(Context context) {
        super(context, R.layout.listitem_feeds_msgwithbutton, "MessageWithButtons");

        mCardTitle = (TextView) findViewById(R.id.card_body_title);
        mCardSubTitle = (TextView) findViewById(R.id.card_body_subtitle);
        mAction = (Button) findViewById(R.id.card_follow_action);
        mParent = findViewById(R.id.parent_container);
    }

    @Override
    protected void bindData(final FeedItemModel model) {

        // Padding is reset on every bind, so a reused card that last showed a button gets its 24dp
        // bottom padding back.
        mParent.setPadding(ScreenUtils.dp(16), ScreenUtils.dp(24), ScreenUtils.dp(16), ScreenUtils.dp(24));
        mCardTitle.setText(model.getCardBody().getCardTitle());
        mCardSubTitle.setText(model.getCardBody().getCardBodyText());

        if(model.getCardBody().getButtonText() != null){
            mParent.setPadding(ScreenUtils.dp(16), ScreenUtils.dp(24), ScreenUtils.dp(16), ScreenUtils.dp(16));
            mAction.setVisibility(VISIBLE);
            mAction.setText(model.getCardBody().getButtonText());

            mAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    FeedShareContentProvider feedShareContentProvider =
                            new FeedShareContentProvider(model
                                    .getCardBody()
                                    .getButtonAction()
                                    .getShareAction());

                    // The context is cast to FragmentActivity, so this card must be created with a
                    // context of that type.
                    ShareSheet.show((FragmentActivity) getContext(), feedShareContentProvider);

                }
            });
        } else {
            // Clearing the listener drops the reference to the previous model's share action.
            mAction.setVisibility(GONE);
            mAction.setOnClickListener(null);
        }

    }
}
