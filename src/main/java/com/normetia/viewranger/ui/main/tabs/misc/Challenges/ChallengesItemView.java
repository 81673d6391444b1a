/*
 * Renders one challenge as a list row and handles taps and sign-up for it. setModelandUpdateUI
 * starts the background image request at a screen-derived width and wires the row and sign-up
 * listeners, while the text and progress fields are filled by loadOtherUI from that request's
 * completion or error callback. A row shows one of two states: progress, distance and badge when
 * the model carries user progress, or participant count and the sign-up button when it does not.
 * Signing up passes through FeatureNeedsLoginDialog, an optional terms dialog and
 * signUpForChallenge, which asks the hosting list activity to reload.
 */
package com.normetia.viewranger.ui.main.tabs.misc.Challenges;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ChallengesService;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.ChallengesModel;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class ChallengesItemView extends LinearLayout {
    private FrameLayout mParentView;
    private ConstraintLayout mOverlayView;
    private UrlImageView mBackgroundImage;
    private TextView mName;
    private TextView mHashTag;
    private TextView mPercCompleted;
    private TextView mDistanceToGo;
    private Button mSignUp;
    private UrlImageView mCompletedBadge;
    private ImageView mTotalParticipantIcon;
    private TextView mTotalParticipants;

    /**
     * This is the only constructor, taking just a Context, so the view is built in code rather
     * than from an XML tag; init inflates the row layout into this view and caches its children.
     */
    public ChallengesItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listitem_challenges, this);
        mParentView = (FrameLayout) findViewById(R.id.parent_view);
        mOverlayView = (ConstraintLayout) findViewById(R.id.overlay_view);
        mBackgroundImage = (UrlImageView) findViewById(R.id.background_image);
        mName = (TextView) findViewById(R.id.name);
        mHashTag = (TextView) findViewById(R.id.hashtag);
        mPercCompleted = (TextView) findViewById(R.id.perc_complete);
        mDistanceToGo = (TextView) findViewById(R.id.distanceToGo);
        mSignUp = (Button) findViewById(R.id.signup_btn);
        mCompletedBadge = (UrlImageView) findViewById(R.id.completedBadge);
        mTotalParticipantIcon = (ImageView) findViewById(R.id.participantIcon);
        mTotalParticipants = (TextView) findViewById(R.id.totalParticipants);
    }

    /**
     * Each call starts a new image request and replaces both click listeners with ones bound to
     * the given model; a null model leaves the row unchanged.
     */
    public void setModelandUpdateUI(final ChallengesModel model) {
        if (model == null) {
            return;
        }
        // Without an image URL no request is made, so loadOtherUI does not run and the text fields
        // keep whatever they held before.
        if (mBackgroundImage != null && model.image != null) {
            mBackgroundImage.setImageUrl(null);

            int width = ScreenUtils.getScreenWidthInPx(getContext());

            //calculate Width on large tablets and landscape mode on tablets
            if (ScreenUtils.isLargeTablet() || (MiscUtils.isInLandScape(getContext()) && ScreenUtils.isTablet())) {
                // Large tablets, and tablets in landscape, use three quarters of the screen width,
                // e.g. 2048 px becomes 3 * 2048 / 4 = 1536 px.
                width = 3 * ScreenUtils.getScreenWidthInPx(getContext()) / 4;
            }
            // The overlay's width is set to the same value used for the image request, e.g. 1536
            // px in the tablet case above.
            mOverlayView.getLayoutParams().width = width;
            try {
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(model.image, width);
                ImageService.getService().loadBitmap(builder.toUrl()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Bitmap>() {
                            @Override
                            public void onCompleted() {
                                loadOtherUI(model);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                loadOtherUI(model);
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                if (bitmap != null) {
                                    mBackgroundImage.setImageBitmap(bitmap);
                                }
                            }
                        });
            } catch (IllegalArgumentException e) {
            }
        }
        if (mParentView != null) {
            // Only rows whose model has user progress open the details screen; for any other row a
            // tap on the body does nothing, and only the sign-up button responds.
            mParentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (model.userProgress == null) {
                        return;
                    }
                    //log clicked challenge
                    Analytics.logEvent(Analytics.Category.Challenges, Analytics.Action.Press, String.valueOf(model.analyticsCode));
                    Intent intent = ChallengesDetailsActivity.createIntent(getContext(), model);
                    getContext().startActivity(intent);
                }
            });
        }
        if (mSignUp != null) {
            mSignUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the challenge has terms, the request is sent only from the dialog's
                    // positive (agree) button; cancelling or dismissing the dialog sends nothing.
                    FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            if (model.terms == null) {
                                signUpForChallenge(model.id, model.analyticsCode);
                            } else {
                                MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
                                builder.cancelable(true);
                                builder.positiveText(R.string.challenges_dialog_agree);
                                builder.negativeText(R.string.dialog_button_cancel);
                                builder.content(Html.fromHtml(model.terms));
                                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        signUpForChallenge(model.id, model.analyticsCode);
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the sign-up request and handles the reply on the main thread. onErrorReturn turns any
     * failure into a null response, so the Action1 subscriber still runs: the sign-up analytics
     * event is logged and the list reload is requested whether or not the request succeeded, and
     * the response itself is never read.
     */
    final void signUpForChallenge(final int challengesId, final String analyticsCode) {
        ChallengesService.getInstance().signUpForChallenge(challengesId).observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, ChallengesService.ChallengesSignupModel>() {
                    @Override
                    public ChallengesService.ChallengesSignupModel call(Throwable throwable) {
                        return null;
                    }
                }).subscribe(new Action1<ChallengesService.ChallengesSignupModel>() {
            @Override
            public void call(ChallengesService.ChallengesSignupModel response) {

                //log sign up challenge event
                Analytics.logEvent(Analytics.Category.Challenges, Analytics.Action.SignUp, analyticsCode);

                // The reload happens only when this view's context is the list activity itself;
                // under any other context the list is not refreshed after signing up.
                if (getContext() instanceof ChallengesListActivity) {
                    ((ChallengesListActivity)getContext()).callApi();
                }
            }
        });
    }

    /**
     * Fills the row's text and switches it between the joined and not-joined states; the model is
     * non-null here because setModelandUpdateUI returns early on null.
     */
    private void loadOtherUI(ChallengesModel model) {

        if (mName != null) {
            mName.setText(model.name);
        }

        if (mHashTag != null) {
            mHashTag.setText("#" + model.hastag);
        }

        // A non-null userProgress marks a joined challenge: percentage and distance are shown, the
        // badge may appear, and the sign-up button and participant count are hidden.
        if (model.userProgress != null) {
            if (mPercCompleted != null) {
                mPercCompleted.setText(model.userProgress.percentageComplete + "%");
                mPercCompleted.setVisibility(View.VISIBLE);
            }

            // The completion badge, 40 dp wide, is requested only at exactly 100 percent and shown
            // only when a non-null bitmap arrives; errors leave it as it was.
            if (model.userProgress.percentageComplete == 100 && model.badge != null && mCompletedBadge != null) {
                try {
                    ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(model.badge, ScreenUtils.dp(40));
                    ImageService.getService().loadBitmap(builder.toUrl()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Bitmap>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable throwable) {

                                }

                                @Override
                                public void onNext(Bitmap bitmap) {

                                    if (bitmap != null) {
                                        mCompletedBadge.setImageBitmap(bitmap);
                                        mCompletedBadge.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } catch (IllegalArgumentException e) {

                }
            }
            if (mDistanceToGo != null) {
                // VectorDrawableCompat builds the right-arrow vector drawable so it can load on
                // platform versions without native vector drawable support.
                mDistanceToGo.setCompoundDrawablesWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_right, null), null);
                // The %1s placeholder in the localized string is replaced by the distance text,
                // e.g. a template "%1s to go" with "12 km" would give "12 km to go".
                mDistanceToGo.setText(getContext().getString(R.string.challenges_distance_left_to_go).replace("%1s", model.userProgress.distanceToGo));
                mDistanceToGo.setVisibility(View.VISIBLE);
            }
            if (mSignUp != null) {
                mSignUp.setVisibility(View.GONE);
            }
            if (mTotalParticipants != null) {

                mTotalParticipants.setVisibility(View.GONE);
            }
            if (mTotalParticipantIcon != null) {

                mTotalParticipantIcon.setVisibility(View.GONE);
            }
        } else {
            // Not joined: the participant count and its icon are shown together only for a
            // positive count, and the sign-up button takes the place of the progress fields.
            if (mTotalParticipants != null) {

                if (model.totalParticipants > 0) {

                    mTotalParticipantIcon.setVisibility(View.VISIBLE);
                    mTotalParticipants.setText("" + model.totalParticipants);
                    mTotalParticipants.setVisibility(View.VISIBLE);
                } else {
                    mTotalParticipantIcon.setVisibility(View.GONE);
                    mTotalParticipants.setVisibility(View.GONE);
                }
            }
            if (mPercCompleted != null) {
                mPercCompleted.setVisibility(View.GONE);
            }
            if (mDistanceToGo != null) {
                mDistanceToGo.setVisibility(View.GONE);
            }

            if (mSignUp != null) {

                mSignUp.setVisibility(View.VISIBLE);
            }
        }

    }
}
