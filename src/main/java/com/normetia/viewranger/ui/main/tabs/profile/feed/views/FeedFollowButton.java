/*
 * Composite follow control for a feed card with three states, a follow button, a followed view and
 * a progress bar, whose visibility is derived from a FeedFollowAction's loading and followed
 * flags. bindData applies that state and wires both clickable views through
 * FeatureNeedsLoginDialog.showOrRun. Follow starts straight away, while unfollow first asks for
 * confirmation in a MaterialDialog. Each request sets the action to loading, calls UserService,
 * then updates the flags and calls model.updated() on success or failure, and logs an analytics
 * event tagged with the card type.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.feed.FeedFollowAction;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;

import rx.functions.Action1;

public class FeedFollowButton extends RelativeLayout
{
    private final Button button;
    private final View successView;
    private final ProgressBar progress;
    /**
     * Prefix for the analytics event names; setCardType must be called before a click for the
     * event to carry a real card type.
     */
    private String cardType;

    public FeedFollowButton(Context context, AttributeSet attrs)
    {
        super(context , attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_feed_follow , this , true);
        button = (Button) this.findViewById(R.id.action_button);
        successView = this.findViewById(R.id.success_view);
        progress = (ProgressBar) this.findViewById(R.id.progress_bar);
    }

    public void bindData(String buttonText, final String unfollowTitle, final FeedItemModel model, final FeedFollowAction action)
    {
        // Visibility comes only from the action's flags, so a rebind after model.updated() shows
        // the result of a request.
        update(action);

        button.setText(buttonText);

        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first Runnable performs the follow and the second clears the loading flag
                // and notifies the model; the final true and the 2 are passed through unchanged.
                FeatureNeedsLoginDialog.showOrRun(FeedFollowButton.this.getContext() , 2 , new Runnable()
                {
                    @Override
                    public void run()
                    {
                        followClicked(model , action);
                    }
                } , new Runnable()
                {
                    @Override
                    public void run()
                    {
                        action.setLoading(false);
                        model.updated();
                    }
                } , true);
            }
        });

        successView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FeatureNeedsLoginDialog.showOrRun(FeedFollowButton.this.getContext() , 2 , new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The %@ placeholder in the message is replaced with the caller's unfollow
                        // title.
                        String unfollowMessage = getResources().getString(R.string.dialog_social_feed_unfollow_message).replace("%@" , unfollowTitle);
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(FeedFollowButton.this.getContext());
                        builder.content(unfollowMessage);
                        builder.positiveText(FeedFollowButton.this.getResources().getString(R.string.otherUser_menu_unfollow));
                        builder.negativeText(getResources().getString(R.string.dialog_button_cancel));
                        builder.callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                // The unfollow runs only when the dialog's positive button is
                                // pressed; cancelling leaves the state as it was.
                                unfollowClicked(model , action);
                                super.onPositive(dialog);
                            }
                        });
                        builder.show();
                    }
                } , new Runnable()
                {
                    @Override
                    public void run()
                    {
                        action.setLoading(false);
                        model.updated();
                    }
                } , true);
            }
        });
    }

    final void unfollowClicked(final FeedItemModel model, final FeedFollowAction action)
    {
        // The profile id is narrowed to int for the service call.
        final int id = (int) action.getFollowProfile();
        progress.setVisibility(VISIBLE);
        button.setVisibility(INVISIBLE);
        successView.setVisibility(INVISIBLE);
        // The loading flag is set before the request so a rebind while the request is in flight
        // still shows the spinner.
        action.setLoading(true);

        UserService.getService().unfollow(id).subscribe(new Action1<Void>()
        {
            @Override
            public void call(Void nothing)
            {
                action.setLoading(false);
                action.setFollowed(false);
                model.updated();
            }
        } , new Action1<Throwable>()
        {
            @Override
            public void call(Throwable throwable)
            {
                action.setLoading(false);
                // On failure the followed flag is left unchanged and the same timed-out message is
                // shown for any error.
                Toast.makeText(getContext() , R.string.errorcontent_VRDataResponseErrorCode_TimedOut , Toast.LENGTH_SHORT).show();
                model.updated();
            }
        });

        // Unlike the follow path, this event is logged without a null check on cardType.
        Analytics.logEvent(Analytics.Category.Feeds , Analytics.Action.Press , this.cardType + "_Unfollow");
    }

    private void followClicked(final FeedItemModel model, final FeedFollowAction action)
    {
        final int id = (int) action.getFollowProfile();
        progress.setVisibility(VISIBLE);
        button.setVisibility(INVISIBLE);
        successView.setVisibility(INVISIBLE);
        action.setLoading(true);

        UserService.getService().follow(id).subscribe(new Action1<User>()
        {
            @Override
            public void call(User user)
            {
                action.setLoading(false);
                action.setFollowed(true);
                model.updated();
            }
        } , new Action1<Throwable>()
        {
            @Override
            public void call(Throwable throwable)
            {
                action.setLoading(false);
                model.updated();
                Toast.makeText(getContext() , R.string.errorcontent_VRDataResponseErrorCode_TimedOut , Toast.LENGTH_SHORT).show();
            }
        });

        // The follow event is skipped entirely when no card type has been set.
        if (this.cardType != null)
        {
            Analytics.logEvent(Analytics.Category.Feeds , Analytics.Action.Press , this.cardType + "_Follow");
        }
    }

    /**
     * Loading takes priority over followed; only one of the three views is visible in each state.
     */
    private void update(final FeedFollowAction action)
    {
        if (action.isLoading())
        {
            progress.setVisibility(VISIBLE);
            button.setVisibility(INVISIBLE);
            successView.setVisibility(INVISIBLE);
        }
        else
        {
            progress.setVisibility(INVISIBLE);

            if (action.isFollowed())
            {
                button.setVisibility(INVISIBLE);
                successView.setVisibility(VISIBLE);
            }
            else
            {
                button.setVisibility(VISIBLE);
                successView.setVisibility(INVISIBLE);
            }
        }
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }
}
