/*
 * Shows a scrolling list of challenges fetched from ChallengesService, with a progress bar, an
 * error panel with retry, and an optional banner built from a disabled-feature message. onCreate
 * binds the views and calls callApi, which is also the retry handler. callApi resets the status
 * views, subscribes to the service and handles the result on the main thread. A non-empty
 * challenge list is stored in mModel and drawn by loadItems, which builds one ChallengesItemView
 * per entry and runs again from the stored list on configuration changes.
 */
package com.normetia.viewranger.ui.main.tabs.misc.Challenges;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ChallengesService;
import com.normetia.viewranger.network.api.models.ChallengesModel;
import com.normetia.viewranger.network.api.models.DisabledFeatureMessage;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.outdooractive.OALandingDialogFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ChallengesListActivity extends BaseActivity {

    /**
     * Latest challenges received; callApi sets it to null before each request and loadItems draws
     * nothing while it is null or empty, so it holds a list only after a non-empty response.
     */
    private ArrayList<ChallengesModel> mModel = new ArrayList<>();

    private ProgressBar mProgressBar;
    private LinearLayout mItemsView;
    private ScrollView mScrollview;
    private LinearLayout mErrorView;
    private TextView mErrorMessage;
    private ConstraintLayout mFeatureDisabledMessageView;

    public static Intent createIntent(Context context) {
        return new Intent(context, ChallengesListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenges_list);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        tb.setTitle(getString(R.string.challenges_list_menu_item));

        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mFeatureDisabledMessageView = findViewById(R.id.disabled_feature_message_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mItemsView = findViewById(R.id.itemList);
        mScrollview = findViewById(R.id.scroll_view);
        mErrorView = findViewById(R.id.error_view);
        mErrorMessage = findViewById(R.id.error_msg);
        TextView mRetry = findViewById(R.id.error_retry);
        // Retry re-runs the whole request, which hides the error panel and shows the progress bar
        // by itself.
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi();
            }
        });

        callApi();

    }

    /**
     * Outcomes: a null response or an error hides the progress bar and shows the error panel; a
     * response with no challenges hides the progress bar and handles the banner but leaves the
     * item list as it was; a non-empty list is stored, drawn, and both status views are hidden.
     */
    public void callApi() {

        showErrorMessageUI(false);
        showWaitingStatus(true);
        mModel = null;


        // observeOn moves both callbacks to the main thread so they can touch views; no
        // subscribeOn is applied here.
        ChallengesService.getInstance().getChallengesList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        if (embeddedResponse == null) {
                            showWaitingStatus(false);
                            showErrorMessageUI(true);
                            return;
                        }

                        // The banner is decided before the list check, so it is shown or hidden
                        // even when the response carries no challenges.
                        if (embeddedResponse.getDisabledFeatureMessage() != null) {
                            showDisabledFeatureMessage(embeddedResponse.getDisabledFeatureMessage());
                        } else {
                            // If no message received, do not show banner
                            mFeatureDisabledMessageView.setVisibility(View.GONE);
                        }

                        // An empty or missing list ends the load with the progress bar hidden and
                        // no error shown; item views from an earlier load are not cleared.
                        if (embeddedResponse.getChallenges() == null || embeddedResponse.getChallenges().size() == 0) {
                            showWaitingStatus(false);
                            return;
                        }

                        ArrayList<ChallengesModel> model = embeddedResponse.getChallenges();
                        if (model == null || model.size() == 0) {
                            return;
                        }

                        mModel = model;
                        loadItems();
                        showWaitingStatus(false);
                        showErrorMessageUI(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showWaitingStatus(false);
                        showErrorMessageUI(true);

                    }
                });
    }

    /**
     * Sets up the disabled feature message banner
     */
    private void showDisabledFeatureMessage(DisabledFeatureMessage disabledFeatureMessage) {

        // Skips view work once the activity is finishing, since the response can arrive after the
        // user has left.
        if (isFinishing()) {
            return;
        }

        mFeatureDisabledMessageView.setVisibility(View.VISIBLE);

        // The banner layout is reduced to text and button: its background is removed and the icon
        // and gradient are hidden.
        mFeatureDisabledMessageView.findViewById(R.id.background).setBackground(null);
        mFeatureDisabledMessageView.findViewById(R.id.icon).setVisibility(View.GONE);
        mFeatureDisabledMessageView.findViewById(R.id.gradient_overlay).setVisibility(View.GONE);

        if (disabledFeatureMessage.headingText != null) {
            final TextView headingTextView = ((TextView) mFeatureDisabledMessageView.findViewById(R.id.heading));
            headingTextView.setText(disabledFeatureMessage.headingText);
            headingTextView.setVisibility(View.VISIBLE);
        } else {
            mFeatureDisabledMessageView.findViewById(R.id.heading).setVisibility(View.GONE);
        }

        final TextView bodyTextView = ((TextView) mFeatureDisabledMessageView.findViewById(R.id.title));

        // bodyText is parsed as HTML and LinkMovementMethod makes its links tappable; the size is
        // read as a pixel dimension, hence COMPLEX_UNIT_PX.
        bodyTextView.setText(Html.fromHtml(disabledFeatureMessage.bodyText));
        bodyTextView.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        bodyTextView.setTypeface(Typeface.SANS_SERIF);
        bodyTextView.setPadding(0, 0, 0, ScreenUtils.dp(16f));

        final Button openOutdoorActiveButton = ((Button) mFeatureDisabledMessageView.findViewById(R.id.button));

        openOutdoorActiveButton.setText(disabledFeatureMessage.buttonText);
        // A null url does nothing. Otherwise "&os=android" is appended, plus "&installed=1" when
        // checkOAinstalled returns true, e.g. "x?a=1" becomes "x?a=1&os=android&installed=1";
        // since the parts begin with "&", the url must already carry a query string. The result
        // opens in an OALandingDialogFragment tagged "oabanner".
        openOutdoorActiveButton.setOnClickListener(v -> {
            final String oaLandingDialogFragmentURL;

            if (disabledFeatureMessage.url == null) {
                return;
            }

            String url = disabledFeatureMessage.url + "&os=android";

            if (OAIntentHelper.INSTANCE.checkOAinstalled(this)) {
                url += "&installed=1";
                oaLandingDialogFragmentURL = url;
            } else {
                oaLandingDialogFragmentURL = url;
            }

            OALandingDialogFragment oaLandingDialogFragment = OALandingDialogFragment.newInstance(oaLandingDialogFragmentURL);
            oaLandingDialogFragment.show(getSupportFragmentManager(), "oabanner");
        });
    }

    /**
     * Clears old item views first so a repeated call, such as after a configuration change, does
     * not duplicate entries, then shows the scroll view and adds one view per model.
     */
    private void loadItems() {
        if (mModel == null || mModel.size() == 0) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (mItemsView != null) {
            mItemsView.removeAllViews();
        }


        if (mScrollview != null) {
            mScrollview.setVisibility(View.VISIBLE);
        }


        int currentIndex = 0;

        for (ChallengesModel model : mModel) {
            ChallengesItemView itemView = new ChallengesItemView(this);
            itemView.setModelandUpdateUI(model);
            // currentIndex counts up from 0 after the clear, so each view goes at the end and the
            // order of mModel is kept.
            mItemsView.addView(itemView, currentIndex++);
        }
    }

    private void showWaitingStatus(boolean showWait) {

        // Returns without effect if the view was not found, so these helpers never throw on a
        // missing view.
        if (mProgressBar == null) {
            return;
        }

        if (showWait) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showErrorMessageUI(boolean error) {
        if (mErrorView == null) {
            return;
        }
        if (error) {
            mErrorView.setVisibility(View.VISIBLE);
            if (mErrorMessage != null) {
                // The text is chosen by connectivity at the moment the error is shown: a
                // no-network message when offline, a general error otherwise.
                mErrorMessage.setText(!MiscUtils.isNetworkConnected() ? R.string.social_feed_no_network_error_title : R.string.social_feed_general_error);
            }
        } else {
            mErrorView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Android calls this only for changes the activity is declared to handle itself; the list is
     * redrawn from mModel rather than fetched again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOverrideConfiguration(newConfig.orientation);
    }

    private void applyOverrideConfiguration(int orientation) {
        loadItems();

    }

}
