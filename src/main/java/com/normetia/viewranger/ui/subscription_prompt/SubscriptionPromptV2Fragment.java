/*
 * Shows a subscription prompt for one country and starts a trial or purchase from it. The country
 * id and source action come from the fragment arguments. On view creation it loads the user's
 * current subscriptions, then the country's offered subscriptions. From those it builds the
 * header, one row per non-trial offer and the main trial button, keeping the content hidden behind
 * a progress indicator until the chain completes. Clicks go through checkAndInitiatePurchaseFlow:
 * logged-out users are sent to the account screen, then ownership is checked, then a
 * server-managed activation or an app store purchase is started. mTrial, mTrialBot, needsUpgrade
 * and showPriceTag are set while loading and read later by the click handlers.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.SimpleSubscriber;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.settings.AbTestingSettings;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.flyover.FlyoverActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionOwnedDialog;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.ABTest;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SubscriptionPromptV2Fragment extends AbstractSubscriptionFragment {

	private static final String KEY_COUNTRY = "country";
	private static final String KEY_ACTION = "action";

	/**
	 * Boxed country id sent to both MapPromptOptionsManager requests; it stays null when the
	 * fragment has no arguments.
	 */
	private Integer mCountry;
	/**
	 * Offer the main button acts on. setupHeaderUI first sets it to the first offer, and
	 * updateTrialButtonUI replaces it with each unowned trial it sees. The analytics and purchase
	 * paths dereference it, so it must be set before any click.
	 */
	private SubscriptionModel mTrial;
	/**
	 * Set once the offered list arrives, even when that list is empty; onCompleted closes the
	 * activity when it is still false.
	 */
	private boolean mDataReceived;
	private UrlImageView mIconImage;
	private TextView mHeaderMarketingText;
	private TextView mHeaderMarketingTextTwo;
	private UrlImageView mHeaderImage;
	private View mHeader;
	private ProgressBarManager mProgress;
	/**
	 * Starts as the button in the fragment layout. addSubscriptionUI swaps it for the first row's
	 * button, so later enable and disable calls reach that one.
	 */
	private Button mTrialBot;
	private Analytics.SourceAction mAction;
	HtmlTextView mSignupMarketingText;
	/**
	 * True when the user already holds any subscription; it stops the trial button from being
	 * driven by the loaded offers.
	 */
	private boolean needsUpgrade;
	private View mContentLayout;
	private LinearLayout mSubsLayout;
	/**
	 * Cleared together with needsUpgrade; when false, the first row hides its subtitle.
	 */
	private boolean showPriceTag = true;
	private String posGAExperimentDimen = null;
	private LinearLayout mBenefits;
	/**
	 * Colour test group used by updateTrialButton; the default 1 gives the solid green style.
	 */
	private int colorExperiment = 1;
	/**
	 * Set only when the colour experiment applies. When non-null it is assigned last in every
	 * dimensions block, so it overrides posGAExperimentDimen.
	 */
	private String colorGAExperimentDimen = null;

	/**
	 * The country is unboxed by putInt, so a null country throws NullPointerException here. The
	 * action is stored as a Serializable and read back in onCreate.
	 */
	public static SubscriptionPromptV2Fragment newInstance(Integer country,
														   Analytics.SourceAction action) {
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_COUNTRY, country);
        bundle.putSerializable(KEY_ACTION, action);
		SubscriptionPromptV2Fragment prompt = new SubscriptionPromptV2Fragment();
		prompt.setArguments(bundle);
		return prompt;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCountry = getArguments().getInt(KEY_COUNTRY);
			mAction = (Analytics.SourceAction) getArguments().getSerializable(KEY_ACTION);
		}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscription_prompt_v2, container, false);
        mSubsLayout = view.findViewById(R.id.subs_container);
		mHeader = view.findViewById(R.id.header);
		mHeaderImage = view.findViewById(R.id.sub_header);
		mIconImage = view.findViewById(R.id.sub_icon);
		mTrialBot = view.findViewById(R.id.sub_trial_start);
		mHeaderMarketingText = view.findViewById(R.id.sub_country_marketing_text);
		mHeaderMarketingTextTwo = view.findViewById(R.id.sub_country_marketing_text_two);
		mContentLayout = view.findViewById(R.id.content);

		View currentSubPrompt = view.findViewById(R.id.current_subs);
		TextView currentSubText = view.findViewById(R.id.current_subs_text);
		TextView upgradeOptionsText = view.findViewById(R.id.upgrade_options_text);

		mProgress = new ProgressBarManager((View) view.findViewById(R.id.progress_bar));

		mSignupMarketingText = view.findViewById(R.id.signup_marketing_text);

		// The colour experiment applies only when opened from the main map, on the app's first
		// run, and for an enrolled user; getTestGroup falls back to group 1.
		if (mAction == Analytics.SourceAction.MainMap && AppSettings.getInstance().getTimesAppRun() == 1 && ABTest.getInstance().isInExperiment("map_funnel_button_color")) {
			colorExperiment = ABTest.getInstance().getTestGroup("map_funnel_button_color", 1);
			colorGAExperimentDimen = ABTest.getInstance().getAnalyticsIdentifier("map_funnel_button_color");
			// Styles the layout's button now; addSubscriptionUI applies the same style again to
			// the first row's button once that button exists.
			updateTrialButton();
		}

		// Sizes the header for the current configuration; onConfigurationChanged repeats it.
		layoutChanges();
		return view;
	}

	/**
	 * Maps the test group to a button background: 1 solid green, 2 blue, 3 orange, 4 green outline
	 * with green text. Any other group leaves the button as it is.
	 */
	private void updateTrialButton(){
		if (mTrialBot == null) return;
		switch (colorExperiment){
			case 1:
				mTrialBot.setBackgroundResource(R.drawable.button_solid_green);
				break;
			case 2:
				mTrialBot.setBackgroundResource(R.drawable.button_solid_blue);
				break;
			case 3:
				mTrialBot.setBackgroundResource(R.drawable.button_solid_orange);
				break;
			case 4:
				mTrialBot.setBackgroundResource(R.drawable.button_outline_green);
				mTrialBot.setTextColor(ContextCompat.getColor(mTrialBot.getContext(), R.color.colorPrimaryGreen));
				break;
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The button is disabled before the flow starts, so repeated taps do not start a second
		// purchase. It is enabled again only when login is abandoned or the offer turns out to be
		// owned.
		mTrialBot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainAnalyticsClickEvent(false);
				mTrialBot.setEnabled(false);
				checkAndInitiatePurchaseFlow();
			}
		});

		// The content stays hidden and one progress request stays open until onCompleted sees that
		// data arrived.
		mContentLayout.setVisibility(View.GONE);
		mProgress.addRequest();

		((BaseActivity) getActivity()).registerSubscription(MapPromptOptionsManager.getInstance()
				.getMySubscriptions(mCountry)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<ArrayList<MySubscriptionModel>, Observable<? extends ArrayList<SubscriptionModel>>>() {
					@Override
					public Observable<ArrayList<SubscriptionModel>> call(ArrayList<MySubscriptionModel> mySubscriptionModels) {
						// Any existing subscription marks this prompt as an upgrade. The offers
						// request is chained after this step, so both flags are already set when
						// the rows are built.
						if (mySubscriptionModels.size() > 0) {
							needsUpgrade = true;
							showPriceTag = false;
						}
						return MapPromptOptionsManager.getInstance()
								.getSubscriptions(mCountry)
								.observeOn(AndroidSchedulers.mainThread());
					}
				})
				.flatMap(new Func1<ArrayList<SubscriptionModel>, Observable<SubscriptionModel>>() {
					@Override
					public Observable<SubscriptionModel> call(ArrayList<SubscriptionModel> subscriptionModels) {
						// Set before the size check, so an empty offer list still counts as
						// received; in that case a single null is emitted downstream.
						mDataReceived = true;

						if (subscriptionModels.size() > 0) {
							// The first offer drives the header and becomes the initial mTrial.
							setupHeaderUI(subscriptionModels.get(0));

							// Trial offers get no row, but rows keep their list index. For offers
							// [trial, A, B], A is built as index 1 with a price button and B as
							// index 2, no first-row layout is made, and mTrialBot stays the
							// layout's button.
							for (int i = 0; i < subscriptionModels.size(); i++) {
								SubscriptionModel subModels = subscriptionModels.get(i);
								if (!subModels.isTrial) {
									addSubscriptionUI(subModels, i);
								}
								// Signup text is taken from the first offer only. Links to the
								// flyover host are left to the click listener below, which opens
								// them in FlyoverActivity.
								if(subModels.signupInformationText != null && i==0){
									mSignupMarketingText.setHtmlFromString(subModels.signupInformationText, false);
									mSignupMarketingText.dontHandleLinks("ayvri.com/embed/viewranger");
									mSignupMarketingText.setVisibility(View.VISIBLE);

									mSignupMarketingText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (getActivity() != null && !getActivity().isFinishing()) {
												String relativeUrl = mSignupMarketingText.getURL("ayvri.com/embed/viewranger");
												if(relativeUrl != null){
													Intent intent = FlyoverActivity.createIntent(getContext(), relativeUrl, null);
													startActivity(intent);
												}
											}
										}
									});
								}
							}

							// After the rows exist, each unowned trial updates the main button
							// unless this is an upgrade; a later trial overwrites mTrial set by an
							// earlier one.
							for (SubscriptionModel subscription: subscriptionModels
									) {
								if (subscription.isTrial && !subscription.owned && !needsUpgrade) {
									updateTrialButtonUI(subscription);
								}
							}
							// Emits each offer separately so the map step below sees them one at a
							// time.
							return Observable.from(subscriptionModels);
						}
						return Observable.just((SubscriptionModel) null);
					}
				})
				.map(new Func1<SubscriptionModel, SubscriptionModel>() {
					@Override
					public SubscriptionModel call(SubscriptionModel subscription) {
						// Passes every emitted offer to updateTrialButtonUI, which ignores offers
						// that are not trials or that are owned.
						if (!needsUpgrade)
						{
							updateTrialButtonUI(subscription);
						}
						return subscription;
					}
				})
				.subscribe(new SimpleSubscriber<Object>(getActivity()) {
					@Override
					public void onCompleted() {
						// Completing without an offer list closes the activity; otherwise the
						// progress request from onViewCreated is released and the content shown.
						if (!mDataReceived) {
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().finish();
							}
						} else {
							mProgress.removeRequest();
							mContentLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onError(Throwable e) {
						// A failure in either request or in any UI step closes the hosting
						// activity.
						e.printStackTrace();
						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().finish();
						}
					}
				}));
	}

	/**
	 * Fills the action bar and header from one offer and logs the screen view. The subtitle is set
	 * only when titleBarText is present, and the country image falls back to previewUrl. The
	 * general dimension follows mTrial: an app store trial gives "Trial", otherwise a credits
	 * offer gives "Credits", else "Autorenewing".
	 */
	private void setupHeaderUI(SubscriptionModel sub) {
		if (getActivity() != null) {


			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(sub.country
					.countryName);

			if(sub.titleBarText != null){
				((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(sub.titleBarText);
			}

			mHeaderMarketingText.setText(sub.country.marketingText);
			if(sub.marketingText != null && !sub.marketingText.isEmpty()){
				mHeaderMarketingTextTwo.setText(sub.marketingText);
				mHeaderMarketingTextTwo.setVisibility(View.VISIBLE);
			}else {
				mHeaderMarketingTextTwo.setVisibility(View.GONE);
			}

			if (sub.country.countryImage != null) {
				mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(
						getActivity(),
						sub.country
						.countryImage, R.dimen
						.subscription_prompt_header_image_height_reduced));
			} else {
				mHeaderImage.setImageUrl(sub.previewUrl);
			}
			mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());
			// Must run before the dimensions are built, because their assign method reads mTrial.
			mTrial = sub;

			Analytics.Dimensions dimensions = new Analytics.Dimensions() {
				@Override
				public void assign() {
					countryId = String.valueOf(sub.country.countryId);
					if (mTrial.isAppstoreTrial){
						general = "Trial";
					}
					else if (mTrial.canPurchaseWithCredits){
						general = "Credits";
					}
					else {
						general = "Autorenewing";
					}
					appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
					if (posGAExperimentDimen != null){
						experiment = posGAExperimentDimen;
					}
					if (colorGAExperimentDimen != null){
						experiment = colorGAExperimentDimen;
					}
				}
			};

			Analytics.logShowScreenWithDimension(Analytics.Screen.SubscriptionsPrompt, dimensions);

			Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show, "SubscriptionsPrompt", null, dimensions);
		}
	}

	/**
	 * Only unowned trials matter here, and mTrial is updated even when the button stays hidden.
	 * The button is shown when the offer can be bought or when the user is logged out, since the
	 * flow asks for login first. With the auto-free-trial setting the purchase starts without a
	 * tap.
	 */
	private void updateTrialButtonUI(SubscriptionModel sub) {
		if (sub.isTrial && !sub.owned) {
			mTrial = sub;
			if (sub.canPurchase || (!UserIdentity.getInstance().isUserLoggedIn() && mTrialBot
					!= null)) {
				mTrialBot.setVisibility(View.VISIBLE);
				mTrialBot.setText(Html.fromHtml(sub.buyButtonText));
				if (AbTestingSettings.getInstance().getAutoFreeTrial()) {
					mTrialBot.setEnabled(false);
					checkAndInitiatePurchaseFlow();
				}
			}
		}
	}

	/**
	 * A logged-out user is sent to the account screen under a progress request. When that screen
	 * returns, the request is released; if the user is now logged in, ownership is checked,
	 * otherwise the button is enabled again. A logged-in user gets a server activation for trial
	 * or credit offers, or an app store purchase marked as a button press.
	 */
	private void checkAndInitiatePurchaseFlow() {
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			Intent intent = AccountActivity.createIntent(getContext(),
					AccountActivity.Page.AccountStart);
			mProgress.addRequest();
			((BaseActivity) getActivity()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
				@Override
				public boolean handleActivityResult(int requestCode, int resultCode, Intent result) {
					mProgress.removeRequest();
					if (UserIdentity.getInstance().isUserLoggedIn()) {
						checkUserOwnsProduct();
					} else {
						mTrialBot.setEnabled(true);
					}
					return false;
				}
			});
		} else {
			// Both the trial and the credits branch call the same activation; isTrial is checked
			// first.
			if (mTrial.isTrial) {
				activateServerManagedTrialOrSubscription(mTrial);
			} else if (mTrial.canPurchaseWithCredits) {
				activateServerManagedTrialOrSubscription(mTrial);
			} else {
				mPurchaseObserver.viewClickedGADimen = false;
				mPurchaseObserver.mSubModel = mTrial;
				mBilling.requestPurchase(mTrial.appstoreProductId,
						"item_type_subscription", null);
			}
		}
	}

	/**
	 * Refreshes the user's subscriptions and compares their ids with mTrial.id, skipping entries
	 * without a subscription or id. A match re-enables the button, shows the owned dialog and
	 * stops; no match activates mTrial. The progress request is released on completion.
	 */
	private void checkUserOwnsProduct() {
		mProgress.addRequest();
		MapPromptOptionsManager.getInstance().updateMySubscriptions()
				.subscribe(new SimpleSubscriber<ArrayList<MySubscriptionModel>>(getActivity()) {

					@Override
					public void onCompleted() {
						mProgress.removeRequest();
					}

					@Override
					public void onNext(ArrayList<MySubscriptionModel> subscriptionModels) {
						for (MySubscriptionModel mSubID: subscriptionModels
								) {
							SubscriptionModel subscription = mSubID.getSubscription();

							if (subscription != null && subscription.id != null && subscription.id.equals(mTrial.id)) {
								mTrialBot.setEnabled(true);
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

								SubscriptionOwnedDialog subscriptionOwnedDialog = SubscriptionOwnedDialog.newInstance(mSubID);
								subscriptionOwnedDialog.show(ft, "ownedSubDialog");
								return;
							}
						}

						activateServerManagedTrialOrSubscription(mTrial);
					}
				});
	}

	@Override
	public void activateServerManagedTrialOrSubscription(SubscriptionModel sub) {
		// Keeps the progress indicator up while the base class runs the activation.
		mProgress.addRequest();
		super.activateServerManagedTrialOrSubscription(sub);
	}

	/**
	 * Builds one offer row and appends it to mSubsLayout. Index 0 uses its own layout, takes over
	 * mTrialBot and gets the colour style, with primary text on orange. Only index 1 shows a price
	 * button with buy text. Benefits are listed on index 0 only, and the subtitle is hidden on
	 * index 0 for upgrades.
	 */
	private void addSubscriptionUI(final SubscriptionModel sub, final int index) {
		if (getActivity() != null && !getActivity().isFinishing()) {

			int layoutRes;
			if(index == 0){
				layoutRes = R.layout.listitem_subscription_prompt_v2_ux;
			}else{
				layoutRes = R.layout.listitem_subscription_prompt_v2;
			}

			View view = getActivity().getLayoutInflater().inflate(layoutRes, null);

			TextView subName = view.findViewById(R.id.sub_name);
			TextView subTitle = view.findViewById(R.id.subTitle_text);
			TextView priceButton = view.findViewById(R.id.priceButton);
			// Reassigned for every row, so addBenefitsUI always writes into the row being built.
			mBenefits = view.findViewById(R.id.benefitsList);

			if(index == 0){
				mTrialBot =  view.findViewById(R.id.sub_trial_start);
				updateTrialButton();
				// Shown as plain text here, while updateTrialButtonUI parses the same field as
				// HTML.
				mTrialBot.setText(sub.buyButtonText);
				if (colorExperiment == 3){
					mTrialBot.setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
				}

				mTrialBot.setVisibility(View.VISIBLE);
				mTrialBot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainAnalyticsClickEvent(false);
						mTrialBot.setEnabled(false);
						checkAndInitiatePurchaseFlow();
					}
				});
			}
			subName.setText(sub.listName);

			if(sub.subTitle != null && !sub.subTitle.isEmpty() && (showPriceTag || index != 0)){
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(sub.subTitle);
			}else {
				subTitle.setVisibility(View.GONE);
				subTitle.setText(null);
			}

			if(sub.benefits != null && !sub.benefits.isEmpty()) {
				if(mBenefits != null){
					if(index == 0) {
						mBenefits.setVisibility(View.VISIBLE);

						for (String string : sub.benefits){
							addBenefitsUI(string);
						}
					}
				}
			}

			if (sub.buyButtonText != null && index == 1) {
				priceButton.setText(sub.buyButtonText);
				priceButton.setVisibility(View.VISIBLE);
			} else {
				priceButton.setVisibility(View.GONE);
			}

			// Always starts an app store purchase of this row's offer directly, without the login
			// step of checkAndInitiatePurchaseFlow.
			priceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					extraSubAnalyticsClickEvent("Button", sub);
					mPurchaseObserver.mSubModel = sub;
					mPurchaseObserver.viewClickedGADimen = false;
					mBilling.requestPurchase(mPurchaseObserver.mSubModel.appstoreProductId,
							"item_type_subscription", null);
				}
			});

			// A row tap buys this row's offer, marked as a UI click. Only rows 0 and 1 log a click
			// event first; later rows log nothing.
			view.setOnClickListener(new View.OnClickListener() {
				@Override

				public void onClick(View v) {
					if (index == 0){
						mainAnalyticsClickEvent(true);
					}
					else if (index == 1){
						extraSubAnalyticsClickEvent("UI", sub);
					}

					mPurchaseObserver.mSubModel = sub;
					mPurchaseObserver.viewClickedGADimen = true;
					mBilling.requestPurchase(mPurchaseObserver.mSubModel.appstoreProductId,
							"item_type_subscription", null);
				}
			});

			mSubsLayout.addView(view);
		}
	}
	
	/**
	 * Null benefits are skipped. getDimension returns pixels, so the size is set in
	 * COMPLEX_UNIT_PX to avoid scaling it twice.
	 */
	private void addBenefitsUI(String benefit){
		if (getActivity() != null && !getActivity().isFinishing()) {

			if (benefit == null){
				return;
			}

			LayoutInflater inflater = LayoutInflater.from(getContext());
			View bulletLayout = inflater.inflate(R.layout.listitem_bullet_textview, null);
			TextView benefitsView = bulletLayout.findViewById(R.id.benefits_text);
			benefitsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tertiary_textsize));
			benefitsView.setTextColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
			benefitsView.setText(benefit);

			mBenefits.addView(bulletLayout);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the header before the base class handles the change.
		layoutChanges();
		super.onConfigurationChanged(newConfig);
	}

	private void layoutChanges() {
		SubscriptionUiUtils.tweakHeaderLayout(getActivity(), R.dimen
				.subscription_prompt_header_image_height_reduced, mHeader, mIconImage, null);
	}

	/**
	 * Logs a purchase button press for mTrial. The label follows the same order as the header: app
	 * store trial, then credits, else autorenewing. The general dimension is "UI" for a row tap
	 * and "Button" otherwise.
	 */
	private void mainAnalyticsClickEvent(final boolean viewClickedGADimen){
		Analytics.Dimensions dimensions = new Analytics.Dimensions() {
			@Override
			public void assign() {
				countryId = String.valueOf(mTrial.country.countryId);
				subscriptionId = mTrial.id;
				appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
				if (viewClickedGADimen){
					general = "UI";
				}
				else general = "Button";

				if (posGAExperimentDimen != null){
					experiment = posGAExperimentDimen;
				}
				if (colorGAExperimentDimen != null){
					experiment = colorGAExperimentDimen;
				}
			}
		};

		if (mTrial.isAppstoreTrial){
			Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Purchase Button - Trial", null, dimensions);
		}
		else if (mTrial.canPurchaseWithCredits){
			Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Purchase Button - Credits", null, dimensions);
		}
		else {
			Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Purchase Button - Autorenewing", null, dimensions);
		}
	}

	/**
	 * Logs a press on a non-main offer with the given general dimension, either "Button" or "UI".
	 */
	private void extraSubAnalyticsClickEvent(final String GAgeneralDimen, final SubscriptionModel sub){
		Analytics.Dimensions dimensions = new Analytics.Dimensions() {
			@Override
			public void assign() {
				subscriptionId = sub.id;
				countryId = String.valueOf(sub.country.countryId);
				appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
				general = GAgeneralDimen;

				if (posGAExperimentDimen != null){
					experiment = posGAExperimentDimen;
				}
				if (colorGAExperimentDimen != null){
					experiment = colorGAExperimentDimen;
				}
			}
		};

		Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Extra Purchase Button", null, dimensions);

	}
}
