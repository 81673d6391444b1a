/*
 * Shows the purchasable subscriptions for one country as a header plus one row per non-trial
 * subscription. The country passes through the fragment arguments and is read in onCreate.
 * onCreateView inflates the layout and caches the header views, and onActivityCreated fetches the
 * subscriptions and fills the header and the rows. Tapping a row's buy button logs analytics,
 * shows that row's progress bar, stores the model on the inherited purchase observer and asks the
 * inherited billing object to buy its store product. The header layout is adjusted on creation and
 * again on every configuration change.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionBuyOptionsFragment extends AbstractSubscriptionFragment {
    private View mView;
    private View mHeader;
    private UrlImageView mHeaderImage;
    private UrlImageView mIconImage;
    private TextView mHeaderMarketingText;
    private TextView mHeaderSubExplanation;

    private LinearLayout mSubsLayout;
    private ProgressBarManager mProgress;

    /**
     * Read from the arguments in onCreate and used for the subscriptions request.
     */
    private Integer mCountry;

    /**
     * country must not be null, because putInt unboxes it.
     */
    public static SubscriptionBuyOptionsFragment newInstance(Integer country) {

        Bundle args = new Bundle();
        args.putInt("country", country);
        SubscriptionBuyOptionsFragment instance = new SubscriptionBuyOptionsFragment();
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are present because newInstance always sets them.
        mCountry = getArguments().getInt("country");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Header views must be assigned before layoutChanges, because it reads mHeader and
        // mIconImage.
        mView = inflater.inflate(R.layout.fragment_subscription_buy_options, container, false);

        mSubsLayout = (LinearLayout) mView.findViewById(R.id.subs_container);

        mHeader = mView.findViewById(R.id.header);
        mHeaderImage = (UrlImageView) mView.findViewById(R.id.sub_header);
        mIconImage = (UrlImageView) mView.findViewById(R.id.sub_icon);
        mHeaderMarketingText = (TextView) mView.findViewById(R.id.sub_country_marketing_text);
        mHeaderSubExplanation = (TextView) mView.findViewById(R.id.sub_country_explanation);

        layoutChanges();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The subscription is made after the activity exists, because the callbacks set the
        // activity's action bar title. Results arrive on the main thread because they change
        // views.
        MapPromptOptionsManager.getInstance().getSubscriptions(mCountry).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<SubscriptionModel>>() {
            @Override
            public void call(ArrayList<SubscriptionModel> subs) {
                // For each element, a non-trial adds a row and a trial fills the header. While no
                // trial has been seen, the header is refilled from the first element after every
                // step. For example, with [A non-trial, B trial] the header comes from A after
                // step one and from B after step two. Every row gets the full list size, which
                // decides its layout.
                boolean trialFound = false;
                for (SubscriptionModel sub : subs) {
                    if (!sub.isTrial) {
                        setDifferentSubscriptionsUI(sub, subs.size());
                    } else {
                        trialFound = true;
                        setHeaderUI(sub, subs.size());
                    }
                    // this can be used to show the header in the case that ALL returned subscriptions are
                    // not trials.
                    if (!trialFound && subs.size() > 0) {
                        setHeaderUI(subs.get(0), subs.size());
                    }
                }
            }
        });
    }

    /**
     * Set header details and explanations.
     * @param sub the SubscriptionModel holding the information to fill out the UI with
     */
    private void setHeaderUI(SubscriptionModel sub, int listItems){
        // Skips the header when the fragment is detached or the activity is finishing, because the
        // action bar and resources come from the activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(sub.country.countryName);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.map_subscription_premium_maps));


            mHeaderMarketingText.setText(sub.country.marketingText);

            // The filler text appears here only when there is more than one subscription. With a
            // single subscription, the row shows it instead.
            if (sub.marketingFiller != null && !sub.marketingFiller.isEmpty() && listItems > 1) {
                mHeaderSubExplanation.setText(sub.marketingFiller);
                mHeaderSubExplanation.setVisibility(View.VISIBLE);
            } else {
                // Hidden with GONE so the header collapses without the explanation, and cleared so
                // no stale text remains.
                mHeaderSubExplanation.setVisibility(View.GONE);
                mHeaderSubExplanation.setText(null);
            }

            // A scaled country image is preferred, and the subscription preview URL is the
            // fallback.
            if (sub.country.countryImage != null) {
                mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(), sub.country.countryImage, R.dimen.subscription_prompt_header_image_height));
            } else {
                mHeaderImage.setImageUrl(sub.previewUrl);
            }
            mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());
        }
    }

    // sets the UI to the appropriate selection of the subscription to buy.
    private void setDifferentSubscriptionsUI(final SubscriptionModel sub, int listItems) {
        // The activity is null once the fragment is detached, and then no row is added.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.getSupportActionBar().setTitle(sub.country.countryName);

            View subView = null;
            boolean haveBestDeal = false;

			/*Condition to check whether this subscription has a best value label*/
            haveBestDeal = sub.bestValueLabel != null && !sub.bestValueLabel.isEmpty();

            // A plain row is used when the subscription has no best-value label and there are
            // several items. The extra layout is used for a labelled subscription or a lone one.
            // For example, three items with one labelled give one extra row and two plain rows. A
            // lone item uses the extra layout but does not set best_value_text.
            if (!haveBestDeal && listItems != 1) {
                subView = getActivity().getLayoutInflater().inflate(R.layout.listitem_subscription_buy_options, null);
            } else {
                subView = getActivity().getLayoutInflater().inflate(R.layout.listitem_subscription_buy_options_extra, null);

                if(listItems != 1) {
					/*Condition to check particular subscription having best deal*/
                    TextView bestValueText = (TextView) subView.findViewById(R.id.best_value_text);
                    if (sub.bestValueLabel != null && !sub.bestValueLabel.isEmpty()) {
                        bestValueText.setText(sub.bestValueLabel);
                    }
                }
            }

            TextView subName = ((TextView) subView.findViewById(R.id.sub_name));
            subName.setText(sub.listName);

            TextView price = ((TextView) subView.findViewById(R.id.price_text));
            price.setText(sub.price.formatted);

            TextView monthlyPrice = ((TextView) subView.findViewById(R.id.sub_price_per_month));
            // The per-month price is shown only when there is saving text and
            // shouldDisplayPerMonthPrice accepts the length. INVISIBLE keeps its space, so the
            // rows stay aligned.
            if (sub.savingText != null && !sub.savingText.isEmpty() && sub.shouldDisplayPerMonthPrice(sub.lengthString)) {
                monthlyPrice.setText(sub.getPerMonthPrice(sub.savingText));
                monthlyPrice.setVisibility(View.VISIBLE);
            } else {
                monthlyPrice.setText(null);
                monthlyPrice.setVisibility(View.INVISIBLE);
            }

            TextView saveTextView = ((TextView) subView.findViewById(R.id.sub_save_text));
            // Also INVISIBLE rather than GONE, so the row height does not depend on whether saving
            // text exists.
            if (sub.savingTextTitle != null && !sub.savingTextTitle.isEmpty()) {
                saveTextView.setVisibility(View.VISIBLE);
                saveTextView.setText(sub.savingTextTitle);
            } else {
                saveTextView.setText(null);
                saveTextView.setVisibility(View.INVISIBLE);
            }

            TextView informationText = ((TextView) subView.findViewById(R.id.map_info_text));
            if (sub.subTitle != null && !sub.subTitle.isEmpty()) {
                informationText.setText(sub.subTitle);
                informationText.setVisibility(View.VISIBLE);
            } else {
                informationText.setVisibility(View.GONE);
                informationText.setText(null);
            }

            TextView marketingFiller = ((TextView) subView.findViewById(R.id.marketing_filler_text));
            // Filler and signup texts are shown inside the row only for a single subscription.
            // They pair with the header explanation, which needs more than one.
            if (listItems == 1 && sub.marketingFiller != null && !sub.marketingFiller.isEmpty()) {
                marketingFiller.setVisibility(View.VISIBLE);
                marketingFiller.setText(sub.marketingFiller);
            } else {
                marketingFiller.setVisibility(View.GONE);
                marketingFiller.setText(null);
            }

            TextView signUpMarketingText = ((TextView) subView.findViewById(R.id.signup_marketing_text));
            if (listItems == 1 && sub.signupInformationText != null && !sub.signupInformationText.isEmpty()) {
                signUpMarketingText.setVisibility(View.VISIBLE);
                signUpMarketingText.setText(sub.signupInformationText);
            } else {
                signUpMarketingText.setVisibility(View.GONE);
                signUpMarketingText.setText(null);
            }

            final Button buyButton = ((Button) subView.findViewById(R.id.sub_buy_button));
            // Matches the layout choice above. Plain rows show just the price, and extra rows show
            // the length with the price.
            if (!haveBestDeal && listItems != 1) {
                buyButton.setText(sub.price.formatted);
            } else {
                buyButton.setText(sub.getSubscriptionLengthToDisplay(getContext(), sub.lengthString, sub.price.formatted));
            }
            final View progressBar = subView.findViewById(R.id.progress_bar);

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the country and subscription id of the tapped row before the purchase
                    // starts.
                    Analytics.Dimensions sourceDimension = new Analytics.Dimensions() {
                        @Override
                        public void assign() {
                            this.countryId = String.valueOf(sub.country.countryId);
                            this.subscriptionId = sub.id;
                        }
                    };
                    Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Buy Sub button", null, sourceDimension);

                    // A new manager is made on every tap, bound to this row's progress bar and
                    // button, and it replaces any earlier one in the field.
                    mProgress = new ProgressBarManager(progressBar, buyButton);
                    mProgress.addRequest();
                    // The chosen model is put on the shared inherited observer before billing
                    // starts, so each tap overwrites the model from the last one.
                    mPurchaseObserver.mSubModel = sub;
                    mBilling.requestPurchase(sub.appstoreProductId, "item_type_subscription", null);
                }
            });

            // Rows are appended in the order the API returned them.
            mSubsLayout.addView(subView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-adjusts the header for the new configuration before the superclass handles the
        // change.
        layoutChanges();
        super.onConfigurationChanged(newConfig);
    }


    private void layoutChanges() {
        // Uses the buy options header height dimension, the same one used to scale the header
        // image.
        SubscriptionUiUtils.tweakHeaderLayout(getActivity(), R.dimen.subscription_prompt_header_image_height, mHeader, mIconImage, null);
    }
}
