/*
 * Shows one challenge passed in through the intent: a background image sized to the screen, then
 * the user's progress, rank, distances, participant count, completion badge and terms. onCreate
 * reads the serialized model, sets up the toolbar and looks up every view, then calls loadUI,
 * which requests the background bitmap and fills the remaining fields through loadOtherUI once
 * that request completes or fails. The model and the view fields are shared state assigned in
 * onCreate and read by both load methods. A configuration change runs loadUI again so the image is
 * fetched at the new width.
 */
package com.normetia.viewranger.ui.main.tabs.misc.Challenges;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.ChallengesModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ChallengesDetailsActivity extends BaseActivity {
    private UrlImageView background;

    private TextView progress;
    private TextView rank;
    private TextView distDone;
    private TextView distLeft;
    private TextView message;
    private TextView lastUpdated;
    private UrlImageView mCompletedBadge;

    private View mTotalParticipantsView;
    private TextView mTotalParticipants;
    private ImageButton mChallengesInfo;
    /**
     * Assigned only from the intent extra and null when the extra is missing, in which case both
     * load methods return without touching any view.
     */
    private ChallengesModel mModel;
    private TextView termsAndConditions;

    /**
     * The model travels as a Serializable extra under the same key that onCreate checks and reads
     * back, so the two key strings must stay equal.
     */
    public static Intent createIntent(Context context, ChallengesModel model) {
        Intent intent = new Intent(context, ChallengesDetailsActivity.class);
        intent.putExtra("challengeModel", model);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenges_details);
        if (getIntent().hasExtra("challengeModel")) {
            mModel = (ChallengesModel) getIntent().getSerializableExtra("challengeModel");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Up navigation is shown, and the toolbar's navigation listener below finishes this
        // activity directly.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (mModel != null) {
            String name = mModel.name;
            if (name != null) {
                toolbar.setTitle(name);
            }
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        background = (UrlImageView) findViewById(R.id.image);
        progress = (TextView) findViewById(R.id.progress_value);
        rank = (TextView) findViewById(R.id.rank_value);
        distDone = (TextView) findViewById(R.id.distance_value);
        distLeft = (TextView) findViewById(R.id.remaining_value);
        message = (TextView) findViewById(R.id.message);
        lastUpdated = (TextView) findViewById(R.id.lastUpdated);
        mCompletedBadge = (UrlImageView) findViewById(R.id.badgeImage);
        mTotalParticipantsView = findViewById(R.id.participantsView);
        mTotalParticipants = (TextView) findViewById(R.id.totalParticipants);
        mChallengesInfo = (ImageButton) findViewById(R.id.infoIcon);
        termsAndConditions = (TextView) findViewById(R.id.termsAndConditions);
        // Every view field must be assigned before this call, because the load methods and their
        // subscriber callbacks read them.
        loadUI();
    }

    /**
     * Returns early when there is no model, the activity is finishing, the image view is absent or
     * the model has no image URL; in that last case loadOtherUI is not reached from here, so the
     * text fields keep their layout defaults.
     */
    private void loadUI() {
        if (mModel == null || isFinishing() || background == null || mModel.image == null) {
            return;
        }

        background.setImageUrl(null);

        int width = ScreenUtils.getScreenWidthInPx(this);

        //calculate Width on large tablets and landscape mode on tablets
        if (ScreenUtils.isLargeTablet() || (MiscUtils.isInLandScape(this) && ScreenUtils.isTablet())) {
            width = 3 * ScreenUtils.getScreenWidthInPx(this) / 4;
        }
        try {
            ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(mModel.image, width);
            // The text fields are filled in onCompleted, after the bitmap has been delivered.
            // An error ends the stream without onCompleted, so onError fills them instead.
            ImageService.getService().loadBitmap(builder.toUrl()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onCompleted() {
                            loadOtherUI();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            loadOtherUI();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            if (bitmap != null) {
                                background.setImageBitmap(bitmap);
                            }
                        }
                    });
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Fills every progress-related view from mModel.userProgress; without progress nothing is
     * changed. It is reached only from the image subscriber, which observes on the main thread, so
     * the view updates happen on the UI thread.
     */
    private void loadOtherUI() {
        if (mModel == null || mModel.userProgress == null) {
            return;
        }

        if (progress != null) {
            progress.setText(mModel.userProgress.percentageComplete + "%");
        }
        // The badge is requested 40 dp wide and only at exactly 100 percent; it becomes visible
        // only when a non-null bitmap arrives, and load errors are ignored.
        if (mModel.userProgress.percentageComplete == 100 && mModel.badge != null && mCompletedBadge != null) {

            try {
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(mModel.badge, ScreenUtils.dp(40));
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
        // A participant count of zero or less hides the whole row instead of showing the number.
        if (mTotalParticipantsView != null) {

            if (mModel.totalParticipants > 0) {

                mTotalParticipantsView.setVisibility(View.VISIBLE);
                mTotalParticipants.setText("" + mModel.totalParticipants);
            } else {
                mTotalParticipantsView.setVisibility(View.GONE);
            }
        }
        if (mChallengesInfo != null) {

            // The info button opens the challenge web page only when the model has a URL;
            // otherwise a tap does nothing.
            mChallengesInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mModel.url != null) {
                        Intent mIntent = ChallengesWebViewActivity.Companion.newIntent(ChallengesDetailsActivity.this, mModel.url);
                        startActivity(mIntent);
                    }
                }
            });
        }
        // With no terms the link is hidden, so its click listener below cannot be reached with
        // null terms.
        if (mModel.terms != null) {
            termsAndConditions.setVisibility(View.VISIBLE);
        } else {
            termsAndConditions.setVisibility(View.GONE);
        }
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ChallengesDetailsActivity.this);
                builder.cancelable(true);
                // The terms are HTML and are converted to styled text before going into the
                // dialog.
                builder.content(Html.fromHtml(mModel.terms));
                builder.show();

            }
        });
        if (rank != null) {
            // The rank reads as the position followed by an optional coloured change marker, e.g.
            // position 12 with change 3 gives "12▲3" in green, change -2 gives "12▼2" in red, and
            // change 0 gives just "12".
            SpannableStringBuilder tv = new SpannableStringBuilder();
            SpannableString positionSpan = new SpannableString(mModel.userProgress.position + "");
            tv.append(positionSpan);


            if (mModel.userProgress.positionChange > 0) {
                SpannableString changeSpan = new SpannableString("▲" + Math.abs(mModel.userProgress.positionChange));
                changeSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimaryGreen)), 0, changeSpan.length(), 0);
                tv.append(changeSpan);
            } else if (mModel.userProgress.positionChange < 0) {
                SpannableString changeSpan = new SpannableString("▼" + Math.abs(mModel.userProgress.positionChange));
                changeSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), 0, changeSpan.length(), 0);
                tv.append(changeSpan);
            }
            rank.setText(tv);
        }

        if (distDone != null) {
            distDone.setText(mModel.userProgress.distanceComplete);
        }

        if (distLeft != null) {

            distLeft.setText(mModel.userProgress.distanceToGo);
        }
        if (message != null) {
            if (mModel.userProgress.distanceToNextRank != null) {
                message.setText(mModel.userProgress.distanceToNextRank);
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        }
        if (lastUpdated != null)

        {
            String date = mModel.userProgress.lastUpdated.getDateForDisplay();
            if (date != null) {

                // The localized string holds a %1s placeholder that is swapped for the date by
                // plain text replacement, not by String.format.
                lastUpdated.setText(getString(R.string.challenges_detail_last_updated).replace("%1s", date));
                lastUpdated.setVisibility(View.VISIBLE);
            } else {
                lastUpdated.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Checks orientation to update image size
        loadUI();
    }
}
